/*
 * An abstract Android activity base that renders an edited photo through a native library and lets
 * the user compare, save and share the result. A background task decodes the photo, scales the eye
 * landmarks to pixels and hands both to native code. It also sends eye textures when asked, then
 * has native code draw into an output bitmap that goes back to the activity through
 * onBitmapsReady. The activity holds both bitmaps, the copy flags and the running task between
 * renders, and a static progress dialog is shared between task and activity. onCreate clears
 * native state, onResume starts a render, onPause cancels a running one, and onDestroy clears
 * native state before recycling the bitmaps.
 */
package com.brirato.niceeyeslive;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.FloatingActionButton;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brirato.vyslib.AndroidUtils;
import com.brirato.vyslib.BitmapUtil;
import com.brirato.vyslib.ImageSlot;
import com.brirato.vyslib.StorageUtils;

import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Subclasses get the render cycle, the hold-to-compare button and the save and share handlers; the
 * layout must supply editor_image, adPlaceHolder, buttonFloating and root.
 */
public abstract class ActivityPhotoEditorBase extends BaseAdActivity {
    /**
     * Static, so it is reachable from the task's timer and from any instance; dismissProgress
     * always resets it to null, even when dismiss throws.
     */
    static ProgressDialog progressDialog;
    /**
     * Takes the photo and 24 floats, six x,y points for each eye; it must run before jniProcess
     * has a photo to work on.
     */
    private static native int jniSetHumanImage(Bitmap inBitmap, float[] pts);
    /**
     * Slot 0 receives the left eye texture and slot 1 the right, as the task calls it.
     */
    private static native int jniSetEyeImage(Bitmap inBitmap, int slot);
    private static native int jniProcess(Bitmap outBitmap, float[] settings);
    /**
     * Called in onCreate and again in onDestroy, so each activity starts and ends with no photo
     * held in native code.
     */
    private static native int jniCleanup();
    /**
     * True while no output bitmap exists, as before the first render has finished.
     */
    protected final boolean isOutputMissing() {return outBitmap == null;}
    static {System.loadLibrary("niceeyes");progressDialog = null;}

    /**
     * Static with a weak activity reference, so a long render does not keep a destroyed activity
     * alive; results travel back only through fields and onBitmapsReady.
     */
    static final class EditorProcessTask extends AsyncTask<Void, Integer, Void> {
        private final String logTag = "ActivityEditorThread";
        /**
         * Fires once after 500 ms; its 501 ms interval is longer than the whole count, so onTick
         * never runs before onFinish.
         */
        private CountDownTimer progressTimer;
        private WeakReference<ActivityPhotoEditorBase> activityRef;
        private String humanPath;
        /**
         * After onCreate these are normally 2,250,000 pixels and the CacheLimit byte cap.
         */
        private int maxPixels, maxByteCount;
        /**
         * True means the matching eye texture must be loaded and sent to native code during this
         * run.
         */
        private boolean copyLeftEye, copyRightEye;
        /**
         * A null humanBitmap makes the run decode the photo from humanPath; a non-null outBitmap
         * is reused when its size matches.
         */
        private Bitmap humanBitmap, outBitmap;
        EyePoints eyePoints;
        EyeParams settings;

