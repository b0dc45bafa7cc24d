/*
 * Shows a rating prompt. Tapping the row of stars opens this app's page in an installed app store,
 * or its web page when no app handles the store link. The cancel button's handler is empty, so the
 * dialog's default dismissal is all it does.
 */
package com.brirato.vyslib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public final class RateAppDialog extends DialogFragment
{
	public static RateAppDialog newInstance(Activity activity)
	{
		String packageName = activity.getPackageName();
		RateAppDialog instance = new RateAppDialog();
		
		Bundle args = new Bundle();
		args.putString("packagename", packageName);
		instance.setArguments(args);
		return instance;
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
				
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(AppResources.Layouts.dialog_loveourapp, null);
		builder.setView(dialogView);
		
		LinearLayout layoutStars = (LinearLayout)dialogView.findViewById(AppResources.IdRes.layout_stars);
		layoutStars.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
		    {
				Context context = getActivity();

				Uri uri, webUri;
				// When AndroidUtils.isKindleFire() is true, the amzn: scheme and its matching web
				// page are used; on any other device, the market: scheme and its web page.
				if (AndroidUtils.isKindleFire()) //Kindle Fire
		        {
		        	uri = Uri.parse("amzn://apps/android?p=" + context.getPackageName());
		            webUri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName());
		        }
		        else //Anything else
		        {
		            uri = Uri.parse("market://details?id=" + context.getPackageName()); //using uri scheme
		        	webUri = Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName());
		        }
		        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		        Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
		        // The store-scheme intent is tried first. ActivityNotFoundException means no
		        // installed app handles that scheme, so the web URL is opened instead.
		        try
		        {
		            context.startActivity(intent);
		        }
		        catch (ActivityNotFoundException e)
		        {
		        	context.startActivity(webIntent);
		        }
		    }
		});
		
		builder.setTitle(AppResources.StringRes.dialog_title_love)
			   .setNegativeButton(AppResources.StringRes.dialog_btn_cancel, new DialogInterface.OnClickListener()
		{
			public final void onClick(DialogInterface dialog, int id)
			{
			}
		});
			
		return builder.create();
	}
	
	@Override
	public final void onResume()
	{
		super.onResume();
	}
}
