/*
 * Shows a cropped view of each eye, lets the two ImageViewLocateIris canvases supply an iris
 * centre and edge for each, and sends those points on to ActivityLocateLids. onCreate reads the
 * image path and the two eye points from the Intent. onResume starts a LocateIrisTask that, off
 * the main thread, builds a box around each eye from the distance between the eyes and decodes
 * only those regions of the image. The task returns the bitmaps and boxes through onIrisLocated,
 * which fills the canvases and keeps the boxes. ButtonDoneOnClick maps each canvas point back
 * through its box into image coordinates. The static progressDialog is shared by the activity and
 * the task, and onPause cancels a running task.
 */
package com.brirato.niceeyeslive;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.brirato.vyslib.AndroidUtils;
import com.brirato.vyslib.BitmapUtil;
import com.brirato.vyslib.ImageSlot;
import com.brirato.vyslib.PointUtils;
import com.brirato.vyslib.TipDialogFragment;

import java.lang.ref.WeakReference;

public class ActivityLocateIris extends BaseAdActivity {
    private final String tag = "ActivityLocateIris";
    @Override
    protected final String getScreenName() { return "ActivityLocateIris"; }

    /**
     * This is static, so one dialog is shared by every instance of this screen and by every task.
     * dismissProgressDialog dismisses it and always sets it back to null.
     */
    static ProgressDialog progressDialog;

    @Override
    protected final int getLayoutResource() { return R.layout.activity_locate_iris; }

