/*
 * Implements the eye-shadow editing screen on top of the inherited photo editor. Three sliders map
 * 0..100 steps onto the blend range 0.25..0.95, the size range 0.5..1.5 and the brightness range
 * 0.25..2.0. A release writes the new value and renders only if it changed. Shape and colour are
 * picked in dialog fragments. This class is their listener: their callbacks store the choice,
 * dismiss the fragment and start a render. When shadowType is 0 on creation, the shape picker
 * opens at once, and the render is left to the picker callbacks.
 */
package com.brirato.niceeyeslive;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.brirato.vyslib.AssetUtils;
import com.brirato.vyslib.ImagePickerDialog;

public class ActivityPhotoEditorEyeShadow extends ActivityPhotoEditorBase implements ShadowColorDialog.DialogEyeShadowColor_Listener, ImagePickerDialog.ImagePickerListener
{
    private final String TAG = "ActivityEditorEyeShadow";

    @Override
    protected final String getScreenName()
    {
        return "ActivityEditorEyeShadow";
    }
    @Override
    protected final int getLayoutResource()
    {
        return R.layout.activity_editoreyeshadow;
    }

    /**
     * Kept so that onPause and the callbacks can dismiss whichever dialog is open. Both are null
     * until the first dialog is shown.
     */
    private DialogFragment colorFragment = null;
    private DialogFragment shapeFragment = null;

    /**
     * Identifies the shape picker in the picker callbacks. Results with other codes are not
     * applied.
     */
    private final int shapeRequestCode = 2000;
    /**
     * Asset folder scanned for .jpg shape images.
     */
    private final String shapesFolder = "shadowshapes";

    float blendMin = 0.25f;
    float blendMax = 0.95f;
    int blendProgress = 0;
    float sizeMin = 0.5f;
    float sizeMax = 1.5f;
    int sizeProgress = 0;
    float brightMin = 0.25f;
    float brightMax = 2.0f;
    int brightProgress = 0;
    /**
     * Each slider spans 0..maxProgress steps. Example: shadowBright 1.0 gives
     * round((0.75/1.75)*100) = 43, and releasing at 43 stores 0.43*1.75+0.25 = 1.0025.
     */
    private final int maxProgress = 100;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SeekBar seekbar = (SeekBar)findViewById(R.id.seekbar_blend);
        seekbar.setMax(maxProgress);
        // Rounded, so reopening the screen places the slider on the step the stored value came
        // from.
        blendProgress = Math.round(((settings.shadowBlend - blendMin) / (blendMax - blendMin)) * maxProgress);
        seekbar.setProgress(blendProgress);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                blendProgress = progress;
            }
            public final void onStartTrackingTouch(SeekBar seekBar) {}
            public final void onStopTrackingTouch(SeekBar seekBar)
            {
                float newBlend = (((float)blendProgress/maxProgress) * (blendMax-blendMin)) + blendMin;
                if(settings.shadowBlend != newBlend)
                {
                    settings.shadowBlend = newBlend;
                    startRender();
                }
            }
        });
        seekbar = (SeekBar)findViewById(R.id.seekbar_size);
        seekbar.setMax(maxProgress);
        sizeProgress = Math.round(((settings.shadowSize - sizeMin) / (sizeMax - sizeMin)) * maxProgress);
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
                // Example: progress 50 gives 0.5*1.0+0.5 = 1.0.
                float newSize = (((float)sizeProgress/maxProgress) * (sizeMax-sizeMin)) + sizeMin;
                if(settings.shadowSize != newSize)
                {
                    settings.shadowSize = newSize;
                    startRender();
                }
            }
        });
        seekbar = (SeekBar)findViewById(R.id.seekbar_bright);
        seekbar.setMax(maxProgress);
        brightProgress = Math.round(((settings.shadowBright - brightMin) / (brightMax - brightMin)) * maxProgress);
        seekbar.setProgress(brightProgress);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                brightProgress = progress;
            }
            public final void onStartTrackingTouch(SeekBar seekBar) {}
            public final void onStopTrackingTouch(SeekBar seekBar)
            {
                float newBright = (((float)brightProgress/maxProgress) * (brightMax-brightMin)) + brightMin;
                if(settings.shadowBright != newBright)
                {
                    settings.shadowBright = newBright;
                    startRender();
                }
            }
        });

        setControlsVisible(false);

        // With shadowType 0, the inherited needsStart flag is cleared and the shape picker opens
        // instead. The render then comes from the picker callbacks below.
        if(settings.shadowType == 0)
        {
            needsStart = false;
            showShapeDialog();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Open dialogs are closed when the activity pauses. The state-loss variant avoids the
        // exception that follows once the activity's state is saved.
        if(colorFragment != null)
        {
            colorFragment.dismissAllowingStateLoss();
        }
        if(shapeFragment != null)
        {
            shapeFragment.dismissAllowingStateLoss();
        }
    }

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

    public void ButtonShapeOnClick(View view)
    {
        // The slider panel is hidden first, so only the dialog is in front.
        setControlsVisible(false);
        showShapeDialog();
    }
    public void ButtonColorOnClick(View view)
    {
        setControlsVisible(false);
        // The colour dialog gets this activity and the shared settings, and reports back through
        // onColorsConfirmed.
        colorFragment = ShadowColorDialog.newInstance(this, settings);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(colorFragment, "fragment_shadowcolor");
        // Committed allowing state loss, like the shape picker, so a click late in the lifecycle
        // does not throw.
        transaction.commitAllowingStateLoss();
    }

    // shows the dialog for picking a shadow shape
    private void showShapeDialog()
    {
        String[] imageList = AssetUtils.listAssets(shapesFolder, ".jpg", this);
        // An empty or missing shape list is only logged. The picker is still created with that
        // list.
        if((imageList == null) || (imageList.length <= 0))
        {
            tracker.logError(screenName, "DialogShapeNoShapeIms", 0);
        }
        shapeFragment = ImagePickerDialog.newInstance(this, imageList, getString(R.string.dialog_title_shadowshape), shapeRequestCode, 1, 180, 60, ImageView.ScaleType.FIT_CENTER);

        FragmentTransaction transact = getFragmentManager().beginTransaction();
        transact.add(shapeFragment, "fragment_shadowshape");
        transact.commitAllowingStateLoss();
    }

    @Override
    public final void onDialogCancelled(int requestCode)
    {
        if(requestCode == shapeRequestCode)
        {
            // Cancelling renders only when no output exists yet.
            if(isOutputMissing())
            {
                startRender();
            }
        }
    }
    @Override
    public final void onImageSelected(int shapeIndex, int requestCode)
    {
        if(requestCode == shapeRequestCode)
        {
            // The same shape is re-applied and re-rendered when no output exists yet.
            if((settings.shadowType != shapeIndex) || isOutputMissing())
            {
                settings.shadowType = shapeIndex;
                tracker.logEvent(screenName, "ShadowShape", String.valueOf(shapeIndex));
                startRender();
            }
        }
        // Dismissal runs for any request code, not just shape picks.
        if(shapeFragment != null)
        {
            shapeFragment.dismissAllowingStateLoss();
        }
    }

    @Override
    public final void onColorsConfirmed()
    {
        if(colorFragment != null)
        {
            colorFragment.dismissAllowingStateLoss();
        }
        // Renders on every confirm without checking whether the colours changed.
        startRender();
    }

    public void ButtonSlidersOnClick(View view)
    {
        // Toggles between the slider panel and the floating button. A layout without the panel
        // makes the click do nothing.
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_seekbars);
        if(layout == null)
        {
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
}
