/*
 * Builds one chooser page per entry in EyeDatabase.filterNames and uses that entry as the tab
 * title. Each page is a new ImageChooserFragment whose arguments give its position as the tab id
 * and a fixed 75 by 75 cell size.
 */
package com.brirato.niceeyeslive.imagechooser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.brirato.niceeyeslive.EyeDatabase;

public final class ImagePagerAdapter extends FragmentPagerAdapter {

	private int viewWidth = 75;
	private int viewHeight = 75;

	public ImagePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment f = new ImageChooserFragment();
		Bundle args = new Bundle();
		// The keys must match those read in ImageChooserFragment.onCreateView. The position is
		// also the tab index into the variant lists.
		args.putInt("tabid", position);
		args.putInt("vieww", viewWidth);
		args.putInt("viewh", viewHeight);
		f.setArguments(args);
		return f;
	}

	@Override
	public int getCount() {
		return EyeDatabase.filterNames.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return EyeDatabase.filterNames[position];
	}	
	
} /* class ImagePagerAdapter */
