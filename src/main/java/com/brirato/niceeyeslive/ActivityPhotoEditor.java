/*
 * Hub screen of the editor. It shows a card list with a free eye-colour card, two pro cards for
 * eye shadow and background, and promo cards for listed apps that are not installed. It forwards
 * the image path and EyePoints received from the lid locator to whichever editor is chosen. Pro
 * cards consult AdManager: while locked, a click tries to show an interstitial keyed by the card
 * id, and the editor then opens through onProUnlocked; with no ad available it opens at once.
 * refreshProCards keeps the pro card labels in step with the lock state on resume and after
 * unlocking.
 */
package com.brirato.niceeyeslive;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.brirato.vyslib.AndroidUtils;
import com.brirato.vyslib.ads.AdManager;
import com.brirato.vyslib.c.CardItem;
import com.brirato.vyslib.c.InternalAdItem;
import com.brirato.vyslib.c.NativeAdAdapter;

import java.util.ArrayList;
import java.util.List;

public class ActivityPhotoEditor extends BaseAdActivity
		implements NativeAdAdapter.ItemClickListener, AdManager.ImagePickerListener
{
	private final String logTag = "ActivityPhotoEditor";

	/**
	 * These ids identify cards in the click callbacks; promo cards take cardIdAdBase plus their
	 * array index.
	 */
	private final int cardIdEyeColor = 9001;
	private final int cardIdBackground = 9002;
	private final int cardIdEyeShadow = 9003;
	private final int cardIdAdBase = 9100;

	String imageFile = null;
	EyePoints eyePoints = null;
	/**
	 * Read from the intent but not forwarded to any editor.
	 */
	boolean sampleImage;

	private AdManager adManager;
	private List<Object> cards;
	private NativeAdAdapter cardAdapter;

	@Override
	protected final int getLayoutResource() {return R.layout.activity_photoeditor;}

	@Override
	protected final String getScreenName() {return logTag;}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		showHelpMenu = false; showHomeMenu = true;
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		LinearLayout layout = (LinearLayout) findViewById(R.id.adPlaceHolder);
		loadNativeAd(getString(R.string.google_ads_id_nativeadv_editorindex), layout);
		// Interstitial ad
		adManager = new AdManager(this);
		adManager.useTestAds = false;
		adManager.prefsName = NiceEyesLiveApp.getDefaultPrefsName();
		// State is loaded before isProLocked is consulted for the initial labels below.
		adManager.loadState();
		adManager.tracker = tracker;
		String adId = getString(R.string.google_ads_id_interstitial);
		adManager.loadAd(AdManager.AdType.INTERSTITIAL, adId, getApplicationContext());
		// Receive/verify data from activity inputs
		Intent activityIn = getIntent();
		eyePoints = activityIn.getParcelableExtra("iin_eyepts");
		sampleImage = activityIn.getBooleanExtra("iin_sample", false);
		imageFile = activityIn.getStringExtra("iin_imfile");
		if (imageFile == null || imageFile.isEmpty()) tracker.logError(logTag, "IntentInput", "IntentNullImFile");
		if (eyePoints == null) tracker.logError(logTag, "IntentInput", "IntentNullEyePts");
		// Display Main Cards
		cards = new ArrayList<>();
		cards.add(new CardItem(getString(R.string.CardTitle_EyeColor),
				getString(R.string.CardDesc_EyeColor), getString(R.string.card_action_free), R.drawable.card_eyecolor, cardIdEyeColor));
		String proAdAction = getString(R.string.card_action_pro);
		// The same action label is shared by both pro cards; refreshProCards rewrites it whenever
		// the lock state may have changed.
		if (adManager.isProLocked()) proAdAction = getString(R.string.card_action_prolocked);
		cards.add(new CardItem(getString(R.string.CardTitle_EyeShadow),
				getString(R.string.CardDesc_EyeShadow), proAdAction, R.drawable.card_eyeshadow, cardIdEyeShadow));
		cards.add(new CardItem(getString(R.string.CardTitle_Background),
				getString(R.string.CardDesc_Background), proAdAction, R.drawable.card_background, cardIdBackground));
		String adActionName = getString(R.string.card_action_adverts);
		// Display internal ad cards
		for (int i=0; i<appUrlResIds.length; i++)
		{
			if (!AndroidUtils.isPackageInstalled(getString(appUrlResIds[i]), this))
				cards.add(new InternalAdItem(getString(appNameResIds[i]),
						getString(appDescResIds[i]), adActionName,
						appIconResIds[i], cardIdAdBase+i));
		}
		RecyclerView cardRecycler = (RecyclerView) findViewById(R.id.cardList);
		if (cardRecycler != null)
		{
			cardRecycler.setHasFixedSize(true);
			LinearLayoutManager llm = new LinearLayoutManager(this);
			llm.setOrientation(LinearLayoutManager.VERTICAL);
			cardRecycler.setLayoutManager(llm);
			cardRecycler.setItemAnimator(new DefaultItemAnimator());
			// This activity is the adapter's listener, so clicks arrive in onCardClick and
			// onInternalAdClick.
			cardAdapter = new NativeAdAdapter(cards, this);
			cardRecycler.setAdapter(cardAdapter);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// State is re-read on each resume so the lock check and labels reflect the stored state.
		adManager.loadState();
		if (adManager.isProLocked())
		{
			// A fresh interstitial is loaded only while pro features are still locked.
			if (adManager.ad != null) adManager.ad.load();
		}
		if (adManager.ad != null) adManager.ad.resume(this);
		refreshProCards();
	}

	@Override
	public void onPause()
	{
		if (adManager.ad != null) adManager.ad.pause(this);
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		if (adManager.ad != null) adManager.ad.destroy(this);
		super.onDestroy();
	}

	@Override
	public final void onProUnlocked(int inCardId)
	{
		refreshProCards();
		// inCardId is the id that onCardClick passed to showAd, which selects the editor to open.
		switch (inCardId)
		{
			case cardIdBackground:
				openBackground();
				break;
			case cardIdEyeShadow:
				openEyeShadow();
				break;
			default:
				tracker.logError(logTag, "ProUnlockBadCB", inCardId);
				break;
		}
	}

	/**
	 * Refreshes the pro card labels from the current lock state and
	 * notifies the adapter. The cards are matched by their cardId.
	 */
	private void refreshProCards()
	{
		String newAction = adManager.isProLocked() ? getString(R.string.card_action_prolocked) : getString(R.string.card_action_pro);
		// Pro cards are found by cardId rather than position, so promo cards in the list do not
		// affect the match.
		for (int i=0; i<cards.size(); i++)
		{
			Object item = cards.get(i);
			if (item instanceof CardItem)
			{
				CardItem cardItem = (CardItem) item;
				if (cardItem.cardId==cardIdBackground || cardItem.cardId==cardIdEyeShadow)
					cardItem.action = newAction;
			}
		}
		cardAdapter.notifyDataSetChanged();
	}

	@Override
	public final void onInternalAdClick(int pos)
	{
		InternalAdItem item = (InternalAdItem) cards.get(pos);
		// Example: cardId 9102 gives adId 2; ids outside the promo arrays return without action.
		int adId = item.cardId - cardIdAdBase;
		if (adId < 0 || adId >= appNameResIds.length) return;
		tracker.logEvent(logTag, "Card", "Ad" + String.valueOf(adId));
		showDownloadDialog(getString(appNameResIds[adId]),
				getString(appUrlResIds[adId]),
				adBannerResIds[adId]);
	}

	@Override
	public final void onCardClick(int pos)
	{
		CardItem item = (CardItem) cards.get(pos);
		switch (item.cardId)
		{
			case cardIdEyeColor:
				tracker.logEvent(logTag, "Card", "EyeColor");
				Intent intent = new Intent(this, ActivityPhotoEditorEyeColor.class);
				intent.putExtra("iin_imfile", imageFile);
				intent.putExtra("iin_eyepts", eyePoints);
				startActivity(intent);
				break;
			case cardIdBackground:
				tracker.logEvent(logTag, "Card", "Background");
				if (adManager.isProLocked())
				{
					// When an ad is shown, the click ends here and the editor opens later through
					// onProUnlocked.
					if (adManager.showAd(cardIdBackground))
						{tracker.logEvent(logTag, "ProCard", "AdAvailable"); break;}
					else tracker.logEvent(logTag, "ProCard", "NoAd");
				}
				openBackground();
				break;
			case cardIdEyeShadow:
				tracker.logEvent(logTag, "Card", "EyeShadow");
				if (adManager.isProLocked())
				{
					if (adManager.showAd(cardIdEyeShadow))
						{tracker.logEvent(logTag, "ProCard", "AdAvailable"); break;}
					else tracker.logEvent(logTag, "ProCard", "NoAd");
				}
				openEyeShadow();
				break;
			default:
				tracker.logError(logTag, "CardClick", "BadCallback");
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		switch(itemId)
		{
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {super.onBackPressed();}

	@Override
	public final void onHomeClicked()
	{
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(ActivityPhotoEditor.this, ActivityHome.class);
						// CLEAR_TOP returns to an existing home instance and removes the
						// activities above it; this editor also finishes itself.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dialog_msg_gohome).setPositiveButton(R.string.dialog_btn_yes, dialogClickListener);
		builder.setTitle(R.string.dialog_title_gohome);
		builder.setNegativeButton(R.string.dialog_btn_no, dialogClickListener);
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void openEyeShadow()
	{
		Intent intentEyeShadow = new Intent(this, ActivityPhotoEditorEyeShadow.class);
		intentEyeShadow.putExtra("iin_imfile", imageFile);
		intentEyeShadow.putExtra("iin_eyepts", eyePoints);
		startActivity(intentEyeShadow);
	}

	private void openBackground()
	{
		Intent imageIntent = new Intent(this, ActivityPhotoEditorBackground.class);
		imageIntent.putExtra("iin_imfile", imageFile);
		imageIntent.putExtra("iin_eyepts", eyePoints);
		startActivity(imageIntent);
	}
}
