/*
 * Records video while a finger is held on the camera preview, saving each hold as its own clip in
 * FilesManager's temp folder, and joins the clips into one file with VideoMerger when the user
 * shares or the activity finishes. Sliding the finger along the axis that matches the screen
 * rotation zooms in or out. A once-per-second timer adds up recording time across clips; that
 * total, the rotation and the camera-switch visibility are kept through recreation in the saved
 * state. The camera switch is hidden while unmerged clips exist, and rotation only relays out the
 * controls while it is shown.
 */
package com.lorroria.one_touch_video;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;
import com.otaliastudios.cameraview.SessionType;
import com.otaliastudios.cameraview.VideoQuality;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code that onRequestPermissionsResult matches.
     */
    private static final int MY_PERMISSIONS = 123;
    private CameraView cameraView;
    /**
     * Seconds spent recording since the last merge, summed over all clips.
     */
    private long capturedTimeInSeconds;
    private TextView timerValue;
    private View changeCamera;
    private Runnable timerRunnable;
    private final Handler timerHandler = new Handler();
    private View rootView;
    private View uiElements;
    private SharedPreferences sharedPreferences;
    /**
     * Touch position along the zoom axis at the last zoom step, the reference for the next one;
     * set to -1 when the finger lifts.
     */
    private float mDist;
    /**
     * handleZoom clamps zoom to 0..1, so ten steps go from none to full.
     */
    private static final float ZOOM_STEP = 0.1f;
    /**
     * Degrees stored by makeLayoutChanges; its switch handles 0, 90, 180 and 270.
     */
    private int cameraOrientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);
        // Must run before any FilesManager path is built, since the folder name comes from
        // appName.
        FilesManager.appName = getString(R.string.app_name);
        sharedPreferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        rootView = findViewById(R.id.rootView);
        uiElements = findViewById(R.id.uiElements);
        timerValue = findViewById(R.id.timerValue);
        changeCamera = findViewById(R.id.changeCamera);
        cameraView = findViewById(R.id.camera);
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onVideoTaken(File video) {
                // An unplayable clip is deleted before the count, so a failed hold doesn't hide
                // the camera switch.
                checkAndRemoveCorruptedVideo(video);
                checkRecordedVideosCount();
            }
        });
        cameraView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The starting finger position along the zoom axis becomes the reference
                        // for the first zoom step.
                        mDist = getSpacing(event.getX(), event.getY());
                        // Pressing starts a clip; lifting or a cancel ends it.
                        startClicked();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        handleZoom(event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mDist = -1;
                        stopClicked();
                        break;
                }
                // Returning true for every event keeps the move and up events of the gesture
                // coming to this listener.
                return true;
            }
        });
        cameraView.setSessionType(SessionType.VIDEO);
        cameraView.setVideoQuality(VideoQuality.MAX_720P);
        cameraView.setVideoMaxDuration(60000); // Limited to 60 secs
        cameraView.setFacing(Utils.getFacing(sharedPreferences));

        if (savedInstanceState != null) {
            // Restored rather than recomputed, so the switch stays hidden when clips were recorded
            // before recreation.
            changeCamera.setVisibility(savedInstanceState.getBoolean("isChangeCameraVisible", true) ? View.VISIBLE : View.INVISIBLE);
            cameraOrientation = savedInstanceState.getInt("cameraOrientation");
            capturedTimeInSeconds = savedInstanceState.getLong("capturedTimeInSeconds");
            // Shows the restored total at once instead of waiting for the first recording tick.
            showTime();
        }

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // After the first layout rootView has its size, which makeLayoutChanges uses
                    // for the control overlay.
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                initOrientationChanges();
            }
        });
        initTimer();
        // Checked without prompting, unlike permissionsGranted, so a plain start never shows the
        // permission request.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (!FilesManager.getExternalTempFilesStringList().isEmpty() && savedInstanceState == null) {
                mergeVideos(false); // on activity created when there are files which were recorded but the user didn't merge them
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onCreate.
        outState.putInt("cameraOrientation", cameraOrientation);
        outState.putLong("capturedTimeInSeconds", capturedTimeInSeconds);
        outState.putBoolean("isChangeCameraVisible", changeCamera.getVisibility() == View.VISIBLE);
    }

    /**
     * Ticks every second until onDestroy and counts only while capturing. The total accumulates
     * across clips until they are merged.
     */
    private void initTimer() {
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                // Ticks while idle only reschedule, so the total counts recording time alone.
                if (cameraView.isCapturingVideo()) {
                    capturedTimeInSeconds++;
                    showTime();
                }
                // Rescheduling from inside the run keeps it ticking until onDestroy removes it.
                timerHandler.postDelayed(timerRunnable, 1000);
            }
        };
        timerHandler.postDelayed(timerRunnable, 1000);
    }

    private void showTime() {
        // E.g. 3725 seconds show as 01:02:05.
        int min = (int) (capturedTimeInSeconds / 60);
        int hour = min / 60;
        int second = (int) (capturedTimeInSeconds % 60);
        timerValue.setText(String.format(Locale.US, "%02d:%02d:%02d", hour, min % 60, second));
    }

    private void checkRecordedVideosCount() {
        // Empty folder means a new session, so the camera may be switched; any waiting clip hides
        // the switch.
        if (FilesManager.getExternalTempFilesStringList().isEmpty()) {
            changeCamera.setVisibility(View.VISIBLE);
        } else {
            changeCamera.setVisibility(View.INVISIBLE);
        }
    }

    // picks the touch axis that matches the current UI rotation
    private float getSpacing(float x, float y) {
        // E.g. at 0 degrees moving the finger left makes -x larger, which handleZoom reads as zoom
        // out; 270 and any other value use y.
        switch (cameraOrientation) {
            case 0:
                return -x;
            case 90:
                return -y;
            case 180:
                return x;
            default:
                return y;
        }
    }

    private void handleZoom(float x, float y) {
        float newDist = getSpacing(x, y);
        float currentZoom = cameraView.getZoom();
        // On a density 3.0 screen the threshold is 36 px: with mDist 100, spacing above 136 zooms
        // out one step and below 64 zooms in one step.
        if (newDist > mDist + dpToPx(12)) { // 12 is Threshold to avoid flickering
            if (currentZoom > 0) {
                currentZoom -= ZOOM_STEP;
            }
            // Clamped so a step that overshoots ends at the limit, e.g. 0.05 minus 0.1 gives 0.
            if (currentZoom < 0) {
                currentZoom = 0;
            }
            // Moving the reference means each further step needs another 12 dp of travel.
            mDist = newDist;
            cameraView.setZoom(currentZoom);

        } else if (newDist < mDist - dpToPx(12)) { // 12 is Threshold to avoid flickering
            if (currentZoom < 1) {
                currentZoom += ZOOM_STEP;
            }
            if (currentZoom > 1) {
                currentZoom = 1;
            }
            mDist = newDist;
            cameraView.setZoom(currentZoom);
        }
    }

    private void checkAndRemoveCorruptedVideo(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        boolean hasVideo = false;
        try {
            retriever.setDataSource(this, Uri.fromFile(file));
            hasVideo = "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO));
        } catch (RuntimeException e) {
            // A clip that can't be read, e.g. from a very short tap, counts as one without video.
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Deleted unless the metadata says "yes" for video, including when reading failed.
        if (!hasVideo) {
            file.delete();
        }
    }

    private float dpToPx(int dp) {
        Resources r = getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    private void mergeVideos(final boolean showDialog) {
        // If storage permission is missing, this requests it and returns without merging.
        if (!permissionsGranted()) {
            return;
        }

        List<String> filesList = FilesManager.getExternalTempFilesStringList();
        if (filesList.isEmpty()) {
            return;
        }

        VideoMerger videoMerger = new VideoMerger(this);
        videoMerger.showDialog = showDialog;
        videoMerger.files = filesList;
        // May be "" when the output can't be made; opening it then fails in VideoMerger, which
        // returns null, so the callback doesn't run and the clips stay.
        videoMerger.newFile = FilesManager.createExternalVideoFileAndGetPath();
        videoMerger.callback = new VideoMerger.Callback() {
            @Override
            public void onCompleted(String filePath) {
                // Clears the clips once the merger reports back, so the next merge starts from an
                // empty folder, and starts a new session: timer at zero, camera switch shown.
                FilesManager.removeExternalTempFiles();
                capturedTimeInSeconds = 0;
                showTime();
                checkRecordedVideosCount();
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath)))); // refresh gallery
                if (showDialog) {
                    shareFile(filePath);
                }
            }
        };
        // The argument is not read by doInBackground; the merge runs off the main thread and the
        // callback runs back on it.
        videoMerger.execute("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview runs only between onResume and onPause.
        cameraView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraView.stop();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraView.destroy();
        // Stops the timer from rescheduling itself after the activity is gone.
        timerHandler.removeCallbacks(timerRunnable);
        if (!isChangingConfigurations()) { // a recreated activity keeps its clips
            mergeVideos(false); // merge the files if they weren't merged already
        }
    }

    public void startClicked() {
        // A second press while recording is ignored; without permission the user is asked instead
        // of recording.
        if (!permissionsGranted() || cameraView.isCapturingVideo()) {
            return;
        }
        // Each hold gets its own millisecond-stamped temp file.
        cameraView.startCapturingVideo(FilesManager.createExternalTempVideoFile());
    }

    public void stopClicked() {
        cameraView.stopCapturingVideo();
    }

    public void shareClicked(View v) {
        mergeVideos(true);
    }

    public void swapClicked(View v) {
        // Saved so the next start opens the same camera through Utils.getFacing.
        cameraView.setFacing(cameraView.getFacing() == Facing.FRONT ? Facing.BACK : Facing.FRONT);
        Utils.saveFacing(sharedPreferences, cameraView.getFacing());
    }

    private void initOrientationChanges() {
        OrientationManager orientationManager = new OrientationManager(this);
        orientationManager.setListener(new OrientationManager.OrientationListener() {
            @Override
            public void onOrientationChange(OrientationManager.ScreenOrientation screenOrientation) {
                // While clips wait to be merged the controls and zoom axis stay at their last
                // rotation.
                if (changeCamera.getVisibility() == View.VISIBLE) {
                    makeLayoutChanges(screenOrientation.getValue());
                }
            }
        });
        orientationManager.enable();
    }

    /**
     * For 90 and 270 width and height are swapped so the rotated overlay covers the root view,
     * e.g. a 1080x1920 root gives 1920x1080 params; other values change nothing but are still
     * stored.
     */
    private void makeLayoutChanges(int cameraOrientation) {
        this.cameraOrientation = cameraOrientation;
        switch (cameraOrientation) {
            case 0: {
                uiElements.setRotation(0);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(rootView.getWidth(), rootView.getHeight());
                params.setMargins(0, 0, 0, 0);
                uiElements.setLayoutParams(params);
                break;
            }
            case 90: {
                uiElements.setRotation(90);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(rootView.getHeight(), rootView.getWidth());
                params.setMargins(0, 0, 0, rootView.getLeft());
                uiElements.setLayoutParams(params);
                break;
            }
            case 180: {
                uiElements.setRotation(180);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(rootView.getWidth(), rootView.getHeight());
                params.setMargins(0, 0, 0, 0);
                uiElements.setLayoutParams(params);
                break;
            }
            case 270: {
                uiElements.setRotation(270);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(rootView.getHeight(), rootView.getWidth());
                params.setMargins(0, 0, 0, rootView.getLeft());
                uiElements.setLayoutParams(params);
                break;
            }
        }
    }


    private boolean permissionsGranted() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Returns false right away; the answer arrives later in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS: {
                // An empty result, as when the request is interrupted, counts as a refusal.
                if ((grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    new AlertDialog.Builder(this).setMessage(R.string.permission_needed).setPositiveButton(android.R.string.ok, null).create().show();
                }
            }
        }
    }

    private void shareFile(String filePath) {
        File videoFile = new File(filePath);
        // Nothing is shared when the merged file is missing.
        if (videoFile.exists()) {
            Intent intentShare = new Intent(Intent.ACTION_SEND);
            Uri uri = Uri.fromFile(videoFile);
            intentShare.setType("video/*");
            intentShare.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intentShare, "Share video using"));
        }
    }
}
