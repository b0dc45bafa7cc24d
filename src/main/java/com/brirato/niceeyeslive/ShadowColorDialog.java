/*
 * Shows a dialog for editing the shadow part of an EyeParams: the number of colours (one to
 * three), each colour picked from a ColorPaletteAdapter grid, and one of four gradient directions.
 * The parameters arrive through the fragment arguments and are unpacked in onCreateDialog. Every
 * control writes straight into that eyeParams and then calls updatePreview to redraw the swatches,
 * the radio state and the four gradient previews. Tapping a swatch swaps the editor rows for the
 * colour grid; picking a grid cell stores that colour and swaps back. OK only calls the activity's
 * onColorsConfirmed, which carries no data.
 */
package com.brirato.niceeyeslive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brirato.vyslib.AndroidUtils;
import com.brirato.vyslib.HsvTint;

public final class ShadowColorDialog extends DialogFragment{
    /**
     * Set by newInstance from the host activity; the OK button calls it.
     */
    DialogEyeShadowColor_Listener listener;
    EyeParams eyeParams;
    /**
     * Index 0-2 of the shadow tint that the next grid pick overwrites. The swatch click handlers
     * set it just before showing the grid.
     */
    public int selectedIndex;

    private TextView numColorsText;
    private RadioGroup numColorsGroup;
    private RadioButton oneColorButton;
    private RadioButton twoColorsButton;
    private RadioButton threeColorsButton;

    private TextView colorsText;
    private ImageView colorSwatch1;
    private ImageView colorSwatch2;
    private ImageView colorSwatch3;

    private TextView directionText;
    private ImageView gradientPreview1;
    private ImageView gradientPreview2;
    private ImageView gradientPreview3;
    private ImageView gradientPreview4;

    GridView colorGrid;
    TextView colorPickerText;

    /**
     * The activity serves as both host and listener; if the cast fails, it is rethrown as a
     * ClassCastException naming the activity. The parameters go into the arguments Bundle under
     * eyeparams, the key onCreateDialog reads.
     */
    public static ShadowColorDialog newInstance(Activity activity, EyeParams parameters) {
        ShadowColorDialog fragment = new ShadowColorDialog();
        try {
            fragment.listener = (DialogEyeShadowColor_Listener)activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement DialogEyeShadowColor_Listener");
        }
        Bundle args = new Bundle();
        args.putParcelable("eyeparams", parameters);
        fragment.setArguments(args);
        return fragment;
    }

    public interface DialogEyeShadowColor_Listener {
        void onColorsConfirmed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // DialogFragment calls this after onCreateDialog, so getDialog() returns the AlertDialog
        // built there; its window is set to wrap its content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        eyeParams = getArguments().getParcelable("eyeparams");

        // Inflated with a null parent because AlertDialog.Builder.setView attaches the view later.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_eyeshadow_color, null);

        numColorsText = (TextView)view.findViewById(R.id.text_num_colors);
        numColorsGroup = (RadioGroup)view.findViewById(R.id.radiogroup_numcolors);
        oneColorButton = (RadioButton)view.findViewById(R.id.radio_onecolor);
        twoColorsButton = (RadioButton)view.findViewById(R.id.radio_twocolors);
        threeColorsButton = (RadioButton)view.findViewById(R.id.radio_threecolors);

        colorsText = (TextView)view.findViewById(R.id.textview_colors);
        colorSwatch1 = (ImageView)view.findViewById(R.id.imageview_color1);
        colorSwatch2 = (ImageView)view.findViewById(R.id.imageview_color2);
        colorSwatch3 = (ImageView)view.findViewById(R.id.imageview_color3);

        directionText = (TextView)view.findViewById(R.id.text_direction);
        gradientPreview1 = (ImageView)view.findViewById(R.id.imageview_grad1);
        gradientPreview2 = (ImageView)view.findViewById(R.id.imageview_grad2);
        gradientPreview3 = (ImageView)view.findViewById(R.id.imageview_grad3);
        gradientPreview4 = (ImageView)view.findViewById(R.id.imageview_grad4);

        colorGrid = (GridView)view.findViewById(R.id.gridviewcolours);
        colorPickerText = (TextView)view.findViewById(R.id.text_colorpicker);
        // Every view must be looked up before this call and updatePreview, since both touch all of
        // them. Starting with the picker hidden leaves the editor rows showing.
        setPickerVisible(false);

        // Runs before the radio listener is attached, so the setChecked call that shows the stored
        // count does not fire it.
        updatePreview();

        numColorsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other ID leaves the count unchanged. updatePreview then calls setChecked on
                // the already-checked button, which changes nothing, so this handler does not
                // recurse.
                switch(checkedId){
                    case R.id.radio_onecolor:
                        eyeParams.shadowColorCount = 1;
                        break;
                    case R.id.radio_twocolors:
                        eyeParams.shadowColorCount = 2;
                        break;
                    case R.id.radio_threecolors:
                        eyeParams.shadowColorCount = 3;
                        break;
                }
                updatePreview();
            }
        });

        // The three swatch handlers differ only in which tint index they select for the picker.
        colorSwatch1.setClickable(true);
        colorSwatch1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedIndex = 0;
                setPickerVisible(true);
            }
        });
        colorSwatch2.setClickable(true);
        colorSwatch2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedIndex = 1;
                setPickerVisible(true);
            }
        });
        colorSwatch3.setClickable(true);
        colorSwatch3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedIndex = 2;
                setPickerVisible(true);
            }
        });
        colorGrid.setAdapter(new ColorPaletteAdapter(getActivity()));
        colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // Reads the colour from the cell's background. ColorPaletteAdapter sets it with
                // setBackgroundColor, so it is a ColorDrawable. The position argument is not used.
                int col = ((ColorDrawable)((ImageView)view).getBackground()).getColor();
                // Writes into the tint chosen by the last swatch click, changing that HsvTint
                // object in place inside eyeParams.
                HsvTint tint = eyeParams.shadowColors[selectedIndex];
                float[] hsv = new float[3];
                Color.colorToHSV(col, hsv);
                // Hue is cut to a whole number of degrees because HsvTint stores hue as an int.
                tint.hue = (int)hsv[0];
                tint.saturation = hsv[1];
                tint.value = hsv[2];
                // Hiding the picker makes every editor view visible again, so updatePreview must
                // follow to hide swatches beyond the count.
                setPickerVisible(false);
                updatePreview();
            }
        });

        // Gradient modes 0-3 match the preview orientations set in updatePreview: left-right,
        // right-left, top-bottom and bottom-top.
        gradientPreview1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eyeParams.shadowGradient = 0;
                updatePreview();
            }
        });
        gradientPreview2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eyeParams.shadowGradient = 1;
                updatePreview();
            }
        });
        gradientPreview3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eyeParams.shadowGradient = 2;
                updatePreview();
            }
        });
        gradientPreview4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eyeParams.shadowGradient = 3;
                updatePreview();
            }
        });

        //Build and show dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        // OK passes no values; the edits remain in this fragment's eyeParams.
        builder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onColorsConfirmed();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Changes the view's existing layout params in place, converting dp to pixels with truncation.
     * The view must already have layout params from the inflated layout.
     */
    private void setViewSize(ImageView v, int wDp, int hDp) {
        v.getLayoutParams().height = (int)AndroidUtils.dpToPx(hDp, getResources());
        v.getLayoutParams().width  = (int)AndroidUtils.dpToPx(wDp, getResources());
    }

    /**
     * NewApi is suppressed because setBackground is reached only on JELLY_BEAN or later, as the
     * runtime check below ensures.
     */
    @SuppressLint("NewApi")
    public void updatePreview() {
        // A count outside 1-3 checks no button.
        if (eyeParams.shadowColorCount == 1) oneColorButton.setChecked(true);
        if (eyeParams.shadowColorCount == 2) twoColorsButton.setChecked(true);
        if (eyeParams.shadowColorCount == 3) threeColorsButton.setChecked(true);

        // Swatch 2 shows for a count of 2 or more and swatch 3 for a count of 3. All three
        // backgrounds are set, even on hidden swatches.
        colorSwatch2.setVisibility(View.GONE);
        colorSwatch3.setVisibility(View.GONE);
        if (eyeParams.shadowColorCount > 1)
            colorSwatch2.setVisibility(View.VISIBLE);
        if (eyeParams.shadowColorCount > 2)
            colorSwatch3.setVisibility(View.VISIBLE);

        colorSwatch1.setBackgroundColor(eyeParams.shadowColors[0].toColor());
        colorSwatch2.setBackgroundColor(eyeParams.shadowColors[1].toColor());
        colorSwatch3.setBackgroundColor(eyeParams.shadowColors[2].toColor());

        // Every preview is reset to 40dp before the selected one grows to 75dp; for example,
        // gradient 2 makes preview 3 large and leaves the rest small.
        setViewSize(gradientPreview1, 40, 40);
        setViewSize(gradientPreview2, 40, 40);
        setViewSize(gradientPreview3, 40, 40);
        setViewSize(gradientPreview4, 40, 40);
        if (eyeParams.shadowGradient == 0) setViewSize(gradientPreview1, 75, 75);
        if (eyeParams.shadowGradient == 1) setViewSize(gradientPreview2, 75, 75);
        if (eyeParams.shadowGradient == 2) setViewSize(gradientPreview3, 75, 75);
        if (eyeParams.shadowGradient == 3) setViewSize(gradientPreview4, 75, 75);

        // A count of 0 or less hides the direction label and all previews.
        if (eyeParams.shadowColorCount > 0) {
            int ver = Build.VERSION.SDK_INT;
            directionText.setVisibility(View.VISIBLE);
            gradientPreview1.setVisibility(View.VISIBLE);
            gradientPreview2.setVisibility(View.VISIBLE);
            gradientPreview3.setVisibility(View.VISIBLE);
            gradientPreview4.setVisibility(View.VISIBLE);

            int[] colors;
            // With one colour, the array repeats it, giving two equal stops and so a flat fill.
            // For 2 or 3, the first count tints are used in order; for example, a count of 2 gives
            // [tint0, tint1].
            if (eyeParams.shadowColorCount < 2) {
                colors = new int[2];
                colors[0] = eyeParams.shadowColors[0].toColor();
                colors[1] = colors[0];
            } else {
                colors = new int[eyeParams.shadowColorCount];
                for (int i = 0; i < colors.length; i++) {
                    colors[i] = eyeParams.shadowColors[i].toColor();
                }
            }

            // All four drawables share the same colour array and differ only in orientation; each
            // is an oval filled with a linear gradient.
            GradientDrawable gh = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
            gh.setShape(GradientDrawable.OVAL);
            gh.setCornerRadius(5.0f);
            gh.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            // setBackground exists only from JELLY_BEAN on, so older versions use
            // setBackgroundDrawable.
            if (ver < Build.VERSION_CODES.JELLY_BEAN) gradientPreview1.setBackgroundDrawable(gh);
            else gradientPreview1.setBackground(gh);

            GradientDrawable gh2 = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
            gh2.setShape(GradientDrawable.OVAL);
            gh2.setCornerRadius(5.0f);
            gh2.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            if (ver < Build.VERSION_CODES.JELLY_BEAN) gradientPreview2.setBackgroundDrawable(gh2);
            else gradientPreview2.setBackground(gh2);

            GradientDrawable gh3 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gh3.setShape(GradientDrawable.OVAL);
            gh3.setCornerRadius(5.0f);
            gh3.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            if (ver < Build.VERSION_CODES.JELLY_BEAN) gradientPreview3.setBackgroundDrawable(gh3);
            else gradientPreview3.setBackground(gh3);

            GradientDrawable gh4 = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
            gh4.setShape(GradientDrawable.OVAL);
            gh4.setCornerRadius(5.0f);
            gh4.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            if (ver < Build.VERSION_CODES.JELLY_BEAN) gradientPreview4.setBackgroundDrawable(gh4);
            else gradientPreview4.setBackground(gh4);
        } else {
            directionText.setVisibility(View.GONE);
            gradientPreview1.setVisibility(View.GONE);
            gradientPreview2.setVisibility(View.GONE);
            gradientPreview3.setVisibility(View.GONE);
            gradientPreview4.setVisibility(View.GONE);
        }


    }

    /**
     * Shows either the colour grid with its label or the editor rows, never both. It makes
     * swatches 2 and 3 and the direction row visible regardless of the colour count, so a call
     * with false must be followed by updatePreview.
     */
    public void setPickerVisible(boolean visible) {
        int vi = View.VISIBLE;
        int gn = View.GONE;
        colorGrid.setVisibility(visible ? vi : gn);
        colorPickerText.setVisibility(visible ? vi : gn);
        numColorsText.setVisibility(visible ? gn : vi);
        numColorsGroup.setVisibility(visible ? gn : vi);
        colorsText.setVisibility(visible ? gn : vi);
        colorSwatch1.setVisibility(visible ? gn : vi);
        colorSwatch2.setVisibility(visible ? gn : vi);
        colorSwatch3.setVisibility(visible ? gn : vi);
        directionText.setVisibility(visible ? gn : vi);
        gradientPreview1.setVisibility(visible ? gn : vi);
        gradientPreview2.setVisibility(visible ? gn : vi);
        gradientPreview3.setVisibility(visible ? gn : vi);
        gradientPreview4.setVisibility(visible ? gn : vi);
    }
}
