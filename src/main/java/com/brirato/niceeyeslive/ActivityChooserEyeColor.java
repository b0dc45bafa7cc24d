/*
 * Lets the user pick an eye colour from tabbed pages of images and returns the choice to the
 * activity that started it. The tab to show is read in onCreate, from saved instance state if
 * there is any and otherwise from shared preferences. The pager is built in onResume and moved to
 * that tab. The current tab is captured again on pause, on stop and when state is saved, and
 * onStop writes it to preferences. Picking an image sends its set and id back as result extras
 * with RESULT_OK and closes the screen. A one-time help snackbar is controlled by a preference
 * flag.
 */
package com.brirato.niceeyeslive;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.brirato.niceeyeslive.imagechooser.ImageChooserFragment;
import com.brirato.niceeyeslive.imagechooser.ImagePagerAdapter;
import com.brirato.vyslib.AndroidUtils;
import com.brirato.vyslib.slidingtabs.SlidingTabLayout;

public class ActivityChooserEyeColor extends BaseAdActivity implements ImageChooserFragment.OnImageSelectedListener
{
    private final String logTag = "ActivityChooserEyeColor";

    ViewPager pager;
    ImagePagerAdapter tabAdapter;
    SlidingTabLayout tabLayout;
	private final String tabIdKey = "tabid";
	/**
	 * Page index to apply on the next resume; it starts at defaultTab and is replaced in onCreate.
	 */
	private int selectedTab = 1;
	private final int defaultTab = 1;

    /**
     * Both stay -1 until onImageSelected stores the pick just before sending it back.
     */
    private int selectedEyeSet = -1;
    private int selectedEyeId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set ahead of super.onCreate so the flag already holds while the base activity's creation
        // runs.
        showHelpMenu = true;
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Saved state wins, so a recreated activity returns to its own tab; a fresh launch uses
        // the tab onStop stored, or defaultTab when none is stored.
        if (savedInstanceState != null)
        {
            selectedTab = savedInstanceState.getInt(tabIdKey);
        }
        else
        {
            SharedPreferences prefs = getSharedPreferences(NiceEyesLiveApp.getPrefsName(this), MODE_PRIVATE);
            selectedTab = prefs.getInt(tabIdKey, defaultTab);
        }
    }

    @Override
    protected final int getLayoutResource()
    {
        return R.layout.activity_choosereyecolor;
    }

    @Override
    protected final String getScreenName()
    {
        return logTag;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Adapter and pager are rebuilt on every resume, which is why selectedTab is reapplied
        // here each time.
        tabAdapter = new ImagePagerAdapter(getSupportFragmentManager());
        pager = (ViewPager)this.findViewById(R.id.pager);
        pager.setAdapter(tabAdapter);

        tabLayout = (SlidingTabLayout)findViewById(R.id.tabs);
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public final int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tabindicator);
            }

            @Override
            public final int getDividerColor(int position) {
                return getResources().getColor(R.color.tabdivider);
            }
        });

        tabLayout.setViewPager(pager);

        // A stored index is only applied inside the filter name range; with three names a stored 5
        // is ignored and the pager stays on its first page.
        if (selectedTab >= 0 && selectedTab < EyeDatabase.filterNames.length)
        {
            if (pager != null)
            {
                pager.setCurrentItem(selectedTab);
            }
        }

        SharedPreferences prefs = getSharedPreferences(NiceEyesLiveApp.getDefaultPrefsName(), MODE_PRIVATE);
        // The flag defaults to true, so the hint shows on the first resume only; commit writes the
        // false value synchronously before the snackbar appears.
        if (prefs.getBoolean("ectabhelp", true))
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("ectabhelp", false);
            editor.commit();

            AndroidUtils.showSnackbar(findViewById(R.id.root), getString(R.string.ECTabHelp));
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The pager is rebuilt at the next resume, so the tab the user is on is kept here.
        selectedTab = getCurrentTab();
    }

    @Override
    public void onStop()
    {
        // Persisting here lets a later fresh launch restore this tab in onCreate.
        selectedTab = getCurrentTab();

        SharedPreferences prefs = getSharedPreferences(NiceEyesLiveApp.getPrefsName(this), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(tabIdKey, selectedTab);
		editor.apply();

        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Falls back to 0 while the pager has not been created yet.
     */
    private int getCurrentTab()
    {
        int currentTab = 0;

        if (pager != null)
            currentTab =  pager.getCurrentItem();

        return currentTab;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Written under the same key that onCreate reads back on recreation.
        selectedTab = getCurrentTab();
        savedInstanceState.putInt(tabIdKey, selectedTab);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public final void onHelpClicked()
	{
		AndroidUtils.showToast(getString(R.string.ECTabHelp), 2, this);
	}

	@Override
	public final void onImageSelected(int eyeColourId, int eyeSet)
    {
        selectedEyeSet = eyeSet;
        selectedEyeId = eyeColourId;

        Intent data = new Intent();
        data.putExtra("eyeset", selectedEyeSet);
        data.putExtra("eyeid", selectedEyeId);
        setResult(RESULT_OK, data);
        finish();
	}
}
