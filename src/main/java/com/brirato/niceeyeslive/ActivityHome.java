/*
 * Runs the app's home screen. On creation it drops duplicate launcher starts, checks and logs the
 * install source, logs device facts, imports an image shared in from another app, and lists cards
 * for photo mode, live mode and adverts for apps not yet installed. A card tap checks runtime
 * permissions first, then opens either the live activity or a dialog offering gallery, camera or
 * bundled samples. Gallery and shared images are copied by an asynchronous task into one working
 * file before the eye locator opens. The camera writes straight into that file. A sample is copied
 * from assets together with its eye points and goes straight to the photo editor. That single
 * working file, set by initWorkingFile and cleared before each new image, is the state these paths
 * share; it stays null when no storage directory is available.
 */
package com.brirato.niceeyeslive;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.brirato.vyslib.AndroidUtils;
import com.brirato.vyslib.AssetUtils;
import com.brirato.vyslib.ImagePickerDialog;
import com.brirato.vyslib.RateAppDialog;
import com.brirato.vyslib.StorageUtils;
import com.brirato.vyslib.UriDownloadTask;
import com.brirato.vyslib.c.CardItem;
import com.brirato.vyslib.c.InternalAdItem;
import com.brirato.vyslib.c.NativeAdAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives card clicks from the list adapter, picks from the sample image dialog, and results from
 * the image copy task.
 */
