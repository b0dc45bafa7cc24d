/*
 * Shows a sequence of tips in an AlertDialog, one at a time, each with text, an optional picture
 * and an optional cross or tick badge over it. newInstance stores the three arrays in the
 * arguments bundle. onCreateDialog reads them back, builds and shows the dialog, and replaces the
 * positive button's listener. Each press then advances currentIndex and calls showTip, which
 * refreshes the title, text and images for that index. The text array sets the number of tips.
 */
package com.brirato.vyslib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class TipDialogFragment extends DialogFragment {
	private TextView textView;
	private ImageView imageView;
	private ImageView overlayView;
	private int[] images = null;
	private String[] texts = null;
	private int[] types = null;
	private int count = 0;
	private int currentIndex;


	/**
	 * The bundle keys must match those read back in onCreateDialog.
	 */
	public static TipDialogFragment newInstance(int[] images, String[] texts, int[] types) {

		TipDialogFragment f = new TipDialogFragment();

		Bundle args = new Bundle();
		args.putIntArray("images", images);
		args.putStringArray("text", texts);
		args.putIntArray("type", types);

		f.setArguments(args);

		return f;
	}



	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){

		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		return super.onCreateView(inflater, container, savedInstanceState);
	}



	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		images = getArguments().getIntArray("images");
		texts = getArguments().getStringArray("text");
		types = getArguments().getIntArray("type");
		// images may be shorter than texts; tips past its end show no picture.
		count = texts.length;

		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View layout = inflater.inflate(AppResources.Layouts.dialog_tips, null);
		builder.setView(layout);

		textView = (TextView)layout.findViewById(AppResources.IdRes.text);
		imageView = (ImageView)layout.findViewById(AppResources.IdRes.image);
		overlayView = (ImageView)layout.findViewById(AppResources.IdRes.imageoverlay);

		// Reset here so a recreated or reshown dialog starts again from the first tip.
		currentIndex = 0;
		String title = "Tip";
		if (count > 1) {

			title = title+": "+(currentIndex + 1)+" of "+count;

		}


		// create one button
		int strRes = 0;
		if (count < 2) {

			strRes = AppResources.StringRes.dialog_btn_done;

		} else {

			strRes = AppResources.StringRes.dialog_btn_next;

		}
		builder.setTitle(title).setPositiveButton(strRes,
				new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int id) {}});


		final AlertDialog ad = builder.create();
		// The dialog is shown here because getButton returns null until it is. The listener below
		// replaces the default one, which would dismiss the dialog on every press.
		ad.show();


		// override default click listener to avoid dialog closing.
		ad.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

			public final void onClick(View v) {

				// With three tips the button reads Next at index 0 and 1 and Done at index 2, and
				// the press after that dismisses the dialog.
				currentIndex++;

				if (currentIndex < count) {

					if (currentIndex == (count - 1)) {

						ad.getButton(Dialog.BUTTON_POSITIVE).setText(AppResources.StringRes.dialog_btn_done);

					} else {

						ad.getButton(Dialog.BUTTON_POSITIVE).setText(AppResources.StringRes.dialog_btn_next);

					}

					showTip();

				} else {

					if ((ad!= null)&&(ad.isShowing())) {

						ad.dismiss();

					}

				}

			}    
		});


		showTip();

		return ad;
	}



	private void showTip() {

		// getDialog may still be null during onCreateDialog, so the first title comes from the
		// builder.
		Dialog d = getDialog();
		if (d != null) {

			if (count > 1) {

				d.setTitle("Tip"+": "+(currentIndex + 1)+" of "+count);

			} else {

				d.setTitle("Tip");

			}

		}

		textView.setText(texts[currentIndex]);

		if (currentIndex < images.length) {

			int maxSize = (int)AndroidUtils.dpToPx(256, getResources());

			Bitmap bmp = BitmapUtil.loadResourceBitmap(getResources(), images[currentIndex],
					maxSize, maxSize, Bitmap.Config.RGB_565);

			imageView.setImageBitmap(bmp);
			imageView.setVisibility(View.VISIBLE);

			// types is read for every tip that has a picture, so it must be at least as long as
			// the images used. A value of 1 gives a cross, 2 a tick, any other positive value a
			// visible empty overlay, and 0 or less hides it.
			if (types[currentIndex] > 0) {

				int size = (int)AndroidUtils.dpToPx(50, getResources());

				Bitmap overlay = null;
				if (types[currentIndex] == 1) {

					overlay = BitmapUtil.loadResourceBitmap(getResources(), AppResources.Icons.ic_cross,
							size, size, Bitmap.Config.RGB_565);

				} else if (types[currentIndex] == 2) {

					overlay = BitmapUtil.loadResourceBitmap(getResources(), AppResources.Icons.ic_tick,
							size, size, Bitmap.Config.RGB_565);

				}

				overlayView.setImageBitmap(overlay);
				overlayView.setVisibility(View.VISIBLE);

			} else {

				overlayView.setImageBitmap(null);
				overlayView.setVisibility(View.GONE);

			}

		} else {

			imageView.setImageBitmap(null);
			imageView.setVisibility(View.GONE);

			overlayView.setImageBitmap(null);
			overlayView.setVisibility(View.GONE);

		}

	}


}