        public EditorProcessTask(ActivityPhotoEditorBase activity) {super(); activityRef = new WeakReference<>(activity);}
        /**
         * maxPixels and maxByteCount become the two limit arguments of decodeImageRect.
         */
        public final void configure(String humanPath, Bitmap inBitmap, Bitmap outBitmap,
                                    EyePoints eyePoints, EyeParams settings,
                                    boolean copyLeft, boolean copyRight,
                                    int maxPixels, int maxByteCount) {
            this.humanPath = humanPath; this.maxPixels = maxPixels; this.maxByteCount = maxByteCount;
            copyLeftEye = copyLeft; copyRightEye = copyRight;
            this.humanBitmap = inBitmap; this.outBitmap = outBitmap;
            this.eyePoints = eyePoints; this.settings = settings;
            // Created here, so configure must be called before execute, because onPreExecute
            // starts this timer.
            progressTimer = new CountDownTimer(500, 501) {
                @Override public final void onTick(long millisUntilFinished) {}
                @Override public final void onFinish() {
                    final ActivityPhotoEditorBase activity = activityRef.get();
                    // The dialog appears only when the render is still running after 500 ms,
                    // because onPostExecute and onCancelled cancel the timer first; an existing
                    // visible dialog is not replaced.
                    if (activity != null && !activity.isFinishing() &&
                            (progressDialog == null || !progressDialog.isShowing())) {
                        progressDialog = new ProgressDialog(activity);
                        progressDialog.setTitle(activity.getString(R.string.dialog_progress_title_editimage));
                        progressDialog.setMessage(activity.getString(R.string.dialog_progress_msg_editimage));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        // Back dismisses only the dialog; no cancel listener is set, so the render
                        // carries on.
                        progressDialog.setCancelable(true);
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                    }
                }
            };
        }
        /**
         * Runs on the background thread, with a cancel check between stages so a cancelled task
         * stops before the next native call. It always returns null.
         */
        private Void runProcessing() {
            if (isCancelled()) return null;
            int runWidth = 0; int runHeight = 0;
            // Only a run without a photo decodes one and sends it with the landmarks; otherwise
            // the existing bitmap just sets the run size.
            if (humanBitmap == null) {
                // Decoded as RGB_565, two bytes per pixel, within the pixel and byte limits from
                // configure.
                final ImageSlot result = BitmapUtil.decodeImageRect(this.humanPath, null, maxPixels, maxByteCount, false, Bitmap.Config.RGB_565);
                humanBitmap = result.bitmap;
                // A result code of 1000 is the only load result treated as success. Any other code,
                // or a null bitmap, aborts the render before the native side receives an image.
                if (result.resultCode != 1000 || humanBitmap == null) {
                    logErrorCode("NullHumanBMP", result.resultCode);
                    StringBuilder logMsg = new StringBuilder("Error Loading Human BMP from file: "); logMsg.append("Code:");
                    logMsg.append(result.resultCode); logMsg.append(" ");
                    logMsg.append(this.humanPath); logMsg.append(" maxPixels:");
                    logMsg.append(maxPixels);
                    return null;
                } else {
                    StringBuilder logMsg = new StringBuilder("Loaded Human BMP from file: ");
                    logMsg.append(this.humanPath); logMsg.append(" maxPixels:"); logMsg.append(maxPixels);
                }
                runWidth = humanBitmap.getWidth(); runHeight = humanBitmap.getHeight();
                // The array holds the left eye's six points and then the right eye's, each as x
                // then y. With runWidth 2000, an x of 0.25 becomes 500.
                final EyePoints pts = eyePoints;
                // Eye landmarks scaled from normalized to pixel coordinates
                final float[] ptsArray = new float[] {pts.leftEye.pointOne.x * runWidth, pts.leftEye.pointOne.y * runHeight,
                        pts.leftEye.pointTwo.x * runWidth, pts.leftEye.pointTwo.y * runHeight,
                        pts.leftEye.pointThree.x * runWidth, pts.leftEye.pointThree.y * runHeight,
                        pts.leftEye.pointFour.x * runWidth, pts.leftEye.pointFour.y * runHeight,
                        pts.leftEye.pointFive.x * runWidth, pts.leftEye.pointFive.y * runHeight,
                        pts.leftEye.pointSix.x * runWidth, pts.leftEye.pointSix.y * runHeight,
                        pts.rightEye.pointOne.x * runWidth, pts.rightEye.pointOne.y * runHeight,
                        pts.rightEye.pointTwo.x * runWidth, pts.rightEye.pointTwo.y * runHeight,
                        pts.rightEye.pointThree.x * runWidth, pts.rightEye.pointThree.y * runHeight,
                        pts.rightEye.pointFour.x * runWidth, pts.rightEye.pointFour.y * runHeight,
                        pts.rightEye.pointFive.x * runWidth, pts.rightEye.pointFive.y * runHeight,
                        pts.rightEye.pointSix.x * runWidth, pts.rightEye.pointSix.y * runHeight,
                };
                // The photo and landmarks reach native code before any eye texture or render call.
                jniSetHumanImage(humanBitmap, ptsArray);
            } else {
                runWidth = humanBitmap.getWidth(); runHeight = humanBitmap.getHeight();
            }

            if (isCancelled()) return null;
            // A leftover output bitmap is reused only at exactly the photo's size. A 1500x1000
            // output fits a 1500x1000 photo, but a 1500x999 one is recycled and rebuilt.
            if (this.outBitmap != null && (this.outBitmap.getWidth() != runWidth || this.outBitmap.getHeight() != runHeight)) {
                this.outBitmap.recycle();
                this.outBitmap = null;
            }
            if (this.outBitmap == null) {
                StringBuilder logMsg = new StringBuilder("Creating BMP Out:"); logMsg.append(runWidth); logMsg.append(",");
                logMsg.append(runHeight);
                // Same config as the photo, so native code reads and writes one pixel format.
                this.outBitmap = Bitmap.createBitmap(runWidth, runHeight, Bitmap.Config.RGB_565);
            }
            if (this.outBitmap == null) {
                if (this.humanBitmap == null) logErrorCode("NullBmpOutNull", 0);
                else logError("NullBmpOut", "" + runWidth + "," + runHeight);
                return null;
            }

            if (isCancelled()) return null;
            final EyeDatabase edb = new EyeDatabase();
            // Each eye's variant is picked by the two indices stored in settings.
            final EyeDatabase.EyeVariant leftVar = edb.variants.get(settings.leftEye[0]).get(settings.leftEye[1]);
            final EyeDatabase.EyeVariant rightVar = edb.variants.get(settings.rightEye[0]).get(settings.rightEye[1]);

            // Only variants of kind COPY need a texture, and only when this run was asked to send
            // one.
            if (copyLeftEye && leftVar.kind == EyeDatabase.ResultKind.COPY) {
                try {
                    final ActivityPhotoEditorBase activity = activityRef.get();
                    if (activity != null) {
                        // Load failures are logged, but the native call still goes ahead with
                        // whatever bitmap came back.
                        final ImageSlot eye = edb.loadVariant(activity, settings.leftEye[0], settings.leftEye[1], 300, 300, 0, Bitmap.Config.RGB_565);
                        if (eye.resultCode != 1000) logErrorCode("ErrBmpLEye", eye.resultCode);
                        if (eye.bitmap == null) logErrorCode("ErrBmpLEye:NULL", 0);
                        jniSetEyeImage(eye.bitmap, 0);
                    } else logErrorCode("NullContextLEye", 0);
                } catch (Exception e) {
                    logErrorCode("BMPEyeLOpenEx", 0);
                }
            }

            if (isCancelled()) return null;
            if (copyRightEye && rightVar.kind == EyeDatabase.ResultKind.COPY) {
                try {
                    final ActivityPhotoEditorBase activity = activityRef.get();
                    if (activity != null) {
                        // Same loading as the left eye, but sent to slot 1.
                        final ImageSlot eye = edb.loadVariant(activity, settings.rightEye[0], settings.rightEye[1], 300, 300, 0, Bitmap.Config.RGB_565);
                        if (eye.resultCode != 1000) logErrorCode("ErrBmpREye", eye.resultCode);
                        if (eye.bitmap == null) logErrorCode("ErrBmpREyeNULL", 0);
                        jniSetEyeImage(eye.bitmap, 1);
                    } else logErrorCode("NullContextREye", 0);
                } catch (Exception e) {
                    logErrorCode("BMPEyeROpenEx", 0);
                }
            }

            if (isCancelled()) return null;
            // The current settings are flattened into the float layout that jniProcess reads.
            final float[] editorParams = settings.toFloatArray();
            // Native code draws the edited picture into outBitmap; a nonzero return is an error
            // code.
            final int result = jniProcess(outBitmap, editorParams);
            // Errors from a run that was cancelled part way are not reported.
            if (result != 0 && !isCancelled()) {
                if (result != 0) {
                    final ActivityPhotoEditorBase activity = activityRef.get();
                    if (activity != null) activity.tracker.logErrorValue(logTag, "jniProcess", result);
                }
            }
            return null;
        }
        @Override protected final Void doInBackground(Void[] params) {return runProcessing();}
        /**
         * Runs on the UI thread before the background work, so the 500 ms delay counts from
         * execute.
         */
        @Override protected final void onPreExecute() {super.onPreExecute(); progressTimer.start();}
        /**
         * On the UI thread, it stops the timer, closes any dialog and hands both bitmaps to the
         * activity, which owns them from then on.
         */
        @Override protected final void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressTimer.cancel();
            if (!isCancelled()) {
                final ActivityPhotoEditorBase activity = activityRef.get();
                if (activity != null) {
                    activity.dismissProgress();
                    if (this.humanBitmap == null) logErrorCode("PostExecNullBMPH", 0);
                    if (this.outBitmap == null) logErrorCode("PostExecNullBMPOut", 0);
                    activity.onBitmapsReady(this.humanBitmap, this.outBitmap);
                }
            }
        }
        private void logErrorCode(String name, int errorCode) {logError(name, String.valueOf(errorCode));}
        /**
         * Nothing is logged once the task is cancelled or the activity is gone.
         */
        private void logError(String name, String data) {
            if (isCancelled()) return;
            final ActivityPhotoEditorBase activity = activityRef.get();
            if (activity != null) activity.tracker.logError(logTag, name, data);
        }

