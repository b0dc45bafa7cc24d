/*
 * Plays a video file whose path arrives in the launching intent, and lets the user copy it to a
 * storage file either to keep it or to hand it to a share chooser. onCreate wires up a VideoView
 * and shows a spinner dialog, which the prepared and error listeners dismiss. The playback
 * position and a flag recording whether a save or share was requested both survive recreation
 * through the instance-state bundle. Save and share first pass through checkWritePermission; when
 * a request is needed, onRequestPermissionsResult resumes the same action by its request code.
 * Each action copies the file on a worker thread behind a second spinner, and back or up asks for
 * confirmation until the flag is set.
 */
package com.brirato.niceeyeslive;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.brirato.vyslib.AndroidUtils;
import com.brirato.vyslib.AssetUtils;
import com.brirato.vyslib.StorageUtils;

import java.io.File;

public class ActivityVideoPlayBack extends BaseAdActivity
{
    private final String    logTag = "ActivityVideoPlayer";
    /**
     * Both dialogs are static, so every instance of this activity shares them; the dismiss helpers
     * null them afterwards so a later onCreate or showSaveProgress builds a fresh dialog.
     */
    private static ProgressDialog loadingDialog, saveDialog;
    /**
     * Playback offset in milliseconds, filled by onRestoreInstanceState and read by the prepared
     * listener: 0 means start playing, and any other value means seek there and stay paused.
     */
    int                     position = 0;
    /**
     * Destination of the latest save or share copy; the worker thread reads this field after the
     * calling method assigns it.
     */
    public File savedFile;
    VideoView               videoView;
    /**
     * Taken from the intent extra and possibly null; saveVideo and shareVideo refuse to copy when
     * it is null or empty.
     */
    private String          videoPath;

    // Keep track of whether or not the video has been saved.
    private boolean  videoSaved = false;
    /**
     * Bundle key for videoSaved only; the position is stored under the literal "Position" key
     * instead.
     */
    private final String savedStateKey = "VideoSaved";

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult to decide which
     * action resumes, so the two codes must differ.
     */
    private final int savePermissionRequestCode = 101;
    private final int sharePermissionRequestCode = 102;

    /**
     * Kept so that onStop can dismiss a confirmation dialog that is still open.
     */
    private AlertDialog exitDialog = null;

    @Override
    protected final int getLayoutResource() { return R.layout.activity_videoplayback; }
    @Override
    protected final String getScreenName() { return logTag; }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Load a native ad into the placeholder.
        LinearLayout layout = (LinearLayout) findViewById(R.id.adPlaceHolder);
        loadNativeAd(getString(R.string.google_ads_id_nativeadv_videoplayer), layout);


        // Restore saved state.
        if(savedInstanceState != null)
            videoSaved = savedInstanceState.getBoolean(savedStateKey);
        else
            videoSaved = false;

        videoPath = getIntent().getStringExtra("iin_vidfile");
        videoView = (VideoView) findViewById(R.id.video_view);
        // Without the view, onCreate stops here, so no listeners are attached and no loading
        // spinner is shown.
        if(videoView == null)
        {
            tracker.logEvent(screenName, "NullVideoView", 0);
            return;
        }

        // A new spinner is built only when none is showing, so a recreation while the shared
        // static one is still visible does not stack a second dialog.
        if(loadingDialog == null || !loadingDialog.isShowing())
        {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setTitle(getString(R.string.dialog_loadvideo_title));
            loadingDialog.setMessage(getString(R.string.dialog_loadvideo_msg));
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.setCancelable(true);
            loadingDialog.setIndeterminate(true);
            loadingDialog.show();
        }

        // If controller setup or setVideoPath throws, the spinner is dismissed here so it does not
        // stay up after a failed setup.
        try
        {
            MediaController vidControl = new MediaController(this);
            videoView.setMediaController(vidControl);

            videoView.setVideoPath(videoPath);
        }
        catch(Exception exception)
        {
            tracker.logEvent(screenName, "VideoPlayEx", 0);
            dismissLoadingDialog();
        }

