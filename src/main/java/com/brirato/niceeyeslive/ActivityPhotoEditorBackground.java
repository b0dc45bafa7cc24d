/*
 * Editor screen for the photo background. Two sliders map their 0..100 positions onto float ranges
 * for brightness and contrast. A three-item dialog picks the background effect. Every value is
 * read from and written back to the inherited settings object. A slider writes back only when the
 * finger is released, and the dialog only on an item tap or Cancel; startRender is called when a
 * value actually changed, on OK after a changed pick, and on reset. The slider panel and the
 * floating button take turns being visible.
 */
package com.brirato.niceeyeslive;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ActivityPhotoEditorBackground extends ActivityPhotoEditorBase {
    private final String logTag = "ActivityEditorBackground";

    //region Simple sliders vars
    float brightnessMin = -0.25f, brightnessMax = 0.25f;
    /**
     * Last slider position, updated on every move and converted to a float only on release.
     */
    int brightnessProgress = 0;
    /**
     * With this range, contrast 1.0 maps to (0.75 / 1.5) * 100 = 50, the slider's middle.
     */
    float contrastMin = 0.25f, contrastMax = 1.75f;
    int contrastProgress = 0;
    //endregion

    //region BaseActivity

    @Override
    protected final int getLayoutResource() {return R.layout.activity_editorbackground;}

    @Override
    protected final String getScreenName() {return "ActivityEditorBackground";}
    //endregion

    private final int maxProgress = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loading saved values

        SeekBar seekBarBrightness = (SeekBar) findViewById(R.id.seekbar_brightness);
        // The listener is attached after setProgress, so the initial position does not go through
        // onProgressChanged.
        seekBarBrightness.setMax(maxProgress);
        // Maps the stored brightness from [-0.25, 0.25] onto the 0..100 slider; 0.0 gives
        // (0.25/0.5)*100 = 50. Rounded, so a stored in-between value lands on its own step.
        brightnessProgress = Math.round((settings.bgBright - brightnessMin) / (brightnessMax - brightnessMin) * maxProgress);
        seekBarBrightness.setProgress(brightnessProgress);
        seekBarBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only records the position, so dragging never triggers a render.
                brightnessProgress = i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Inverse of the mapping above: position 75 gives -0.25 + 0.5 * 0.75 = 0.125.
                float newBright = brightnessMin + (brightnessMax - brightnessMin) * ((float) brightnessProgress / maxProgress);
                // Exact float comparison, so releasing at the stored value's position skips the
                // render; 0.0 maps to 50 and back to exactly 0.0.
                if (settings.bgBright != newBright) {
                    settings.bgBright = newBright;
                    startRender();
                }
            }
        });


        SeekBar seekBarContrast = (SeekBar) findViewById(R.id.seekbar_contrast);
        seekBarContrast.setMax(maxProgress);
        contrastProgress = Math.round((settings.bgContrast - contrastMin) / (contrastMax - contrastMin) * maxProgress);
        seekBarContrast.setProgress(contrastProgress);
        seekBarContrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                contrastProgress = i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Position 20 gives 0.25 + 1.5 * 0.2 = 0.55.
                float newContrast = contrastMin + (contrastMax - contrastMin) * ((float) contrastProgress / maxProgress);
                if (settings.bgContrast != newContrast) {
                    settings.bgContrast = newContrast;
                    startRender();
                }
            }
        });
        // Hide seekbars by default
        setSlidersVisible(false);
    }

    // Shows either the seekbar panel or the floating button, never both
    private void setSlidersVisible(boolean value) {
        LinearLayout layoutSeekbars = (LinearLayout) findViewById(R.id.layout_seekbars);
        int visSeekbars = View.GONE;
        int visFab = View.VISIBLE;
        if (value) {
            visSeekbars = View.VISIBLE;
            visFab = View.GONE;
        }
        // A missing view is skipped silently rather than failing.
        if (layoutSeekbars != null) {
            layoutSeekbars.setVisibility(visSeekbars);
        }
        FloatingActionButton btnFab = (FloatingActionButton) findViewById(R.id.buttonFloating);
        if (btnFab != null) {
            btnFab.setVisibility(visFab);
        }
    }

    //region Dialogs
    public void ButtonBackgroundOnClick(View view) {
        // Captured so Cancel can restore the effect that was active when the dialog opened.
        final int savedSetting = settings.bgFx;
        String[] items = new String[3];
        items[0] = getResources().getString(R.string.bg_color);
        items[1] = getResources().getString(R.string.bg_grey);
        items[2] = getResources().getString(R.string.bg_sepia);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            // One flag per dialog, because each click creates a new listener; it is true only
            // while the checked item differs from the original.
            boolean dlgBgSelectedChanged = false;

            public void onClick(DialogInterface dialog, int which) {
                // The same listener gets list taps, where which is the item index 0..2, and the
                // button constants, which are negative. A tap writes settings.bgFx at once, so the
                // setting changes before OK is pressed.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (dlgBgSelectedChanged) {
                            startRender();
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Nothing was rendered for the tentative pick, so restoring the field is
                        // enough.
                        settings.bgFx = savedSetting;
                        break;
                    default:
                        // Choice changed
                        if (savedSetting!=which)
                        {
                            settings.bgFx = which;
                            dlgBgSelectedChanged = true;
                        }
                        else
                        {
                            // Picking the original item again puts it back and clears the flag, so
                            // OK then skips the render.
                            settings.bgFx = which;
                            dlgBgSelectedChanged = false;
                        }
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
        .setTitle(R.string.dialog_selectbg_title)
        .setSingleChoiceItems(items,settings.bgFx,onClickListener)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setCancelable(false);

        final AlertDialog dlg = builder.create();
        // don't dim the photo behind the dialog
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dlg.show();
    }

    public void ButtonResetSlidersOnClick(View view) {
        settings.bgBright=0.0f;
        settings.bgContrast=1.0f;
        SeekBar seekBarBrightness = (SeekBar) findViewById(R.id.seekbar_brightness);
        // The defaults 0.0 and 1.0 both map to 50. Because the listeners are attached, setProgress
        // also updates brightnessProgress and contrastProgress through onProgressChanged when the
        // position changes.
        int percentI = (int) ((settings.bgBright - brightnessMin) / (brightnessMax - brightnessMin) * maxProgress);
        seekBarBrightness.setProgress(percentI);
        SeekBar seekBarContrast = (SeekBar) findViewById(R.id.seekbar_contrast);
        int percentC = (int) ((settings.bgContrast - contrastMin) / (contrastMax - contrastMin) * maxProgress);
        seekBarContrast.setProgress(percentC);
        // Renders even when the values were already at their defaults.
        startRender();
    }

    public void ButtonSlidersOnClick(View view) {
        LinearLayout layoutSeekbars = (LinearLayout) findViewById(R.id.layout_seekbars);
        if (layoutSeekbars != null) {
            // Does nothing when the layout has no seekbar panel.
            if (layoutSeekbars.getVisibility() == View.VISIBLE) {
                setSlidersVisible(false);
            } else {
                setSlidersVisible(true);
            }
        }
    }
  //endregion
}