    private String imagePath = null;
    private PointF leftEyePoint = null;
    private PointF rightEyePoint = null;
    private ImageViewLocateIris leftCanvas = null;
    private ImageViewLocateIris rightCanvas = null;
    /**
     * Boxes in image pixels, set only when onIrisLocated accepts a result; until then they are
     * null and ButtonDoneOnClick stops early.
     */
    private Rect eyeRoiLeft;
    private Rect eyeRoiRight;
    /**
     * The decode in flight, or null once its result is handled or onPause has cancelled it;
     * onResume reads it to decide whether to start another.
     */
    private LocateIrisTask locateTask = null;
    private DialogFragment tipsDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        showHelpMenu = true;
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_bottom_irisloc);
        toolbar.inflateMenu(R.menu.menu_activity_locateiris);

        final LinearLayout lnLayout = (LinearLayout)findViewById(R.id.adPlaceHolder);
        loadNativeAd(getString(R.string.google_ads_id_nativeadv_locators), lnLayout);

        leftCanvas = (ImageViewLocateIris)findViewById(R.id.canvas_left);
        rightCanvas = (ImageViewLocateIris)findViewById(R.id.canvas_right);
        // A missing canvas is only logged here; onIrisLocated and ButtonDoneOnClick check again
        // and stop.
        if (leftCanvas == null) tracker.logErrorCode(screenName, "OnCreateCanvasNullL", 0);
        if (rightCanvas == null) tracker.logErrorCode(screenName, "OnCreateCanvasNullR", 0);

        Intent intent = getIntent();
        imagePath = intent.getStringExtra("iin_imfile");
        leftEyePoint = intent.getParcelableExtra("iin_leyept");
        rightEyePoint = intent.getParcelableExtra("iin_reyept");

        // Missing extras are logged, not rejected, so onResume still starts the task with whatever
        // values arrived.
        if (imagePath == null || imagePath.equals("")) tracker.logErrorCode(screenName, "OnCreateIntentNullFile", 0);
        if (leftEyePoint == null) tracker.logErrorCode(screenName, "OnCreateIntentNullEyeL", 0);
        if (rightEyePoint == null) tracker.logErrorCode(screenName, "OnCreateIntentNullEyeR", 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new task starts unless the current one is RUNNING; a null, PENDING or FINISHED task is
        // replaced. Since onPause drops a running task and onIrisLocated clears a finished one,
        // returning to the screen decodes the eye regions again.
        boolean bRunTask = true;
        if (locateTask != null) {
            if (locateTask.getStatus().equals(AsyncTask.Status.RUNNING)) bRunTask = false;
            if (locateTask.getStatus().equals(AsyncTask.Status.PENDING)) bRunTask = true;
        }
        if (bRunTask) {
            Point screenSize = AndroidUtils.getScreenSize(this);
            locateTask = new LocateIrisTask(this, screenSize.x, screenSize.y, imagePath, leftEyePoint, rightEyePoint);
            locateTask.execute();
        }
    }

    @Override
    public void onDestroy() {
        // Each canvas is detached from its bitmap before recycle, so the view no longer refers to
        // a recycled bitmap when it is torn down.
        if (leftCanvas != null) {
            Drawable drawable = leftCanvas.getDrawable();
            if (drawable != null) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                leftCanvas.setImageDrawable(null);
                leftCanvas.setImageBitmap(null);
                if (bitmap != null) bitmap.recycle();
            }
        }
        if (rightCanvas != null) {
            Drawable drawable = rightCanvas.getDrawable();
            if (drawable != null) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                rightCanvas.setImageDrawable(null);
                rightCanvas.setImageBitmap(null);
                if (bitmap != null) bitmap.recycle();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Only a RUNNING task is cancelled, with interruption allowed, and forgotten, so the next
        // onResume starts a fresh one.
        if (locateTask != null) {
            if (locateTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                locateTask.cancel(true);
                locateTask = null;
            }
        }
        if (tipsDialog != null) {
            tipsDialog.dismissAllowingStateLoss();
        }
        // Clears the shared dialog reference too, so the next task's timer builds a new dialog for
        // the current activity.
        dismissProgressDialog();
        super.onPause();
    }

    @Override
    public final void onHelpClicked() {
        // The fragment is kept in tipsDialog so onPause can dismiss it; commitAllowingStateLoss
        // lets this run even after state has been saved, as when onIrisLocated calls it late.
        tipsDialog = TipDialogFragment.newInstance(new int[]{R.drawable.help_iris},
                new String[]{getString(R.string.help_iris)}, new int[]{0});
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(tipsDialog, "fragment_irisloctips");
        ft.commitAllowingStateLoss();
    }

    /**
     * Static, and holds the activity only through a WeakReference, so the task does not keep a
     * closed activity alive; each callback re-reads the reference and skips its work when it is
     * gone.
     */
    static final class LocateIrisTask extends AsyncTask<Void, Void, Void> {
        WeakReference<ActivityLocateIris> activityRef;
        private final String logTag = "ActivityLocateIris";
        private Bitmap leftBitmap;
        private Bitmap rightBitmap;
        Rect leftRoi;
        Rect rightRoi;

        int viewWidth;
        int viewHeight;
        String imagePath;
        PointF leftEye;
        PointF rightEye;

        CountDownTimer timer;

        public LocateIrisTask(ActivityLocateIris context, int screenWidth, int screenHeight, String inputImagePath
                , PointF leftEyePoint, PointF rightEyePoint) {
            // The screen size and eye points are copied into fields because doInBackground cannot
            // read the activity safely from its worker thread.
            activityRef = new WeakReference<ActivityLocateIris>(context);
            viewWidth = screenWidth;
            viewHeight = screenHeight;
            imagePath = inputImagePath;
            leftEye = leftEyePoint;
            rightEye = rightEyePoint;
            // Shows the progress dialog only if decoding takes longer than half a second
            timer = new CountDownTimer(500, 501) {
                @Override
                public void onTick(long millisUntilFinished) {}
                @Override
                public void onFinish() {
                    ActivityLocateIris activity = activityRef.get();
                    if (activity == null || activity.isFinishing()) return;
                    if (progressDialog == null || !progressDialog.isShowing()) {
                        progressDialog = new ProgressDialog(activity);
                        progressDialog.setTitle(activity.getString(R.string.dialog_progress_title_openimage));
                        progressDialog.setMessage(activity.getString(R.string.dialog_progress_msg_openimage));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(true);
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                    }
                }
            };
        }

        @Override
        protected final void onPreExecute() {
            timer.start();
            super.onPreExecute();
        }

        private void reportErrorCode(String errorMsg, int errorCode) {
            reportError(errorMsg, String.valueOf(errorCode));
        }

        private void reportError(String errorMsg, String errorStack) {
            // Once the task is cancelled, errors are not logged at all.
            if (isCancelled()) return;
            ActivityLocateIris activity = activityRef.get();
            if (activity != null) activity.tracker.logError(logTag, errorMsg, errorStack);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isCancelled()) return null;
            final Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;
            if (isCancelled()) return null;

            if (isCancelled()) return null;
            // Caps the decode budget at 2,250,000 pixels: a 1080 by 1920 screen gives 2,073,600
            // and is kept, while 1440 by 2560 gives 3,686,400 and is cut to the cap.
            int pixelConstraint = viewWidth * viewHeight;
            if (pixelConstraint > 2250000) pixelConstraint = 2250000;
            int memConstraint = CacheLimit.getCappedValue();
            boolean bRun = true;

            // Only the image size is read here; a missing or non-positive size leaves bRun false,
            // so no boxes or bitmaps are made and onIrisLocated later rejects the null results.
            Point imSize = BitmapUtil.getImageSize(imagePath);
            if (imSize == null || imSize.x <= 0  || imSize.y <= 0) {
                reportErrorCode("BadImageSize", 0);
                bRun = false;
            }
            if (bRun) {
                int imageWidth = imSize.x;
                int imageHeight = imSize.y;
                // The eye points are passed through scalePoint with the image size, and the
                // distance below is taken on the points it returns.
                PointF eyeLeft = PointUtils.scalePoint(leftEye, imageWidth, imageHeight);
                PointF eyeRight = PointUtils.scalePoint(rightEye, imageWidth, imageHeight);
                float dist = (float)Math.sqrt((eyeLeft.x - eyeRight.x) * (eyeLeft.x - eyeRight.x)
                        + (eyeLeft.y - eyeRight.y) * (eyeLeft.y - eyeRight.y));
                // Eyes closer than 10 are only reported with their raw values; the boxes are still
                // built from that distance.
                if (dist < 10) reportError("BadEyeDist", leftEye.x + "," + rightEye.x + "," + leftEye.y + "," + rightEye.y + "," + imageWidth + "," + imageHeight);
                // Each box is 0.6 of the eye distance wide and two thirds as tall: a distance of
                // 200 gives roiWidth 120, half width 60 and half height (int)39.96 = 39, so a 120
                // by 78 box centred on each eye.
                float roiWidth = dist * 0.6f;
                float aspect = 0.666f;
                int roiHalfWidth = (int)(roiWidth / 2.0f);
                int roiHalfHeight = (int)(roiWidth * aspect / 2.0f);

                leftRoi = new Rect();
                leftRoi.left = (int)eyeLeft.x - roiHalfWidth;
                leftRoi.right = (int)eyeLeft.x + roiHalfWidth;
                leftRoi.top = (int)eyeLeft.y - roiHalfHeight;
                leftRoi.bottom = (int)eyeLeft.y + roiHalfHeight;
                // Boxes are clamped to the image: an eye at x 30 with half width 60 gets left -30,
                // raised to 0, so the box is narrower on that side rather than shifted.
                if (leftRoi.left < 0) leftRoi.left = 0;
                if (leftRoi.top < 0) leftRoi.top = 0;
                if (leftRoi.right > imageWidth - 1) leftRoi.right = imageWidth - 1;
                if (leftRoi.bottom > imageHeight - 1) leftRoi.bottom = imageHeight - 1;

                rightRoi = new Rect();
                rightRoi.left = (int)eyeRight.x - roiHalfWidth;
                rightRoi.right = (int)eyeRight.x + roiHalfWidth;
                rightRoi.top = (int)eyeRight.y - roiHalfHeight;
                rightRoi.bottom = (int)eyeRight.y + roiHalfHeight;
                if (rightRoi.left < 0) rightRoi.left = 0;
                if (rightRoi.top < 0) rightRoi.top = 0;
                if (rightRoi.right > imageWidth - 1) rightRoi.right = imageWidth - 1;
                if (rightRoi.bottom > imageHeight - 1) rightRoi.bottom = imageHeight - 1;
            }

            if (bRun) {
                // Each eye is decoded as its own region under the same pixel and memory limits,
                // right eye first.
                ImageSlot imageSlotRight = BitmapUtil.decodeImageRect(imagePath, rightRoi, pixelConstraint
                        , memConstraint, false, bitmapConfig);
                ImageSlot imageSlotLeft = BitmapUtil.decodeImageRect(imagePath, leftRoi, pixelConstraint
                        , memConstraint, false, bitmapConfig);
                leftBitmap = imageSlotLeft.bitmap;
                rightBitmap = imageSlotRight.bitmap;
                // A slot is reported when its bitmap is null or its resultCode is anything but 1000.
                // The bitmap is still handed on, and onIrisLocated rejects it if it is null.
                if (leftBitmap == null || imageSlotLeft.resultCode != 1000) {
                    reportErrorCode("NullBmpLeft", imageSlotLeft.resultCode);
                }
                if (rightBitmap == null || imageSlotRight.resultCode != 1000) {
                    reportErrorCode("NullBmpRight", imageSlotRight.resultCode);
                }
            }
            return null;
        }

        @Override
        protected final void onPostExecute(final Void params) {
            super.onPostExecute(params);
            // Stopping the timer here means decodes under half a second never show the dialog.
            timer.cancel();
            if (isCancelled()) return;
            ActivityLocateIris activity = activityRef.get();
            if (activity != null) {
                // The dialog is closed before the result is handed over, so a failed result still
                // leaves no spinner on screen.
                activity.dismissProgressDialog();
                activity.onIrisLocated(leftBitmap, rightBitmap, leftRoi, rightRoi);
            }
            else reportErrorCode("activityRefNULL", 0);
        }

        @Override
        protected final void onCancelled(final Void params) {
            // A cancelled task still stops its timer and closes the dialog, but hands no result
            // back.
            timer.cancel();
            ActivityLocateIris activity = activityRef.get();
            if (activity != null) activity.dismissProgressDialog();
        }
    }

    /**
     * Rejects the result if either bitmap, either box or either canvas is null, clearing
     * locateTask each time so the next onResume retries the decode.
     */
    public final void onIrisLocated(Bitmap leftBitmap, Bitmap rightBitmap, Rect eyeRoiLeft, Rect eyeRoiRight) {
        if (leftBitmap == null || rightBitmap == null) {
            tracker.logErrorCode(screenName, "ThreadCompleteBitmapNull", 0);
            locateTask = null;
            return;
        }
        if (eyeRoiLeft == null || eyeRoiRight == null) {
            tracker.logErrorCode(screenName, "ThreadCompleteROINull", 0);
            locateTask = null;
            return;
        }
        if (leftCanvas == null || rightCanvas == null) {
            tracker.logErrorCode(screenName, "ThreadCompleteImageCanvasNull", 0);
            locateTask = null;
            return;
        }

        // The boxes are stored only after all checks pass, which is what lets ButtonDoneOnClick
        // proceed.
        this.eyeRoiLeft = eyeRoiLeft;
        this.eyeRoiRight = eyeRoiRight;
        // A false return from setImage is logged but the boxes are kept.
        boolean bLoad = leftCanvas.setImage(leftBitmap);
        if (!bLoad) tracker.logErrorCode(screenName, "ThreadCompletesetImLeftnull", 0);
        bLoad = rightCanvas.setImage(rightBitmap);
        if (!bLoad) tracker.logErrorCode(screenName, "ThreadCompletsetImRightnull", 0);
        locateTask = null;

        SharedPreferences prefs = getSharedPreferences(NiceEyesLiveApp.getDefaultPrefsName(), Context.MODE_PRIVATE);
        // The preference defaults to true, so the help dialog opens once on the first successful
        // load and the flag is then written false with apply.
        if (prefs.getBoolean("bLocIrisFirstTime", true)) {
            prefs.edit().putBoolean("bLocIrisFirstTime", false).apply();
            onHelpClicked();
        }
    }

    /**
     * Stops at the first missing piece, canvases, then boxes, then the four canvas points, logging
     * which one was missing; for missing boxes it also logs the task status when a task exists.
     */
    public void ButtonDoneOnClick(MenuItem item) {
        if (leftCanvas == null || rightCanvas == null) {
            tracker.logErrorCode(screenName, "DoneClickCanvasNull", 0);
            return;
        }
        if (eyeRoiLeft == null || eyeRoiRight == null) {
            if (locateTask == null) tracker.logErrorCode(screenName, "DoneClickROINull", 0);
            else tracker.logError(screenName, "DoneClickROINull", locateTask.getStatus().toString());
            return;
        }
        PointF leftCenter = leftCanvas.irisCenter;
        PointF leftEdge = leftCanvas.irisEdge;
        PointF rightCenter = rightCanvas.irisCenter;
        PointF rightEdge = rightCanvas.irisEdge;
        if (leftCenter == null || rightCenter == null || leftEdge == null || rightEdge == null) {
            tracker.logErrorCode(screenName, "DoneClickPtsNull", 0);
            return;
        }
        PointF leftEyeCenter = new PointF();
        PointF leftEyeEdge = new PointF();
        PointF rightEyeCenter = new PointF();
        PointF rightEyeEdge = new PointF();
        // The image size is read again because the boxes are in image pixels and mapPointToRect
        // takes the size as well as the box; a bad size is only logged.
        Point imSize = BitmapUtil.getImageSize(imagePath);
        if (imSize == null || imSize.x <= 0  || imSize.y <= 0) tracker.logErrorCode(screenName, "DoneClickGetImSizeFail", 0);
        // Each canvas gives the iris centre and the iris edge, each mapped through its own eye's box.
        leftEyeCenter = PointUtils.mapPointToRect(leftCenter, eyeRoiLeft, imSize);
        leftEyeEdge = PointUtils.mapPointToRect(leftEdge, eyeRoiLeft, imSize);
        rightEyeCenter = PointUtils.mapPointToRect(rightCenter, eyeRoiRight, imSize);
        rightEyeEdge = PointUtils.mapPointToRect(rightEdge, eyeRoiRight, imSize);
        // The lids screen receives the same image path plus the four mapped points under their own
        // extra keys.
        Intent i = new Intent(this, ActivityLocateLids.class);
        i.putExtra("iin_imfile", imagePath);
        i.putExtra("iin_leyepc", leftEyeCenter);
        i.putExtra("iin_reyepc", rightEyeCenter);
        i.putExtra("iin_leyepedge", leftEyeEdge);
        i.putExtra("iin_reyepedge", rightEyeEdge);
        startActivity(i);
    }

    /**
     * dismiss can throw IllegalArgumentException when the dialog's window is no longer attached,
     * so every exception is caught and logged, and the finally block always drops the static
     * reference.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        }
        catch (IllegalArgumentException e) { tracker.logErrorCode(screenName, "DismissProgressDialogIAExc", 0); }
        catch (Exception e) { tracker.logErrorCode(screenName, "DismissProgressDialoEx", 0); }
        finally { progressDialog = null; }
    }
}