        // OnError listener.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                dismissLoadingDialog();
                tracker.logEvent(screenName, "VideoPlayError", 0);
                // Returning false leaves the error unhandled by this listener, so VideoView's own
                // error handling still runs.
                return false;
            }
        });

        // OnPrepared listener.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mediaPlayer)
            {
                dismissLoadingDialog();
                // Make sure the view still exists.
                if (videoView != null)
                {
                    // Seek to the stored position; start only from the beginning.
                    videoView.seekTo(position);

                    // On first launch position is 0, so playback starts; after a rotation at 12000
                    // ms the view seeks to 12000 and stays paused until the user presses play.
                    if (position == 0) {
                        videoView.start();
                    } else
                        videoView.pause();
                }
            }
        });

    }

    @Override
    public void onPause() {
        // Both spinners are closed when the activity pauses; because the helpers null the fields,
        // a later dismiss call from a worker thread does nothing.
        dismissLoadingDialog();
        dismissSaveProgress();
        super.onPause();
    }


    @Override
    public void onStop()
    {
        // Closes the exit confirmation so its window is not left attached to a stopped activity.
        if(exitDialog != null)
            exitDialog.dismiss();

        super.onStop();
    }



    /**
    * onSaveInstanceState
    * Activity is going to be killed but will be restarted. Save the current state.
    * */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Save the saved state.
        savedInstanceState.putBoolean(savedStateKey, videoSaved);

        // Save the current video position.
        if(videoView != null)
        {
            // The position is read before pausing, and onRestoreInstanceState reads it back under
            // the same key; the videoSaved flag is read back in onCreate instead.
            savedInstanceState.putInt("Position", videoView.getCurrentPosition());
            // Pause the video so it doesn't play in the background.
            videoView.pause();
        }

    }

    /**
    * onRestoreInstanceState
    * Activity has been killed and we have to restore to the saved state.
    * */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore the old video position.
        position = savedInstanceState.getInt("Position");
        if(videoView != null)
            videoView.seekTo(position);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_videoplayback, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch(id)
        {
            case android.R.id.home:
                // Up navigation mirrors onBackPressed: it leaves at once after a save or share was
                // chosen, otherwise it asks for confirmation.
                if(videoSaved)
                    finish();
                else
                    showExitDialog();
                return true;
            case R.id.action_savevideo:
                // The flag is set as soon as the action is chosen, whether or not permission is
                // granted or the copy later succeeds.
                videoSaved = true;

                // In Android 6.0 or later, permissions are handled during runtime.
                // For our case, we'll have to get WRITE_EXTERNAL_STORAGE permission before writing to the external storage.
                if(checkWritePermission(savePermissionRequestCode))
                    saveVideo();
                return true;
            case R.id.action_sharevideo:
                videoSaved = true;

                // In Android 6.0 or later, permissions are handled during runtime.
                // For our case, we'll have to get WRITE_EXTERNAL_STORAGE permission before writing to the external storage.
                if(checkWritePermission(sharePermissionRequestCode))
                    shareVideo();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showExitDialog()
    {
        // The dialog can't be cancelled by touching outside it; only the positive button finishes,
        // while the negative button has no listener and just closes the dialog, leaving playback
        // in place.
        exitDialog = new AlertDialog.Builder(ActivityVideoPlayBack.this)
                .setTitle(R.string.dialogexit_title)
                .setMessage(R.string.dialogexit_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.dialogexit_pos, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                })
                .setNegativeButton(R.string.dialogexit_neg, null)
                .show();
    }

    @Override
    public void onBackPressed()
    {
        if(videoSaved)
            super.onBackPressed();
        else
            showExitDialog();

    }

    private void saveVideo()
    {
        // A null destination from StorageUtils aborts before any spinner is shown, with a toast
        // and a logged event.
        savedFile = StorageUtils.getVideoFile(this, getString(R.string.app_name));
        if(savedFile == null)
        {
            tracker.logEvent(screenName, "VidSaveFileNull", 0);
            AndroidUtils.showToast(getString(R.string.videosaveerr), 1, this);
            return;
        }

        // Save the video to external storage.
        if(videoPath == null || videoPath.isEmpty())
        {
            AndroidUtils.showToast(getString(R.string.videosaveerr), 1, this);
            tracker.logEvent(screenName, "VidSaveDstFileNull", 0);
            return;
        }

        showSaveProgress();

        // The copy runs off the UI thread; the thread reads the videoPath and savedFile fields
        // that were set just before it starts.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try
                {
                    // Actual copying takes place ehre.
                    final int result = AssetUtils.copyFile(videoPath, savedFile.getAbsolutePath());
                    // copyFile signals success with 0; any other value is passed as the value of
                    // the logged failure event.
                    if(result == 0)
                    {
                        Uri contentUri = Uri.fromFile(savedFile);
                        // The scanner broadcast asks the system media scanner to index the new
                        // file so that media apps can list it.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                        sendBroadcast(mediaScanIntent);

                        AndroidUtils.showToast(getString(R.string.videosavedto) + " " + savedFile.getAbsolutePath(), 3, ActivityVideoPlayBack.this);
                    }
                    else
                    {
                        AndroidUtils.showToast(getString(R.string.videosaveerr), 1, ActivityVideoPlayBack.this);
                        tracker.logEvent(screenName, "VideoSaveFail", result);
                    }

                    // The spinner is closed on both success and failure, and the catch block
                    // closes it when copyFile throws.
                    dismissSaveProgress();
                }
                catch(Exception ex)
                {
                    AndroidUtils.showToast(getString(R.string.videosaveerr), 1, ActivityVideoPlayBack.this);
                    dismissSaveProgress();
                }
            }
        };

        thread.start(); // Start copying file.
    }