public class ActivityHome
		extends BaseAdActivity
		implements
		NativeAdAdapter.ItemClickListener,
		ImagePickerDialog.ImagePickerListener,
		UriDownloadTask.OnDownloadListener
{
    private final String logTag = "ActivityHome";

	/**
	 * Static, so the reference outlives the instance that showed it; onDownloadResult dismisses it
	 * and always resets it to null.
	 */
	private static ProgressDialog downloadProgressDialog;

	private List<Object> cards;
	private NativeAdAdapter cardAdapter;
	private RateAppDialog loveAppDialog = null;
	private AlertDialog activeDialog = null;

	private final int downloadErrorCodeBase = 10928;

	// id of cards
	private final int liveModeCardId = 9001;
	private final int photoEditorCardId = 9002;
	/**
	 * An advert card's id is this base plus its index in the app resource arrays, so the fourth
	 * app gets 9103; onCardSelected subtracts the base to get the index back.
	 */
	private final int adCardIdBase = 9100;
	// end id of cards

	// request codes for onActivityResult
	private final int photoPermissionRequest = 1100;
	private final int cameraPermissionRequest = 1101;
	/**
	 * Request codes are matched in onActivityResult and onRequestPermissionsResult;
	 * onImageSelected only acts when the sample picker reports sampleImagesRequest.
	 */
	private final int galleryRequest = 2000;
	private final int cameraRequest = 3000;
	private final int sampleImagesRequest = 4000;
	private final int downloadRequest = 6000;
	// end request codes for onActivityResult

	private final String sampleImagesFolder = "sampleimages";
	private final String workingFolder = "working";
	private final String workingImageName = "human.jpg";
	/**
	 * Stays null when initWorkingFile finds no storage directory; importImageFromUri, the camera
	 * option and the camera result all test for this before use.
	 */
	private File workingImageFile = null;

	private ImagePickerDialog sampleImagesDialog = null;

	// permissions for camera > 23
	private final String[] cameraPermissions = new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};

	// permissions for locator > 23
	private final String[] photoPermissions = new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Cleared when this start is a duplicate launch, so the rest of onCreate is skipped after
		// finish().
		boolean createContinue = true;
		super.onCreate(savedInstanceState);

		// a 'MAIN'/'LAUNCHER' intent on an activity that is not the task root is a duplicate launch, so finish
		if (!isTaskRoot())
		{
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN))
			{
				createContinue = false;
				finish();
			}
		}

		if (!createContinue)
			return;

		// Installer names are matched as lowercase substrings; an installer package containing
		// "test" anywhere, in any case, counts as unapproved.
		if (!AndroidUtils.isInstalledFromPlayStore(getApplicationContext()))
		{
			tracker.logEvent(logTag, "InstallSrc", "Bad");

			String installerPackage = AndroidUtils.getInstallerPackageName2(getApplicationContext());

			boolean unapproved = false;
			if (installerPackage != null)
			{
				String[] unapprovedInstallers = {
						"nokia",
						"baidu",
						"aptoide",
						"UCMobile",
						"com.dragon.android.mobomarket",
						"com.lenovo.anyshare",
						"com.estrongs.android.pop",
						"test",
						"com.tcl.live",
						"cn.xender",
						"com.android.fileexplorer",
						"indiapp",
						"com.huawei.appmarket",
						"com.wandoujia.phoenix2",
						"me.onemobile.android",
				};
				for (final String unapprovedInstaller : unapprovedInstallers)
				{
					if (installerPackage.toLowerCase().contains(unapprovedInstaller.toLowerCase()))
					{
						unapproved = true;
						break;
					}
				}
			}

			// Both click branches finish the activity. The dialog cannot be cancelled and offers
			// only the positive button, so the exit button is the way out, though onCreate still
			// finishes setting up the screen beneath it.
			if (unapproved)
			{
				tracker.logEvent(logTag, "BadInstallExit", installerPackage);

				// inform user and close
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								finish();
							    break;

							case DialogInterface.BUTTON_NEGATIVE:
								finish();
								break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.dialog_msg_illegalinstall).setPositiveButton(R.string.dialog_btn_exitapp, dialogClickListener);

				builder.setTitle(R.string.dialog_title_illegalinstall);
				builder.setCancelable(false);
				builder.create().show();
			}
			else
			{
				// Unlisted installers are only logged, with "empty" standing in for a null or
				// empty name.
				if (installerPackage != null && !installerPackage.isEmpty())
				{
					tracker.logEvent(logTag, "BadInstallUnknown", installerPackage);
				}
				else
				{
					tracker.logEvent(logTag, "BadInstallUnknown", "empty");
				}
			}
		}
		else
		{
			tracker.logEvent(logTag, "InstallSrc", "Good");
		}

		// log google play services availability
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		// The status is reported in one of three buckets: available, fixable by the user, or not
		// fixable.
		int googleServicesStatus = googleApiAvailability.isGooglePlayServicesAvailable(this);

		if (googleServicesStatus == ConnectionResult.SUCCESS)
		{
			tracker.setUserProperty("GPS", "OK");
		}
		else if (googleApiAvailability.isUserResolvableError(googleServicesStatus)) // true if error can be solved, false otherwise
		{
			tracker.setUserProperty("GPS", "Resolveable");
		}
		else
		{
			tracker.setUserProperty("GPS", "NotResolved");
		}

		// Reading a system property can throw a SecurityException; any exception is recorded as
		// "Err" rather than aborting creation.
		try
		{
			String osArch = System.getProperty("os.arch");
			tracker.setUserProperty("Arch", osArch);
		}
		catch (Exception ex)
		{
			tracker.setUserProperty("Arch", "Err");
		}

		// Must run before the shared image import below, which copies into workingImageFile.
		initWorkingFile();

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);


		getSupportActionBar().setDisplayShowTitleEnabled(false);
		toolbar.setLogo(R.drawable.titlebar_logo);

		// create the native ads
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.adPlaceHolder);
		loadNativeAd(getString(R.string.google_ads_id_nativeadv_home), adLayout);

		// get intent
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		// Handles images shared in via ACTION_SEND on the first creation only, not again when the
		// activity is recreated; other MIME types are only logged.
		if (savedInstanceState == null && Intent.ACTION_SEND.equals(action) && type != null)
		{
			if (type.startsWith("image/"))
			{
				tracker.logEvent("ActivityHome", "AppInput", "OtherApp");
				Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (imageUri != null)
				{
					importImageFromUri(imageUri);
				}
				else
				{
					tracker.logErrorCode("ActivityHome", "SentImage_NullImURI", 0);
				}
			}
			else
			{
				tracker.logError("ActivityHome", "BadIntentType", type);
			}
		}

		// Builds the card list, and must run before the adapter below is
		// created with it.
		createCardList();

		// create the list of cards to be displayed on home screen
		RecyclerView cardList = (RecyclerView)findViewById(R.id.cardList);
		// The card list is only set up when the layout contains it; without it, onCardClick is
		// never reached.
		if (cardList != null)
		{
			cardList.setHasFixedSize(true);

			LinearLayoutManager layoutMgr = new LinearLayoutManager(this);
			layoutMgr.setOrientation(LinearLayoutManager.VERTICAL);
			cardList.setLayoutManager(layoutMgr);
			cardList.setItemAnimator(new DefaultItemAnimator());

			// The adapter is built on the same cards list that onCardClick and onInternalAdClick
			// index by position.
			cardAdapter = new NativeAdAdapter(cards, this);
			cardList.setAdapter(cardAdapter);
		}
	}

	@Override
	public void onPause()
	{
		// Dismissing with state loss allowed avoids an exception if state was already saved. The
		// rate dialog reference is cleared so the next menu tap builds a new one, while the sample
		// dialog reference is kept.
		if (loveAppDialog != null)
		{
			loveAppDialog.dismissAllowingStateLoss();
			loveAppDialog = null;
		}

		if (sampleImagesDialog != null)
			sampleImagesDialog.dismissAllowingStateLoss();

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		if (activeDialog != null)
			activeDialog.dismiss();

		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_activity_home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == R.id.action_love)
		{
			tracker.logEvent("ActivityHome", "MenuItem", "LoveApp");

			// The same dialog instance is reused until onPause clears it.
			if (loveAppDialog == null)
				loveAppDialog = RateAppDialog.newInstance(this);

			android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(loveAppDialog, "fragment_loveapp");
			ft.commitAllowingStateLoss();

			return true;
		}
		else
		{
			tracker.logEvent("ActivityHome", "MenuItem", "Other");
		}

		return super.onOptionsItemSelected(item);
	}

	private void createCardList()
	{
		// Photo editor comes first and live mode second, followed by adverts in array order; these
		// positions are what the click callbacks index.
		cards = new ArrayList<Object>();
		// add cards for live and photo
		cards.add(new CardItem(getString(R.string.card_title_photomode), getString(R.string.card_desc_photomode), getString(R.string.card_action_free), R.drawable.card_photoeditor, photoEditorCardId));
		cards.add(new CardItem(getString(R.string.card_title_livemode), getString(R.string.card_desc_livemode), getString(R.string.card_action_free), R.drawable.card_livemode, liveModeCardId));

		// add cards for internal ads of apps that are not installed
		String cardAction = getString(R.string.card_action_adverts);

		// The name, description and icon arrays are read with the same index, so they must be at
		// least as long as appUrlResIds.
		for (int i = 0; i < appUrlResIds.length; i++)
		{
			if (!AndroidUtils.isPackageInstalled(getString(appUrlResIds[i]), this))
			{
				cards.add(new InternalAdItem(getString(appNameResIds[i]), getString(appDescResIds[i]), cardAction, appIconResIds[i], adCardIdBase + i));

			}
		}
	}

	@Override
	public final void onCardClick(int position)
	{
		// The position indexes cards, so this cast relies on the clicked entry being a CardItem.
		CardItem ci = (CardItem)cards.get(position);
		onCardSelected(ci.cardId);
	}

	@Override
	public final void onInternalAdClick(int position)
	{
		InternalAdItem iai = (InternalAdItem)cards.get(position);
		onCardSelected(iai.cardId);
	}

	private void onCardSelected(int cardId)
	{
		if (cardId == photoEditorCardId)
		{
			tracker.logEvent("ActivityHome", "ChosenCard", "PhotoEditor");
			startPhotoEditorWithPermission();
		}
		else if (cardId == liveModeCardId)
		{
			tracker.logEvent("ActivityHome", "ChosenCard", "LiveMode");
			startLiveModeWithPermission();
		}
		else
		{
			// For card id 9103 adNum is 3; the banner and URL arrays are read with the same index,
			// so only appNameResIds is bounds-checked.
			int adNum = cardId - adCardIdBase;
			tracker.logEvent("ActivityHome", "ChosenCard", "Ad" + adNum);

			// sanity check on bounds of the arrays
			if (adNum >= 0 && adNum < appNameResIds.length)
			{
				showDownloadDialog(getString(appNameResIds[adNum]), getString(appUrlResIds[adNum]), adBannerResIds[adNum]);
			}
		}
	}

	private void showImageSourceDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_imagesource_title)
				.setItems(R.array.photo_source, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// The branches follow the order of the photo_source array: 0 opens the
						// gallery, 1 the camera and 2 the bundled samples.
						if (which == 0)
						{
							Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
							galleryIntent.setType("image/*");

							// A chooser whose intent no app can handle is caught both by this
							// check and by the ActivityNotFoundException handler below.
							if (!AndroidUtils.isIntentResolvable(galleryIntent, ActivityHome.this))
							{
								tracker.logErrorCode("ActivityHome", "NoGalleryIntent", 0);
								AndroidUtils.showSnackbar(findViewById(R.id.root), getString(R.string.err_no_gallery));
								return;
							}

							try
							{
								startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.dialog_title_choosegallery)), galleryRequest);
							}
							catch (ActivityNotFoundException ex)
							{
								tracker.logErrorCode("ActivityHome", "GalleryIntentEx", 0);
								AndroidUtils.showSnackbar(findViewById(R.id.root), getString(R.string.err_no_gallery));
							}
						}

						if (which == 1)
						{
							// clear any previous working image before capturing a new one
							deleteWorkingImage();

							// no working file when the storage directory is unavailable
							if (workingImageFile == null)
							{
								AndroidUtils.showSnackbar(findViewById(R.id.root), getString(R.string.err_image_capture));
								return;
							}

							Uri fileURI;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
							{
								fileURI = FileProvider.getUriForFile(ActivityHome.this, "com.brirato.niceeyeslive.provider", workingImageFile);
							}
							else
							{
								fileURI = Uri.fromFile(workingImageFile);
							}

							Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileURI);

							if (!AndroidUtils.isIntentResolvable(cameraIntent, ActivityHome.this))
							{
								tracker.logErrorCode("ActivityHome", "NoCameraIntent", 0);
								AndroidUtils.showSnackbar(findViewById(R.id.root), getString(R.string.err_no_camera));
								return;
							}

							startActivityForResult(cameraIntent, cameraRequest);
						}

						if (which == 2)
						{
							// Listed here to fill the picker; onImageSelected lists the assets
							// again and indexes that second listing.
							String[] sampleImages = AssetUtils.listAssets(sampleImagesFolder, ".jpg", ActivityHome.this);
							// An empty list is logged but the dialog still opens; onImageSelected
							// checks again.
							if (sampleImages == null || sampleImages.length <= 0)
							{
								tracker.logErrorCode("ActivityHome", "NoSampleImagesOnShow", 0);
							}

							sampleImagesDialog = ImagePickerDialog.newInstance(ActivityHome.this,  sampleImages, getString(R.string.dialog_title_samples));

							android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
							// Skips adding when the fragment is already attached, so a quick
							// second tap does not add it twice.
							if (!sampleImagesDialog.isAdded())
							{
								ft.add(sampleImagesDialog, "fragment_sampleimpick");
								ft.commitAllowingStateLoss();
							}
						}

					}
				})
				.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id) {
						// user cancelled...
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void initWorkingFile()
	{
		// On failure workingImageFile keeps its previous value, which is null on the first call.
		File workingDir = StorageUtils.getAppSubDirectory(workingFolder, this);
		if (workingDir == null)
		{
			tracker.logErrorCode("ActivityHome", "GetStorageWorkingDirIsNull", 0);
			return;
		}

		workingImageFile = new File(workingDir, workingImageName);
	}

	/**
	 * Does nothing when there is no file or it does not exist; a failed delete is only logged.
	 */
	private void deleteWorkingImage()
	{
		if (workingImageFile == null || !workingImageFile.exists())
		{
			return;
		}

		if (!workingImageFile.delete())
		{
			tracker.logError("ActivityHome", "DeleteWorkingImFail", workingImageFile.getAbsolutePath());
		}
	}

	private void startLiveModeWithPermission()
	{
		// Below Android 6 permissions are granted at install, so the activity starts at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			boolean needPermissionRequest = false;
			String permTested = cameraPermissions[0];

			// Stops at the first missing permission so the rationale check uses that one, but the
			// whole array is requested anyway.
			for (String perm : cameraPermissions)
			{
				int hasWriteExtLocPerm = checkSelfPermission(perm);
				if (hasWriteExtLocPerm != PackageManager.PERMISSION_GRANTED)
				{
					needPermissionRequest = true;
					permTested = perm;
					break;
				}
			}

			if (needPermissionRequest)
			{
				// The toast only explains; the request follows either way, and the flow resumes in
				// onRequestPermissionsResult.
				if (shouldShowRequestPermissionRationale(permTested))
				{
					AndroidUtils.showToast(getString(R.string.needwritepermission2_camera), 2, this);
				}
				requestPermissions(cameraPermissions, cameraPermissionRequest);
				return;
			}
		}

		startLiveActivity();
	}

	private void startPhotoEditorWithPermission()
	{
		// Same check as for live mode, over the camera and storage permissions, ending in the
		// image source dialog.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			boolean needPermissionRequest = false;
			String permTested = photoPermissions[0];

			for (String perm : photoPermissions)
			{
				int hasWriteExtLocPerm = checkSelfPermission(perm);
				if (hasWriteExtLocPerm != PackageManager.PERMISSION_GRANTED)
				{
					needPermissionRequest = true;
					permTested = perm;
					break;
				}
			}

			if (needPermissionRequest)
			{
				if (shouldShowRequestPermissionRationale(permTested))
				{
					AndroidUtils.showToast(getString(R.string.needwritepermission2), 2, this);
				}
				requestPermissions(photoPermissions, photoPermissionRequest);
				return;
			}
		}

		showImageSourceDialog();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Starts false for a null or empty array, so an interrupted request counts as refused; any
		// single denial also clears it.
		boolean allGranted = grantResults != null && grantResults.length > 0;

		// An empty grantResults, as on an interrupted request, counts as not granted.
		if (grantResults != null)
		{
			for (int i = 0; i < grantResults.length; i++)
			{
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
				{
					allGranted = false;
				}
			}
		}

		if (allGranted)
		{
			// Each request code resumes the action that asked for it; other codes do nothing even
			// when everything was granted.
			switch (requestCode)
			{
				case photoPermissionRequest:
				{
					showImageSourceDialog();
					break;
				}

				case cameraPermissionRequest:
				{
					startLiveActivity();
					break;
				}
			}
		}
		else
		{
			// show error message
			AndroidUtils.showSnackbar(findViewById(R.id.root), getString(R.string.needwritepermission));
		}
	}

	private void startLiveActivity()
	{
		Intent goToLiveEye = new Intent(this, ActivityLive.class);
		startActivity(goToLiveEye);
	}

	@Override
    public final void onImageSelected(int item, int requestCode)
	{
        if (requestCode == sampleImagesRequest) // go picked image -> ask for eye detection
        {
            String[] sampleImages = AssetUtils.listAssets(sampleImagesFolder, ".jpg", this);
			if (sampleImages == null || sampleImages.length <= 0)
			{
				tracker.logErrorCode("ActivityHome", "NoSampleImagesOnSelect", 0);
				return;
			}

            // get requested image, copy to working folder
            String assetFile = sampleImages[item];
            deleteWorkingImage(); // make room for new file
            // Yields -1 when there is no working file, so the copy is skipped and logged as a
            // failure.
            int copyErr = workingImageFile == null ? -1 : AssetUtils.copyAsset(assetFile, workingImageFile.getAbsolutePath(), this);
            if (copyErr != 0)
            {
				tracker.logErrorCode("ActivityHome", "SampleImCopyFail", copyErr);
			}
            else // select it, load sample eye pts, go to photo editor
            {
                // The eye points file is named after the image plus ".pts", so "a.jpg" reads
                // "a.jpg.pts".
                String ptsAssetFile = sampleImages[item] + ".pts";

                // load the sample's eye data from assets
                EyePoints eyePoints = new EyePoints();
                int loadErr = eyePoints.loadPoints(this, ptsAssetFile);
                // A load failure is only logged; the editor still starts with whatever eyePoints
                // holds.
                if (loadErr != 0)
                {
					tracker.logErrorCode("ActivityHome", "SampleImLoadPtsFail", loadErr);
				}

                if (!workingImageFile.exists())
                {
					tracker.logErrorCode("ActivityHome", "SampleImFileMissing", 0);
				}

                Intent goToPhotoEditorAct = new Intent(ActivityHome.this, ActivityPhotoEditor.class);
                goToPhotoEditorAct.putExtra("iin_sample", true);
                goToPhotoEditorAct.putExtra("iin_imfile", workingImageFile.getAbsolutePath());

                goToPhotoEditorAct.putExtra("iin_eyepts", eyePoints);
				startActivity(goToPhotoEditorAct);
            }
        }
		else
		{
			tracker.logErrorCode("ActivityHome", "SampleImBadCallerID", 0);
		}

        // Dismissed in every branch, including the failure returns that come before it... except
        // the early return for an empty asset list, which leaves the dialog open.
        if (sampleImagesDialog != null)
            sampleImagesDialog.dismissAllowingStateLoss();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A picked image goes through the same copy path as a shared one; a cancel is silent and
		// any other code is logged.
		if (requestCode == galleryRequest)
		{
			if (resultCode == RESULT_OK && data != null)
			{
				Uri selectedImage = data.getData();
				importImageFromUri(selectedImage);
			}
			else if (resultCode != RESULT_CANCELED)
			{
				tracker.logErrorCode("ActivityHome", "GalleryIntentBadResultCode", 0);
 			}
		}

		if (requestCode == cameraRequest)
		{
			if (resultCode == RESULT_OK)
			{
				// The working file is retried once, since storage may be available now, before
				// giving up with an error.
				if (workingImageFile == null)
				{
					tracker.logErrorCode("ActivityHome", "CameraIntent_NullImPath", 0);
					initWorkingFile();
				}
				if (workingImageFile == null)
				{
					AndroidUtils.showSnackbar(findViewById(R.id.root), getString(R.string.err_image_capture));
					return;
				}

				String workingImagePath = workingImageFile.getAbsolutePath();
				// The camera returns no data here, so the file's existence is the only test that a
				// photo was saved.
				if (workingImageFile.exists())
				{
					goToLocateEyes();
				}
				else
				{
					tracker.logError("ActivityHome", "CameraIntent_FileNotExist", workingImagePath);
					AndroidUtils.showSnackbar(findViewById(R.id.root), getString(R.string.err_image_capture));
				}
			}
			else if (resultCode != RESULT_CANCELED)
			{
				tracker.logErrorCode("ActivityHome", "CameraIntent_BadResultCode", 0);
				AndroidUtils.showSnackbar(findViewById(R.id.root), getString(R.string.err_image_capture));
			}
		}
	}

	private void goToLocateEyes()
	{
		// A missing file is only logged; the locator is started regardless.
		if (!workingImageFile.exists())
		{
			tracker.logErrorCode("ActivityHome", "GoToLocatorImFileMissing", 0);
		}

		String workingImagePath = workingImageFile.getAbsolutePath();
		Intent goToLocatorIntent = new Intent(this, ActivityLocateEyes.class);
		goToLocatorIntent.putExtra("iin_imfile", workingImagePath);
		startActivity(goToLocatorIntent);
	}


	private void importImageFromUri(Uri uri)
	{
		// no working file when the storage directory is unavailable, so there is nowhere to copy to
		if (workingImageFile == null)
		{
			AndroidUtils.showToast(getString(R.string.faileddownload), 2, this);
			return;
		}

		deleteWorkingImage(); // remove any previous working image

		// No dialog is opened on an activity that is already finishing.
		if (!isFinishing())
		{
			showDownloadProgress();
		}

		// The copy runs asynchronously and reports back through onDownloadResult with the source
		// URI and destination path.
		UriDownloadTask udt = new UriDownloadTask(this, uri, workingImageFile.getAbsolutePath(), this);
		udt.execute();
	}

	@Override
	public final void onDownloadResult(int downloadResult, Uri uri, String destFile)
	{
		// remove waiting notice
		try
		{
			if (downloadProgressDialog != null && downloadProgressDialog.isShowing())
			{
				downloadProgressDialog.dismiss();
			}
		}
		catch (IllegalArgumentException iaEx) // method dismiss can throw IllegalArgEx
		{
			tracker.logErrorCode("ActivityHome", "DismissDownloadDialog_IAEx", 0);
		}
		catch (Exception ex)
		{
			tracker.logErrorCode("ActivityHome", "DismissDownloadDialog_Ex", 0);
		}
		finally
		{
			downloadProgressDialog = null;
		}

		// act on result
		if (downloadResult == 0)
		{
			goToLocateEyes();
		}
		else
		{
			tracker.logErrorCode("ActivityHome", "DownloadImage", downloadResult);
			tracker.logError("ActivityHome", "DownloadImage", uri + "#" + destFile);

			File dest = new File(destFile);
			if (dest.exists())
				dest.delete();

			AndroidUtils.showToast(getString(R.string.faileddownload), 2, this);
		}
	}

	private void showDownloadProgress()
	{
		// A new dialog is built only when none is showing, so overlapping imports share one
		// spinner.
		if (downloadProgressDialog == null || !downloadProgressDialog.isShowing())
		{
			downloadProgressDialog = new ProgressDialog(this);
			downloadProgressDialog.setTitle(getString(R.string.dialog_progress_title_getimage));
			downloadProgressDialog.setMessage(getString(R.string.dialog_progress_msg_getimage));
			downloadProgressDialog.setIndeterminate(true);
			downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			downloadProgressDialog.setCancelable(true);
			downloadProgressDialog.setIndeterminate(true);
			downloadProgressDialog.show();
		}
	}

	@Override
	public final void onDialogCancelled(int requestCode)
	{
		// nothing to do
	}

	@Override
	protected final int getLayoutResource()
	{
		return R.layout.activity_home;
	}

	@Override
	protected final String getScreenName()
	{
		return logTag;
	}
}
