/*
 * Implements the eye-colour editing screen on top of the inherited photo editor, which provides
 * settings, tracker, startRender and the copy flags. Two sliders map 0..100 steps onto the blend
 * range 0.15..1.0 and the size range 0.7..1.7, stored in eyeBlend and eyeWarp. Releasing a slider
 * starts a render only when the value changed. Picking a colour opens a chooser activity with
 * request code 301. The result updates the right eye, the left eye or both, depending on editMode,
 * and raises the matching copy flag. A mode dialog sets editMode and writes the original back if
 * the user cancels.
 */
package com.brirato.niceeyeslive;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ActivityPhotoEditorEyeColor extends ActivityPhotoEditorBase
{
    private final String TAG = "ActivityEditorEyeColor";

    @Override
    protected final String getScreenName()
    {
        return "ActivityEditorEyeColor";
    }
    @Override
    protected final int getLayoutResource()
    {
        return R.layout.activity_editoreyecolor;
    }

    /**
     * Bounds of the size slider. Progress 0 maps to sizeMin and progress 100 maps to sizeMax.
     */
    private final float sizeMin = 0.7f;
    private final float sizeMax = 1.7f;
    /**
     * Last progress reported by the size slider. It is read only when the touch ends.
     */
    int sizeProgress = 0;
    /**
     * Bounds of the blend slider, mapped onto the same 0..100 steps.
     */
    private final float blendMin = 0.15f;
    private final float blendMax = 1.0f;
    int blendProgress = 0;
    private final int progressMax = 100;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SeekBar seekbar = (SeekBar)findViewById(R.id.seekbar_blend);
        seekbar.setMax(progressMax);
        // Inverse of the release mapping, rounded to the nearest step. Example: eyeBlend 0.5 gives
        // (0.35/0.85)*100 = 41.
        blendProgress = Math.round((((settings.eyeBlend - blendMin) / (blendMax - blendMin))) * progressMax);
        seekbar.setProgress(blendProgress);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only records the step, so dragging does not start a render at every step.
                blendProgress = progress;
            }
            public final void onStartTrackingTouch(SeekBar seekBar) {}
            public final void onStopTrackingTouch(SeekBar seekBar)
            {
                // Example: progress 41 gives 0.41*0.85+0.15, about 0.4985, so a round trip may not
                // restore the exact stored value.
                float newBlend = (((float)blendProgress/progressMax) * (blendMax-blendMin)) + blendMin;
                // Releasing the thumb on the step it started from gives an equal value, so no
                // render starts.
                if(settings.eyeBlend != newBlend)
                {
                    settings.eyeBlend = newBlend;
                    startRender();
                }
            }
        });
        seekbar = (SeekBar)findViewById(R.id.seekbar_size);
        seekbar.setMax(progressMax);
        // Same rounding as the blend slider. Example: eyeWarp 1.0 gives (0.3/1.0)*100 = 30.
        sizeProgress = Math.round((((settings.eyeWarp - sizeMin) / (sizeMax - sizeMin))) * progressMax);
        seekbar.setProgress(sizeProgress);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                sizeProgress = progress;
            }
            public final void onStartTrackingTouch(SeekBar seekBar) {}
            public final void onStopTrackingTouch(SeekBar seekBar)
            {
                // Example: progress 30 gives 0.3*1.0+0.7 = 1.0, so the size round trip lands back
                // on the stored value.
                float newSize = (((float)sizeProgress/progressMax) * (sizeMax-sizeMin)) + sizeMin;
                if(settings.eyeWarp != newSize)
                {
                    settings.eyeWarp = newSize;
                    startRender();
                }
            }
        });

        // The screen opens with the sliders hidden and the floating button shown.
        setControlsVisible(false);
    }

    /**
     * Shows exactly one of the two: either the slider panel or the floating button. A view missing
     * from the layout is skipped without error.
     */
    private void setControlsVisible(boolean isVisible)
    {
        final int seekValue;
        final int buttonValue;
        if(isVisible)
        {
            seekValue = View.VISIBLE;
            buttonValue = View.GONE;
        }
        else
        {
            seekValue = View.GONE;
            buttonValue = View.VISIBLE;
        }

        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_seekbars);
        if(layout != null)
        {
            layout.setVisibility(seekValue);
        }
        FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.buttonFloating);
        if(fab != null)
        {
            fab.setVisibility(buttonValue);
        }
    }

    public void ButtonColorOnClick(View view)
    {
        Intent intent = new Intent(this, ActivityChooserEyeColor.class);
        // Request code 301 must match the check in onActivityResult, or the chosen eye is ignored.
        startActivityForResult(intent, 301);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results from other request codes, cancelled choosers and a null intent leave the
        // settings untouched.
        if((requestCode == 301) && (resultCode == Activity.RESULT_OK) && (intent != null))
        {
            // An intent that lacks an extra falls back to set 1 and id 8.
            Integer eyeSet = intent.getIntExtra("eyeset", 1);
            Integer eyeId = intent.getIntExtra("eyeid", 8);
            // editMode 0 covers both eyes, 1 only the right eye and 2 only the left eye. So mode 0
            // runs both blocks below.
            if((settings.editMode == 0) || (settings.editMode == 1))
            {
                if((settings.rightEye[0] != eyeSet) || (settings.rightEye[1] != eyeId))
                {
                    settings.rightEye[0] = eyeSet;
                    settings.rightEye[1] = eyeId;
                    // The flag is raised only when the stored pair actually changes. Choosing the
                    // eye already shown raises no flag.
                    copyRightEye = true;
                }
            }
            if((settings.editMode == 0) || (settings.editMode == 2))
            {
                if((settings.leftEye[0] != eyeSet) || (settings.leftEye[1] != eyeId))
                {
                    settings.leftEye[0] = eyeSet;
                    settings.leftEye[1] = eyeId;
                    copyLeftEye = true;
                }
            }

            // Also true if a flag was raised earlier and not yet cleared, since this method never
            // clears them.
            if(copyLeftEye || copyRightEye)
            {
                tracker.logEvent(screenName, "EyeChosen", "S:" + eyeSet + " ID:" + eyeId);
            }
        }
    }

    public void ButtonSlidersOnClick(View view)
    {
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_seekbars);
        if(layout == null)
        {
            // Without the panel there is nothing to toggle, so the click does nothing.
            return;
        }
        if(layout.getVisibility() == View.VISIBLE)
        {
            setControlsVisible(false);
        }
        else
        {
            setControlsVisible(true);
        }
    }

    public void ButtonResetSlidersOnClick(View view)
    {
        settings.eyeBlend = 0.5f;
        // The added and subtracted terms are the same float expression and cancel exactly, so
        // eyeWarp becomes 1.0.
        settings.eyeWarp = 1 + ((10*0.033f) - (10*0.033f));
        ((SeekBar)findViewById(R.id.seekbar_blend)).setProgress((int)(((settings.eyeBlend - blendMin) / (blendMax - blendMin)) * progressMax));
        ((SeekBar)findViewById(R.id.seekbar_size)).setProgress((int)(((settings.eyeWarp - sizeMin) / (sizeMax - sizeMin)) * progressMax));
        // Setting progress from code does not fire onStopTrackingTouch, so the reset renders here
        // directly.
        startRender();
    }

    public void ButtonModeOnClick(View view)
    {
        final int initialMode = settings.editMode;
        // Read once, outside the listener, and captured as final for use inside it.
        final int accentColor = ContextCompat.getColor(this, R.color.accent);

        final String[] modesList = new String[]{getResources().getString(R.string.mode_botheyes), getResources().getString(R.string.mode_righteye), getResources().getString(R.string.mode_lefteye)};

        // One listener serves both the list items (indices 0..2) and the two buttons. The
        // framework reports the buttons as the negative constants BUTTON_POSITIVE and
        // BUTTON_NEGATIVE, so they never clash with item indices.
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            boolean modeChanged = false;
            public final void onClick(DialogInterface dialog, int index)
            {
                switch(index)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        // Item taps change editMode immediately, so cancel has to write the
                        // original value back.
                        settings.editMode = initialMode;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // the help for the chosen mode is shown only once
                        SharedPreferences prefs = getSharedPreferences(NiceEyesLiveApp.getDefaultPrefsName(), Context.MODE_PRIVATE);
                        // One flag covers all three modes, so only the first confirmed mode ever
                        // gets its help message.
                        boolean showHelp = prefs.getBoolean("ecmodehelp", true);
                        if(showHelp)
                        {
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putBoolean("ecmodehelp", false);
                            // The flag is cleared before the message is shown, so the help does
                            // not appear again even if this screen closes early.
                            ed.commit();
                            String helpString = "";
                            switch(settings.editMode)
                            {
                                case 0:
                                    helpString = getResources().getString(R.string.mode_botheyes_help);
                                    break;
                                case 1:
                                    helpString = getResources().getString(R.string.mode_righteye_help);
                                    break;
                                case 2:
                                    helpString = getResources().getString(R.string.mode_lefteye_help);
                                    break;
                            }
                            Snackbar sb = Snackbar.make(findViewById(R.id.snackbarPosition), helpString, Snackbar.LENGTH_SHORT);
                            View sbView = sb.getView();
                            sbView.setBackgroundColor(accentColor);
                            ((TextView)sbView.findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
                            sb.show();
                        }
                        break;
                    }
                    // Item indices 0..2 follow the order of modesList and match the editMode
                    // values.
                    default: //click was 0,1,2 so an item was selected
                    {
                        if(initialMode != index)
                        {
                            modeChanged = true;
                            settings.editMode = index;
                        }
                        else
                        {
                            modeChanged = false;
                        }
                        break;
                    }
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_selectcolormode_title);
        // The current editMode preselects its item, relying on mode values equalling list
        // positions.
        builder.setSingleChoiceItems(modesList, settings.editMode, listener);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        // Back and outside taps cannot close the dialog, so every exit goes through OK or Cancel
        // and Cancel's restore always runs.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // keep the background undimmed
        dialog.show();
    }
}
