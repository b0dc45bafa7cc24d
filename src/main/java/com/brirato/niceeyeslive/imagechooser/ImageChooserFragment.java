/*
 * Shows one tab's images as a grid and reports a tapped cell to the hosting activity. onAttach
 * must run first: it stores the activity as the OnImageSelectedListener, and a host that does not
 * implement it fails there. onCreateView then reads the tab id and cell size from the arguments
 * that ImagePagerAdapter.getItem sets. It builds an ImageGridAdapter from them and sends each
 * click to the stored callback.
 */
package com.brirato.niceeyeslive.imagechooser;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.brirato.niceeyeslive.R;
import com.brirato.vyslib.AndroidUtils;

public final class ImageChooserFragment extends Fragment {

	OnImageSelectedListener mCallback;
	int tabId = 0;

	public interface OnImageSelectedListener {
		void onImageSelected(int eye, int filter);
	}

	@Override @SuppressWarnings("deprecation")
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast failure is thrown again with a message naming the activity, so a host that
			// is missing the interface is identified at attach time.
			mCallback = (OnImageSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnImageSelectedListener");
		}
	}

	public ImageChooserFragment() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.tab_imagechooser, container, false);
		// Any key missing from the bundle reads as 0 through Bundle.getInt, for example a tab id
		// of 0 or a zero-sized cell.
		Bundle args = getArguments();
		tabId = args.getInt("tabid");
		int viewWidth = args.getInt("vieww");
		int viewHeight = args.getInt("viewh");
		ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
		GridView gridview = (GridView) rootView.findViewById(R.id.gridview);
		// This uses the same AndroidUtils.dpToPx conversion as the adapter's cell width, so each
		// column is as wide as one cell.
		int colWidth = (int) AndroidUtils.dpToPx(viewWidth, rootView.getContext().getResources());
		gridview.setColumnWidth(colWidth);
		ImageGridAdapter adapter = new ImageGridAdapter(rootView.getContext(), tabId, viewWidth, viewHeight, scaleType);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() { @Override public void onItemClick(AdapterView<?> parent,
																									  View itemView, int eyeid,
																									  long id) {
			// The grid position is sent as the eye index and the tab id as the filter, for example
			// the third cell on tab 1 gives onImageSelected(2, 1).
			mCallback.onImageSelected(eyeid, tabId);
		} });
		return rootView;
	}

} /* ImageChooserFragment */
