/*
 * Draws the decorations for a row of tab titles: a thick indicator under the selected title, a
 * thin border along the bottom edge and short vertical dividers between titles. The owning layout
 * forwards pager scrolling through onViewPagerPageChanged, which stores the page and its
 * fractional offset and asks for a redraw. onDraw then slides the indicator between the current
 * and next title and blends its color between theirs. Colors come from the colorizer field when it
 * is set, and otherwise from a default that cycles through fixed arrays.
 */
package com.brirato.vyslib.slidingtabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

final class SlidingTabStrip extends LinearLayout {

    private final int indicatorThickness;
    private final Paint indicatorPaint;
    private final Paint borderPaint;
    private final Paint dividerPaint;
    private final float dividerHeightRatio;

    private final int borderThickness;

    private final int borderColor;

    /**
     * Index of the page the pager is on; positionOffset holds how far, from 0 to 1, it has
     * scrolled toward the next page.
     */
    private int selectedPosition;
    private float positionOffset;

    SlidingTabLayout.TabColorizer colorizer;

    final SimpleTabColorizer defaultColorizer;

    SlidingTabStrip(Context context) {
        super(context, null);
        // ViewGroups skip onDraw by default, so without this call none of the decorations would
        // appear.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        // Take the foreground color and apply an alpha
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        int base_foreground = outValue.data;

        // An alpha of 38 out of 255 keeps about 15% of the theme foreground's opacity for the
        // border.
        borderColor = withAlpha(base_foreground, (byte)38);


        defaultColorizer = new SimpleTabColorizer();
        defaultColorizer.indicatorColors = new int[]{Color.rgb(0x33, 0xB5, 0xE5)};
        defaultColorizer.dividerColors = new int[]{withAlpha(base_foreground, (byte)32)};

        // Sizes are in dp scaled by density; at density 2 the border is 4 px and the indicator 16
        // px.
        borderThickness = (int) (2 * density);
        borderPaint = new Paint();
        borderPaint.setColor(borderColor);

        indicatorThickness = (int) (8 * density);
        indicatorPaint = new Paint();
        dividerHeightRatio = 0.5f;
        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth((int) (1 * density));
    }

    void onViewPagerPageChanged(int position, float positionOffset) {
        selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // The ratio is clamped to 0..1 before scaling; a ratio of 0.5 on a 48 px strip gives 24 px
        // dividers.
        final int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerHeightRatio), 1f) * height);
        final SlidingTabLayout.TabColorizer tabColorizer = colorizer != null ? colorizer : defaultColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Interpolates only when the pager is partly scrolled and a next title exists; the
            // last title keeps its own bounds.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // The argument order gives the current color at offset 0 and the next color at
                    // offset 1; with red at 100 now, 200 next and an offset of 0.25, red becomes
                    // 125.
                    color = blendColors(nextColor, color, positionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // A linear blend of the two titles' edges; an offset of 0.25 between lefts of 0
                // and 100 gives 25.
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }

            indicatorPaint.setColor(color);

            // The border is drawn after this, so it covers the bottom of the indicator.
            canvas.drawRect(left, height - indicatorThickness, right,
                    height, indicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - borderThickness, getWidth(), height, borderPaint);

        // Vertical separators between the titles
        int separatorTop = (height - dividerHeightPx) / 2;
        // Stops one short of the last child, so 4 titles get 3 dividers, each at a title's right
        // edge and centred vertically; a 48 px height with 24 px dividers starts them at 12.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
                    separatorTop + dividerHeightPx, dividerPaint);
        }
    }

    /**
     * Set the alpha value of the {@code color} to be the given {@code alpha} value.
     */
    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Blend {@code color1} and {@code color2} using the given ratio.
     *
     * @param ratio of which to blend. 0.0 will return {@code color2}, 0.5 will give an even blend,
     *              1.0 will return {@code color1}.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        // For the worked offsets the weights always sum to 1, so each channel stays between the
        // two inputs.
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        // Channels are truncated, not rounded, when cast back to int.
        return Color.rgb((int) r, (int) g, (int) b);
    }

    static final class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        int[] indicatorColors;
        int[] dividerColors;

        @Override
        public final int getIndicatorColor(int position) {
            // The modulo cycles through the array, so a single color serves every position; an
            // empty array throws ArithmeticException.
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }
    }
}
