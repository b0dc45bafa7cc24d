/*
 * Shows a titled grid of images from a file list and reports either the tapped position or a
 * cancel back to the creating activity. Each report carries a caller id, so one activity can tell
 * several pickers apart. newInstance attaches the activity as listener and packs every setting
 * into the fragment arguments. onCreateDialog reads those arguments back to build the grid, its
 * adapter and the cancel button.
 */
package com.brirato.vyslib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

public final class ImagePickerDialog extends DialogFragment
{
	public static ImagePickerDialog newInstance(Activity activity, String[] filelist, String title)
	{
		// Defaults: caller id 4000, two columns, 150x150 dp cells and CENTER_CROP.
		return newInstance(activity, filelist, title, 4000, 2, 150, 150, ImageView.ScaleType.CENTER_CROP);
	}
	
	public static ImagePickerDialog newInstance(Activity activity, String[] filelist, String title, int callerid, 
			int ncols, int imagegridcellwidthdp, int imagegridcellheightdp, ImageView.ScaleType scaletype)
	{
		ImagePickerDialog instance = new ImagePickerDialog();
		// The activity must implement ImagePickerListener; otherwise a ClassCastException naming
		// the activity is thrown here, before the dialog is shown.
		instance.attachListener(activity);
		
		Bundle args = new Bundle();
		args.putInt("callerid", callerid);
		args.putString("dialogtitle", title);
		args.putStringArray("filelist", filelist);
		args.putInt("nCols", ncols);
		args.putInt("gridWidthDP", imagegridcellwidthdp);
		args.putInt("gridHeightDP", imagegridcellheightdp);
		// ScaleType is stored as its ordinal, which onCreateDialog turns back into a value with
		// values()[ordinal].
		args.putInt("scaletype", scaletype.ordinal());
		instance.setArguments(args);
		return instance;
	}
	
	public interface ImagePickerListener
	{
		public void onImageSelected(int which, int callerid);
		public void onDialogCancelled(int callerid);
	}
	

	/**
	 * Set only by newInstance and not kept in the arguments. Both click handlers skip the callback
	 * when it is null.
	 */
	protected ImagePickerListener listener;
	
	private void attachListener(Activity activity)
	{
		try
		{
			listener = (ImagePickerListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement DialogListenerImagePicker");
		}
	}
	
	@Override
	public final View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String[] filelist = getArguments().getStringArray("filelist");
		String dialogtitle = getArguments().getString("dialogtitle");
		// Declared final so that the anonymous click listeners can use it.
		final int callerid = getArguments().getInt("callerid", 0); 
		int ncols = getArguments().getInt("nCols", 3); 
		int imagegridcellwidthdp = getArguments().getInt("gridWidthDP", 150); 
		int imagegridcellheightdp = getArguments().getInt("gridHeightDP", 150);
		int scaletypei = getArguments().getInt("scaletype");
		ImageView.ScaleType scaleType = ImageView.ScaleType.values()[scaletypei];

		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(AppResources.Layouts.dialog_imagegrid, null);
		builder.setView(dialogView);
		
		GridView gv  = (GridView)dialogView.findViewById(AppResources.IdRes.grid_view_images);
		gv.setNumColumns(ncols);
		// The column width is converted from dp to pixels here, while the adapter receives the dp
		// sizes unchanged.
		gv.setColumnWidth((int)AndroidUtils.dpToPx(imagegridcellwidthdp, getResources()));
		ImageGridAdapter adapter = new ImageGridAdapter(getActivity(),
			filelist, imagegridcellwidthdp, imagegridcellheightdp, scaleType);
		gv.setAdapter(adapter); 
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public final void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// position is the index of the tapped cell in filelist.
				if (listener != null)
					listener.onImageSelected(position, callerid);
			}
		});
		
		builder.setTitle(dialogtitle).setNegativeButton(AppResources.StringRes.dialog_btn_cancel, new DialogInterface.OnClickListener()
			{
			public final void onClick(DialogInterface dialog, int id)
				{
				if (listener != null)
					listener.onDialogCancelled(callerid);
				}
			});
			
		return builder.create();
	}
}
