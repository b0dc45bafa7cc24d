/*
 * Builds a fixed table of 304 opaque colours once, at construction, and serves each one as a
 * square 52dp ImageView cell for a grid picker. A cell carries its colour only as its background.
 * Clients therefore read the chosen colour back from the clicked view, because getItem returns
 * null.
 */
package com.brirato.niceeyeslive;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brirato.vyslib.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public final class ColorPaletteAdapter extends BaseAdapter {
    private Context context;
    private int[] colors;

    /**
     * Fills colors in a fixed order: 9 base colours, then 7 greys, then 24 hues times 12 steps
     * each, 304 entries in all.
     */
    private void buildColors() {
        List<Integer> cols = new ArrayList<>();

        // Fully saturated base colours
        cols.add(Color.argb(255, 255, 0, 0));
        cols.add(Color.argb(255, 255, 128, 0));
        cols.add(Color.argb(255, 255, 255, 0));
        cols.add(Color.argb(255, 0, 255, 0));
        cols.add(Color.argb(255, 0, 255, 255));
        cols.add(Color.argb(255, 0, 0, 255));
        cols.add(Color.argb(255, 128, 0, 255));
        cols.add(Color.argb(255, 255, 0, 255));
        cols.add(Color.argb(255, 255, 0, 128));

        // Grey ramp from white to black
        for (int i = 0; i <= 6; i++) {
            // Value steps down by 1/6 each time: i=0 gives white, i=3 gives a grey of about 0.5,
            // and i=6 gives black.
            cols.add(Color.HSVToColor(new float[] {0.0f, 0.0f, 1.0f-i/6.0f}));
        }

        final int cHue = 24;
        final int cSteps = 13;

        // For each hue: saturation rises while value falls, value no lower than 0.5
        for (int h = 0; h < cHue; h++) {
            for (int s = 1; s < cSteps; s++) {
                // Hues are 15 degrees apart. For s=1, saturation is 2/13 and value is 1.0. For
                // s=7, value is 1-6/13, about 0.54. From s=8 up, the raw value falls below 0.5 and
                // is clamped. At s=12, saturation reaches 1.0.
                float fhue = h / (float)cHue * 360.0f;
                float fsat = (s + 1) / (float)cSteps;
                float fval = 1.0f - (s-1) / (float)cSteps;
                if (fval < 0.5f) fval = 0.5f;
                cols.add(Color.HSVToColor(new float[]{fhue, fsat, fval}));
            }
        }

        // Unboxes the list into a plain int array so getCount and getView can index it directly.
        colors = new int[cols.size()];
        for (int i = 0; i < colors.length; i++)
            colors[i] = cols.get(i);
    }

    public ColorPaletteAdapter(Context context) {
        this.context = context;
        buildColors();
    }

    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView image;

        int dim = (int)AndroidUtils.dpToPx(52.0f, context.getResources());

        // Reuses a recycled cell when the grid passes one in; only new cells get their size and
        // 1px padding set.
        if (convertView == null) {
            image = new ImageView(context);
            image.setLayoutParams(new AbsListView.LayoutParams(dim, dim));
            image.setPadding(1, 1, 1, 1);
        } else {
            image = (ImageView)convertView;
        }

        // Wraps positions past the end back into range; for example, 310 with 304 colours becomes
        // 6.
        int id = position;
        while (id >= colors.length) id -= colors.length;
        image.setBackgroundColor(colors[id]);

        return image;
    }
}
