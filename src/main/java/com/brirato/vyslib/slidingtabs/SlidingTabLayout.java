package com.brirato.vyslib.slidingtabs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

/**
 * A row of tab titles over a {@link ViewPager}, drawn by {@link SlidingTabStrip}. The strip's
 * indicator follows the pager, and the selected tab is kept in view.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    /**
     * These are dp and sp values. The dp ones are turned into pixels using the display density.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;

    private final int titleOffset;
    private final SlidingTabStrip tabStrip;
    private final PageListener pageListener = new PageListener();
    private ViewPager viewPager;
    // Tabs have no position until they are laid out, so the first scroll waits for onLayout.
    private boolean scrollPending;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // The strip fills the width when the tabs are narrower than the view.
        setFillViewport(true);

        // For example, at density 2.0, 24 dp gives 48 px.
        titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Colours for the indicator and dividers. Null goes back to the strip's default colours.
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.colorizer = tabColorizer;
        tabStrip.invalidate();
    }

    /**
     * Builds one tab per page title of the pager's adapter. Calling it again drops the old tabs
     * and listener first, so a pager is never followed twice.
     */
    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageListener);
        }
        // The old tabs are removed even for a null pager, which leaves the strip empty.
        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageListener);
            // When the adapter is null, no tabs are built and scrollToTab returns early.
            populateTabStrip();
            // The strip indexes its children with the selected position, so it must name a tab
            // that exists.
            tabStrip.onViewPagerPageChanged(viewPager.getCurrentItem(), 0f);
            scrollPending = true;
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        final OnClickListener tabClickListener = new TabClickListener();
        // Tab i stands for page i. TabClickListener relies on this match between child index and
        // page.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = createTabView(getContext());
            tabView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(tabClickListener);
            tabStrip.addView(tabView);
        }
    }

    private TextView createTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setAllCaps(true);

        // The theme's pressed feedback for a borderless item.
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        textView.setBackgroundResource(outValue.resourceId);

        int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (scrollPending && viewPager != null) {
            scrollPending = false;
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Scrolls so the tab sits titleOffset from the left edge; the first tab stays at the start.
     * positionOffset is in pixels toward the next tab.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        if (tabIndex < 0 || tabIndex >= tabStrip.getChildCount()) {
            return;
        }
        View selectedChild = tabStrip.getChildAt(tabIndex);
        int targetScrollX = selectedChild.getLeft() + positionOffset;
        // For example, with a 48 px offset, a tab at left 300 scrolls to 252. Tab 0 with no offset
        // scrolls to 0.
        if (tabIndex > 0 || positionOffset > 0) {
            targetScrollX -= titleOffset;
        }
        scrollTo(targetScrollX, 0);
    }

    private final class PageListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position < 0 || position >= tabStrip.getChildCount()) {
                return;
            }
            tabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            // positionOffset runs from 0 to 1 toward the next page. Halfway across a 200 px tab
            // this gives 100 px.
            int extraOffset = (int) (positionOffset * selectedTitle.getWidth());
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Kept so that onPageSelected knows whether onPageScrolled is already moving the
            // indicator.
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager is dragged or settling, onPageScrolled moves the indicator.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE
                    && position >= 0 && position < tabStrip.getChildCount()) {
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
        }
    }

    private final class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // viewPager is never null here, because tabs exist only after setViewPager was given a
            // pager.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }
}