// Share video with the chooser.
private void shareVideo()
{
    // Repeats saveVideo's destination and source checks and its threaded copy; only the handling
    // after a successful copy differs.
    savedFile = StorageUtils.getVideoFile(this, getString(R.string.app_name));
    if(savedFile == null)
    {
        tracker.logEvent(screenName, "OnShareVidSaveFileNull", 0);
        AndroidUtils.showToast(getString(R.string.videoshareerr), 1, this);
        return;
    }

    // Make sure that the source path is set.
    if(videoPath == null || videoPath.isEmpty())
    {
        tracker.logEvent(screenName, "OnShareVidSaveDstFileNull", 0);
        AndroidUtils.showToast(getString(R.string.videoshareerr), 1, this);
        return;
    }

    // Able to write the file. Now lets start thread to copy the video.
    showSaveProgress();

    Thread thread = new Thread() {
        @Override
        public void run() {
            try
            {
                // Actual copying takes place here.
                final int result = AssetUtils.copyFile(videoPath, savedFile.getAbsolutePath());
                if(result == 0)
                {
                    // Scan the new file destination.
                    MediaScannerConnection.scanFile(getApplicationContext(),
                            new String[] {savedFile.getAbsolutePath()}, null,
                            new MediaScannerConnection.OnScanCompletedListener()
                            {
                                @Override
                                public void onScanCompleted(String path, Uri uri)
                                {
                                    final Intent sendIntent = new Intent(Intent.ACTION_SEND);

                                    // The MIME type is fixed to video/mp4 whatever the source file
                                    // holds.
                                    sendIntent.setType("video/mp4");
                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT,  getString(R.string.videoshare_subject));
                                    sendIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.videoshare_title));
                                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                                    // When no installed app accepts the send intent, a snackbar on
                                    // the root view replaces the chooser.
                                    boolean bResolveIntent = AndroidUtils.isIntentResolvable(sendIntent, ActivityVideoPlayBack.this);
                                    if(!bResolveIntent) {
                                        AndroidUtils.showSnackbar(findViewById(R.id.root), getString(R.string.error_videoshare_nointent));
                                        return;
                                    }

                                    // Lets call teh sharing intent.
                                    startActivity(Intent.createChooser(sendIntent, getString(R.string.dialog_videoshare_title)));
                                }
                            });

                    // This runs as soon as scanFile returns, so the spinner is gone before the
                    // scan callback opens the chooser.
                    dismissSaveProgress();
                }
                else
                {
                    tracker.logEvent(screenName, "VideoShareFail", result);
                    AndroidUtils.showToast(getString(R.string.videoshareerr), 1, ActivityVideoPlayBack.this);
                    dismissSaveProgress();
                }
            }
            catch(Exception ex)
            {
                AndroidUtils.showToast(getString(R.string.videoshareerr), 1, ActivityVideoPlayBack.this);
                dismissSaveProgress();
            }
        }
    };

    thread.start(); // Start copying file.
}

    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkWritePermission(int permRequestId)
    {
        // Stays true below Android 6.0, where the storage permission is granted at install and no
        // request is made.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Only ask for permission if its Android 6.0 or later.
            int check = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Check if we have write permission
            if (check != PackageManager.PERMISSION_GRANTED)  {
                // The rationale toast is shown alongside the permission request, not instead of
                // it.
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The request was denied earlier. Show a message explaining why it is needed.
                    AndroidUtils.showToast(getString(R.string.needwritepermission2_video), 2, this);
                }
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permRequestId);
                // False tells the caller not to act now; the action resumes, if the user grants
                // it, in onRequestPermissionsResult with this request code.
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Results for any other request code are ignored here.
        if(requestCode != savePermissionRequestCode && requestCode != sharePermissionRequestCode)
            return;

        boolean bFatalError = false;
        // An empty or null result counts as a denial; the short-circuit in the next test keeps
        // grantResults[0] from being read in that case.
        if (grantResults == null || grantResults.length <= 0) {
            tracker.logEvent(screenName, "GrantPermissionResultNull", 0);
            bFatalError = true;
        }

        // If permission has been denied, or no result came back, tell the user.
        if (bFatalError || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            AndroidUtils.showSnackbar(findViewById(R.id.root), this.getString(R.string.needwritepermission_video));
        } else if(savePermissionRequestCode == requestCode)
            saveVideo();
        else if(sharePermissionRequestCode == requestCode)
            shareVideo();
    }


    /**
     * dismissLoadingDialog
     * Dismiss loading video dialog progress.
     */
    final void dismissLoadingDialog() {
        // A dismiss that throws is logged by exception type and swallowed, so callers such as
        // onPause never fail here.
        try{
            if(loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();
        }
        catch (IllegalArgumentException ex) {
            tracker.logEvent(screenName, "DismissProgressDialogIAEx", 0);
        }
        catch (Exception ex) {
            tracker.logEvent(screenName, "DismissProgressDialogEx", 0);
        }
        finally{
            // Clearing the shared field on every path makes the next onCreate build a new dialog
            // instead of reusing one tied to an earlier activity.
            loadingDialog = null; // Empty any leakage at any cost.
        }
    }


    private void showSaveProgress()
    {
        // Mirrors the loading spinner: a new save dialog is created only when none is currently
        // showing.
        if(saveDialog == null || !saveDialog.isShowing())
        {
            saveDialog = new ProgressDialog(this);
            saveDialog.setTitle(getString(R.string.dialog_savevideo_title));
            saveDialog.setMessage(getString(R.string.dialog_savevideo_msg));
            saveDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The user may cancel the spinner while the copy continues; the worker's later dismiss
            // then finds it not showing and only clears the field.
            saveDialog.setCancelable(true);
            saveDialog.setIndeterminate(true);
            saveDialog.show();
        }
    }


    /**
     * dismissSaveProgress
     * Dismiss saving video dialog progress.
     */
    private void dismissSaveProgress()
    {
        // Called from onPause and from the copy threads on every outcome, so it must tolerate a
        // dialog that is already gone or never created.
        try{
            if(saveDialog != null && saveDialog.isShowing())
                saveDialog.dismiss();
        }
        catch (IllegalArgumentException ex) {
            tracker.logEvent(screenName, "DismissProgressDialogSaveIAEx", 0);
        }
        catch (Exception ex) {
            tracker.logEvent(screenName, "DismissProgressDialogSaveEx", 0);
        }
        finally{
            saveDialog = null; // Empty any leakage at any cost.
        }
    }


}