        /**
         * A cancelled task hands nothing back; the activity keeps the bitmap references it had
         * before this run.
         */
        @Override protected final void onCancelled(Void result) {
            progressTimer.cancel();
            final ActivityPhotoEditorBase activity = activityRef.get();
            if (activity != null) {
                activity.dismissProgress();
            }
        }
    }

    protected EyeParams settings;
    private EyePoints eyePoints;
    private String imagePath;
    private ImageView editorImage;
    PhotoViewAttacher imageZoom;
    /**
     * Both copy flags start true, so the first render sends both eye textures; needsStart makes
     * onResume start a render.
     */
    protected boolean needsStart = false, copyLeftEye = true, copyRightEye = true;
    /**
     * Set only by onBitmapsReady; both stay null until the first render finishes.
     */
    private Bitmap humanBitmap = null, outBitmap = null;
    /**
     * Defaults of 1,048,576 pixels at 4 bytes each, which is 4,194,304 bytes. If CacheLimit throws
     * in onCreate, maxPixels is already 2,250,000 while maxByteCount keeps 4,194,304.
     */
    private int maxPixels = 1048576, maxByteCount = maxPixels * 4;
    /**
     * Null while no render is pending or running.
     */
    private EditorProcessTask renderTask = null;

    @SuppressWarnings("MagicNumber")
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        editorImage = findViewById(R.id.editor_image);
        imageZoom = new PhotoViewAttacher(editorImage);
        imageZoom.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final LinearLayout adNetworkLayout = findViewById(R.id.adPlaceHolder);
        final String adId = getString(R.string.google_ads_id_nativeadv_editors);
        loadNativeAd(adId, adNetworkLayout);

        final Intent iin = getIntent();
        eyePoints = iin.getParcelableExtra("iin_eyepts");
        imagePath = iin.getStringExtra("iin_imfile");
        // Missing extras are only logged; the render later reads from this path and these points
        // as they are.
        if (imagePath == null) tracker.logEvent(screenName, "OnCreateFileNull", 0);
        if (eyePoints == null) tracker.logEvent(screenName, "OnCreatePtsNull", 0);
        try {
            // 1.5 × 1,500,000 gives a decode limit of 2,250,000 pixels.
            maxPixels = (int) (1.5f * (1500f * 1000f));
            maxByteCount = CacheLimit.getCappedValue();
        }
        catch (Exception e) {tracker.logEvent(screenName, "BMPLimitException", 0);}

        settings = new EyeParams();
        final SharedPreferences prefs = getSharedPreferences(NiceEyesLiveApp.getPrefsName(this), MODE_PRIVATE);
        if (null == settings) settings = new EyeParams();
        // Saved edit settings are restored before the first render uses them.
        settings.load(prefs, false);
        final FloatingActionButton toggleView = findViewById( R.id.buttonFloating );
        // Holding the button shows the original photo and releasing it shows the output again.
        // Returning true consumes every touch event on the button.
        toggleView.setOnTouchListener(new View.OnTouchListener() {
            @Override public final boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        if (humanBitmap != null) {
                            if (editorImage != null) editorImage.setImageBitmap(humanBitmap);
                        } else tracker.logEvent(screenName, "ToggleImageNullBMPH", 0);
                        if (imageZoom != null) {
                            // The matrix is copied before update() resets it to the new image's
                            // base, then restored so the view keeps its pan and zoom across the
                            // swap.
                            final Matrix currentTransform = new Matrix();
                            currentTransform.set(imageZoom.getDisplayMatrix());
                            imageZoom.update();
                            restoreZoom(currentTransform);
                        }
                    } break;
                    case MotionEvent.ACTION_UP: {
                        if (outBitmap != null) {
                            if (editorImage != null) editorImage.setImageBitmap(outBitmap);
                        } else tracker.logEvent(screenName, "ToggleImageNullBMPO", 0);
                        if (imageZoom != null) {
                            final Matrix currentTransform = new Matrix();
                            currentTransform.set(imageZoom.getDisplayMatrix());
                            imageZoom.update();
                            restoreZoom(currentTransform);
                        }
                    } break;
                }
                return true;
            }
        });
        renderTask = null;
        needsStart = true;
        // Clears any native photo left over, so the first render, which has no humanBitmap yet,
        // sends a fresh one.
        jniCleanup();
    }
    @Override public void onResume() {
        super.onResume();
        // Each resume with needsStart set asks for a render; startRender itself skips the request
        // while one is running.
        if (needsStart) startRender();
    }
    @Override public void onPause() {
        super.onPause();
        // The dialog is closed first, so no dialog is left showing when the task is cancelled.
        dismissProgress();
        // A render still running at pause is cancelled, and the reference is dropped either way,
        // so the next resume builds a new task. The cancelled task may not have sent its eye
        // textures yet, so its copy flags go back to the activity for that next render.
        if (renderTask != null && renderTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            renderTask.cancel(true);
            copyLeftEye |= renderTask.copyLeftEye; copyRightEye |= renderTask.copyRightEye;
        }
        renderTask = null;
    }
    @Override public void onStop() {
        final SharedPreferences prefs = getSharedPreferences(NiceEyesLiveApp.getPrefsName(this), MODE_PRIVATE);
        final SharedPreferences.Editor prefEdit = prefs.edit();
        // Settings are written back on every stop; apply() commits them in the background.
        if (settings != null) settings.save(prefEdit, false);
        prefEdit.apply();
        super.onStop();
    }
    @Override public void onStart() {
        super.onStart();
    }
    /**
     * After update() the display matrix is the new image's base matrix alone, so the pan and zoom
     * read before the update are that display matrix over the inverted base.
     */
    private void restoreZoom(Matrix displayMatrix) {
        // With D the matrix read before update and B the new base, preConcat makes D × B⁻¹. The
        // attacher applies that after B, so the picture lands where D put it.
        final Matrix baseInverse = new Matrix();
        imageZoom.getDisplayMatrix().invert(baseInverse);
        displayMatrix.preConcat(baseInverse);
        imageZoom.setDisplayMatrix(displayMatrix);
    }

    @Override public void onDestroy() {
        // Both bitmaps belong to the activity once onBitmapsReady has run, but a cancelled
        // re-render may still be writing into outBitmap. The native state is cleared first: that
        // waits for a native render under way, and a re-render that has not reached native code
        // yet finds no photo there and writes nothing, so the bitmaps can then be recycled.
        jniCleanup();
        if (outBitmap != null) {outBitmap.recycle(); outBitmap = null;}
        if (humanBitmap != null) {humanBitmap.recycle(); humanBitmap = null;}
        // Detaches the zoom helper from the image view once the bitmaps are gone.
        imageZoom.cleanup();
        renderTask = null;
        super.onDestroy();
    }

    @SuppressWarnings("UnusedParameters")
    public void ButtonSaveOnClick( View view ) {
        tracker.logEvent(screenName, "SaveOrShare", "Save");
        tracker.logEvent(screenName, "Save_EyeColor", settings.leftEye[0] + ":" + settings.leftEye[1] + ";" + settings.rightEye[0] + ":" + settings.rightEye[1]);
        final File toSave = getSaveFile();
        if (null != toSave) {
            final DialogInterface.OnClickListener saveDialogClickListener = new DialogInterface.OnClickListener() {
                @SuppressWarnings("PointlessBooleanExpression")
                @Override public final void onClick(DialogInterface dialog, int which) {
                    final boolean saved;
                    // The negative button counts as not saved, so no snackbar appears.
                    if (which == DialogInterface.BUTTON_POSITIVE) saved = saveJpegTo(toSave);
                    else saved = false;
                    if (true == saved) AndroidUtils.showSnackbar(findViewById( R.id.root) , getString(R.string.msg_photosaved));
                }
            };
            final String msg = getString(R.string.dialog_save_msg) + toSave.getAbsolutePath();
            final AlertDialog.Builder saveDialogBuilder = new AlertDialog.Builder(this);
            saveDialogBuilder.setTitle(R.string.dialog_save_title);
            saveDialogBuilder.setMessage(msg);
            saveDialogBuilder.setPositiveButton(R.string.dialog_btn_save , saveDialogClickListener);
            saveDialogBuilder.setNegativeButton(R.string.dialog_btn_savecancel, saveDialogClickListener);
            saveDialogBuilder.create().show();
        }
    }
    @SuppressWarnings("UnusedParameters")
    public void ButtonShareOnClick(View v) {
        tracker.logEvent(screenName, "SaveOrShare", "Share");
        tracker.logEvent(screenName, "Share_EyeColor", settings.leftEye[0] + ":" + settings.leftEye[1] + ";" + settings.rightEye[0] + ":" + settings.rightEye[1]);
        final File toSave = getSaveFile();
        if (null != toSave) {
            boolean saved;
            saved = saveJpegTo(toSave);
            if (saved) {
                final Uri toUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Android 7 and above: content URI from the FileProvider
                    toUri = android.support.v4.content.FileProvider.getUriForFile(this, "com.brirato.niceeyeslive.provider", toSave);
                } else {
                    // Older versions: plain file URI
                    toUri = Uri.fromFile(toSave);
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_STREAM, toUri);
                // When no app can take an image/jpeg send, a snackbar replaces the chooser.
                if (!AndroidUtils.isIntentResolvable(shareIntent, this)) {
                    AndroidUtils.showSnackbar(findViewById( R.id.root) , getString(R.string.error_share_nointent));
                } else {
                    try {
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.dialog_shareintent_title)));
                    } catch (ActivityNotFoundException e) {
                        tracker.logEvent(screenName, "ShareImagEx", 0);
                        AndroidUtils.showToast(getString(R.string.error_shareexception), 1, this);
                    }
                }
            }
        }
    }
    /**
     * Picks a picture file named after the app; on failure it logs, shows a toast and returns
     * null, so callers only check for null.
     */
    private File getSaveFile() {
        final String saveFileName = getString(R.string.app_name);
        final File saveFile = StorageUtils.getPictureFile(this, saveFileName);
        if (saveFile == null) {
            tracker.logEvent(screenName, "GetSaveFileNameNullFile", 0);
            AndroidUtils.showToast(getString(R.string.error_savefailed_sd), 1, this);
            return null;
        } else return saveFile;
    }
    /**
     * Returns true only after the output bitmap is fully written and the media scanner is told. A
     * null bitmap fails with only a log entry and no toast, while an exception also shows a toast
     * with the path.
     */
    private boolean saveJpegTo(File saveFile) {
        boolean writeFailed = true;
        if (null == saveFile) {
            tracker.logEvent(screenName, "WriteBMPSaveFileNull", 0);
            // A null argument gets one retry through getSaveFile before giving up.
            saveFile = getSaveFile();
            if (null == saveFile) {
                tracker.logEvent(screenName, "WriteBMPSaveFileStillNull", 0);
                return false;
            }
        } try {
            Bitmap toWrite = outBitmap;
            @SuppressWarnings("IfMayBeConditional") final FileOutputStream outStream;
            if (toWrite != null) {
                outStream = new FileOutputStream(saveFile);
                // The current output bitmap is written as JPEG at quality 90. The stream is closed
                // on every path, and a failed compress is a failed save.
                try {
                    if (!toWrite.compress(Bitmap.CompressFormat.JPEG, 90, outStream)) throw new IOException("JPEG compress failed");
                } finally {outStream.close();}
                // Reached only after a successful compress and close, so writeFailed is false only
                // for a complete file.
                writeFailed = false;
            } else tracker.logEvent(screenName, "WriteBMPBMPNull", 0);
        } catch (Exception ex) {
            tracker.logEvent(screenName, "WriteBMPEx", 0);
            AndroidUtils.showToast(getString(R.string.error_savefailed_ex) + saveFile.toString(), 1, this);
        }
        if (writeFailed) return false;
        Uri contentUri = Uri.fromFile(saveFile);
        // The scan broadcast lets gallery apps list the new file.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));
        return true;
    }
    /**
     * A new task is built unless the current one is RUNNING, so a PENDING or FINISHED task is
     * replaced. The activity's current bitmaps and flags go to the new task.
     */
    protected final void startRender() {
        boolean needsRun = true;
        if (renderTask != null) {
            needsRun = !renderTask.getStatus().equals(AsyncTask.Status.RUNNING);
            renderTask.getStatus().equals(AsyncTask.Status.PENDING);
        }
        if (needsRun) {
            renderTask = new EditorProcessTask(this);
            renderTask.configure(this.imagePath, this.humanBitmap, this.outBitmap,
                    this.eyePoints, this.settings,
                    this.copyLeftEye, this.copyRightEye,
                    this.maxPixels, this.maxByteCount);
            // The eye copy flags are cleared after configuration, so the eye textures are sent to
            // native code once and later renders reuse them; onPause sets them again if it cancels
            // this task.
            this.copyLeftEye = false; this.copyRightEye = false;
            renderTask.execute();
        }
    }
    /**
     * Called on the UI thread when the task finishes. The activity takes ownership of both
     * bitmaps, even null ones, which are only logged, then shows the output.
     */
    public final void onBitmapsReady(Bitmap humanBMP, Bitmap outBMP) {
        humanBitmap = humanBMP;
        outBitmap = outBMP;
        if (humanBitmap == null || outBitmap == null) {
            String error = "";
            if (humanBitmap == null) error = error + ".human";
            if (outBitmap == null) error = error + ".out";
            tracker.logEvent(screenName, "ThreadCompleteNullRetFromThread" + error, 0);
        }

        // The first image has no zoom to keep: update() alone fits it (FIT_CENTER).
        final boolean keepZoom = editorImage != null && editorImage.getDrawable() != null;
        if (editorImage != null) {
            editorImage.setImageBitmap(outBitmap);
        }
        if (imageZoom != null) {
            final Matrix currentTransform = new Matrix();
            currentTransform.set(imageZoom.getDisplayMatrix());
            imageZoom.update();
            if (keepZoom) restoreZoom(currentTransform);
        }
        // Clearing the reference lets the next startRender build a task without checking its
        // status.
        renderTask = null;
    }
    /**
     * dismiss can throw when the dialog's window is gone, so both exception kinds are only logged.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null) if (progressDialog.isShowing()) progressDialog.dismiss();
        } catch (IllegalArgumentException iae) {
            tracker.logEvent(screenName, "DismissProgressDialogIAEx", 0);
        } catch (Exception e) {
            tracker.logEvent(screenName, "DismissProgressDialogEx", 0);
        } finally {progressDialog = null;}
    }
}
