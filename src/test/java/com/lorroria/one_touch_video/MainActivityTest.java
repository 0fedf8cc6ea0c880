/*
 * Drives MainActivity under Robolectric through touches on its camera view, button clicks, sensor
 * events and lifecycle steps, then checks the clips in the temp folder, the merged videos beside
 * it, the timer text, zoom, facing, panel rotation and dialogs. Time moves only on the paused main
 * looper: hold advances its clock, which CameraView reads both to size a clip at 10 frames a
 * second and to fire its length limit. Whether a clip has video is set per file through
 * ShadowMediaMetadataRetriever before release, and merge results arrive only once the main looper
 * is idled.
 */
package com.lorroria.one_touch_video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Date;

/**
 * Drives MainActivity as its layout joins it: touches on the camera view, clicks on the buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Merged videos are expected as plain files directly in this folder, while the current
     * session's clips sit in its temp subfolder.
     */
    private final File appFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "OneTouchVideo");
    private final File tempFolder = new File(appFolder, "temp");

    /**
     * Set before every test, so each share, fresh start or destroy does its merge work at once,
     * and one idle of the main looper delivers the result.
     */
    @Before
    public void runMergesInPlace() {
        // The merge's background work runs inside execute(); its result still goes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void cameraFollowsTheActivityLifecycle() {
        grantStorage();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        CameraView camera = controller.get().findViewById(R.id.camera);
        touch(controller.get(), MotionEvent.ACTION_DOWN, 100, 100);
        assertTrue(camera.isCapturingVideo());
        controller.pause();
        assertFalse(camera.isCapturingVideo());
        // The activity still gets this press, but the camera is closed, so startCapturingVideo
        // returns at once and nothing is recorded.
        touch(controller.get(), MotionEvent.ACTION_DOWN, 100, 100);
        assertFalse(camera.isCapturingVideo());
        controller.resume();
        touch(controller.get(), MotionEvent.ACTION_DOWN, 100, 100);
        assertTrue(camera.isCapturingVideo());
        controller.pause().stop().destroy();
        assertFalse(camera.isCapturingVideo());
        // The press while paused left an empty file, which the merge at destroy can't read: no crash.
        // The timer's ticks end with the activity.
        shadowOf(Looper.getMainLooper()).idle();
        // Zero means nothing is left queued on the main looper: neither a timer tick nor the
        // camera's length-limit callback.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void holdingRecordsClipsAndDropsThoseWithoutVideo() throws Exception {
        grantStorage();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View changeCamera = activity.findViewById(R.id.changeCamera);

        // With no video registered for the clip, the activity is expected to delete it, and the
        // camera button stays visible because no clip is kept.
        File noVideo = hold(activity, 2000, false);
        assertFalse(noVideo.exists());
        assertEquals(View.VISIBLE, changeCamera.getVisibility());

        File clip = hold(activity, 2000, true);
        assertEquals(2.0, seconds(clip), 0.01);
        assertEquals(View.INVISIBLE, changeCamera.getVisibility());
        // A dropped clip does not bring the button back, since the 2 s clip is still kept.
        assertFalse(hold(activity, 1000, false).exists());
        assertEquals(View.INVISIBLE, changeCamera.getVisibility());

        // A tap too short to give a readable file: the clip goes, the app stays.
        touch(activity, MotionEvent.ACTION_DOWN, 100, 100);
        // No idle between press and release, so zero looper time passes, write encodes zero frames
        // and the file stays empty.
        File unreadable = newest(tempFolder);
        // Makes setDataSource on this file throw, as a real retriever does on an empty file.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, Uri.fromFile(unreadable)), new RuntimeException("setDataSource failed"));
        touch(activity, MotionEvent.ACTION_UP, 100, 100);
        assertFalse(unreadable.exists());

        // Two clips started within one wall-clock second are both kept.
        Thread.sleep(1000 - new Date().getTime() % 1000);
        // 100 ms at 10 fps is one frame, the least that still gives a readable clip, and looper
        // time does not move the wall clock.
        File first = hold(activity, 100, true);
        File second = hold(activity, 100, true);
        assertTrue(first.exists() && second.exists() && !first.equals(second));

        // The camera's 60 s limit ends a clip that is still held.
        File longClip = hold(activity, 61000, true);
        // The length-limit callback fires at 60000 ms and stops the clip there: 60000 * 10 / 1000
        // = 600 frames, 60.0 s; the later release finds nothing being captured.
        assertEquals(60.0, seconds(longClip), 0.01);
    }

    @Test
    public void timerShowsHeldSecondsAcrossClipsAndRecreation() throws Exception {
        grantStorage();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Each tick redraws the text, which takes a frame: a hold a little over the whole seconds.
        hold(controller.get(), 2050, true);
        assertEquals("00:00:02", timer(controller.get()));
        hold(controller.get(), 3050, true);
        // The timer adds up across clips: 2 s from the first hold plus 3 s from this one gives
        // 00:00:05.
        assertEquals("00:00:05", timer(controller.get()));

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:00:05", timer(controller.get()));
        // Recreation keeps both clips as well as the count, so neither is merged.
        assertEquals(2, tempFolder.list().length);
    }

    @Test
    public void dragWhileRecordingZoomsInStepsClampedToTheRange() {
        grantStorage();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        CameraView camera = activity.findViewById(R.id.camera);

        touch(activity, MotionEvent.ACTION_DOWN, 100, 100);
        // Trace: 100 to 113 steps up 0.1; 113 to 120 is only 7 px, so no step; back to 100 steps
        // down to 0; on to 87 would give -0.1, held at 0; then 0.95 plus 0.1 is 1.05, held at 1.
        touch(activity, MotionEvent.ACTION_MOVE, 113, 100);
        assertEquals(0.1f, camera.getZoom(), 0.001);
        touch(activity, MotionEvent.ACTION_MOVE, 120, 100);
        assertEquals(0.1f, camera.getZoom(), 0.001);
        touch(activity, MotionEvent.ACTION_MOVE, 100, 100);
        assertEquals(0f, camera.getZoom(), 0.001);
        touch(activity, MotionEvent.ACTION_MOVE, 87, 100);
        assertEquals(0f, camera.getZoom(), 0.001);
        camera.setZoom(0.95f);
        touch(activity, MotionEvent.ACTION_MOVE, 100, 100);
        assertEquals(1f, camera.getZoom(), 0.001);
    }

    @Test
    public void swapTogglesTheFacingAndTheNextStartRestoresIt() {
        // Storage is not granted: switching the camera needs no clip.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        CameraView camera = activity.findViewById(R.id.camera);
        activity.findViewById(R.id.changeCamera).performClick();
        assertEquals(Facing.FRONT, camera.getFacing());

        MainActivity next = Robolectric.setupActivity(MainActivity.class);
        // A new activity starts with the facing the last one chose, so the choice outlives the
        // activity.
        assertEquals(Facing.FRONT, ((CameraView) next.findViewById(R.id.camera)).getFacing());
        next.findViewById(R.id.changeCamera).performClick();
        assertEquals(Facing.BACK, ((CameraView) next.findViewById(R.id.camera)).getFacing());
    }

    @Test
    public void shareMergesTheClipsAndOpensTheChooser() throws Exception {
        grantStorage();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no clips, share neither merges nor shows a dialog nor opens a chooser.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());

        hold(activity, 2000, true);
        hold(activity, 3000, true);
        activity.findViewById(R.id.share).performClick();
        // The progress dialog is up while the merge result still waits on the main looper.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());

        File[] merged = appFolder.listFiles(File::isFile);
        assertEquals(1, merged.length);
        // Merging 2 s and 3 s clips gives 5.0 s.
        assertEquals(5.0, seconds(merged[0]), 0.01);
        // In recording order: the 2 s clip's key frame, then the 3 s clip's two (one each 25 frames).
        assertArrayEquals(new long[]{1, 21, 46}, MovieCreator.build(merged[0].getPath()).getTracks().get(0).getSyncSamples());
        assertEquals(0, tempFolder.list().length);
        // A new session: the timer starts again and the camera can be switched.
        assertEquals("00:00:00", timer(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.changeCamera).getVisibility());
        Uri uri = Uri.fromFile(merged[0]);
        // The merged file is expected to be handed to the media scanner first, before the chooser
        // opens.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(uri, scan.getData());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent, which carries the type and the file's URI as
        // its stream.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void leftoverClipsAreMergedSilentlyOnAFreshStartAndOnDestroy() throws Exception {
        grantStorage();
        // This activity is never destroyed, so its clip is left behind in temp for the next start.
        hold(Robolectric.setupActivity(MainActivity.class), 2000, true);
        MainActivity fresh = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // The fresh activity merges the leftover clip into one video and empties temp.
        assertEquals(1, appFolder.listFiles(File::isFile).length);
        assertEquals(0, tempFolder.list().length);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        hold(controller.get(), 3000, true);
        // Merged videos are named by the wall clock's second.
        Thread.sleep(1000 - new Date().getTime() % 1000);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        File[] merged = appFolder.listFiles(File::isFile);
        assertEquals(2, merged.length);
        // The order listFiles returns is not fixed, so the two lengths are checked by their sum: 2
        // s + 3 s = 5.0.
        assertEquals(5.0, seconds(merged[0]) + seconds(merged[1]), 0.01);
        assertEquals(0, tempFolder.list().length);
        // Silent means no progress dialog and no chooser, on either path.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(fresh).getNextStartedActivity());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void panelTurnsWithTheDeviceOnlyWhileNoClipExists() throws Exception {
        grantStorage();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before setup so that the activity finds it when it registers
        // for sensor events.
        shadowOf(sensors).addSensor(accelerometer);
        MainActivity activity = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View panel = activity.findViewById(R.id.uiElements);

        // Gravity along the device's x axis: its left side up (90), then its right side up (270).
        turn(sensors, accelerometer, -9.8f, 0);
        // Worked number: gravity at -x gives device orientation 90, and (360 - (90 + 45) / 90 *
        // 90) % 360 = 270.
        assertEquals(270f, panel.getRotation(), 0);
        turn(sensors, accelerometer, 9.8f, 0);
        assertEquals(90f, panel.getRotation(), 0);
        turn(sensors, accelerometer, 0, -9.8f);
        assertEquals(180f, panel.getRotation(), 0);

        // At 180 a drag towards the user's right, the screen's left, zooms in.
        CameraView camera = activity.findViewById(R.id.camera);
        // Keeping a clip freezes the panel at its present 180.
        hold(activity, 2000, true);
        touch(activity, MotionEvent.ACTION_DOWN, 100, 100);
        touch(activity, MotionEvent.ACTION_MOVE, 87, 100);
        assertEquals(0.1f, camera.getZoom(), 0.001);
        turn(sensors, accelerometer, 0, 9.8f);
        // This event would snap to 0, yet the panel stays put because a clip exists.
        assertEquals(180f, panel.getRotation(), 0);
    }

    @Test
    public void refusedStoragePermissionShowsWhyItIsNeeded() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        touch(activity, MotionEvent.ACTION_DOWN, 100, 100);
        // Without the permission, the press records nothing and asks for storage access.
        assertFalse(((CameraView) activity.findViewById(R.id.camera)).isCapturingVideo());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // The same request code is passed each time; a grant shows no dialog.
        activity.onRequestPermissionsResult(123, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowDialog.getLatestDialog());
        // An empty result, as when the request is cut short, counts as a refusal.
        activity.onRequestPermissionsResult(123, permissions, new int[0]);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        activity.onRequestPermissionsResult(123, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.permission_needed), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    private void grantStorage() {
        // Grants the app write access to external storage, which recording a clip needs.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static void touch(MainActivity activity, int action, float x, float y) {
        // Down and event times are both 0, so durations come from the looper clock, not from the
        // events.
        activity.findViewById(R.id.camera).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Holds the preview for the given time, with the device reporting video in the clip or not.
     */
    private File hold(MainActivity activity, long millis, boolean video) {
        // The clip file is expected to exist from the press, so newest can find it before release.
        touch(activity, MotionEvent.ACTION_DOWN, 100, 100);
        File clip = newest(tempFolder);
        if (video) {
            // Registered before release, as the check for video runs when the clip ends on
            // ACTION_UP.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(clip)), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        }
        // Advances the main looper clock and runs what falls due, such as timer ticks and the
        // length limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        touch(activity, MotionEvent.ACTION_UP, 100, 100);
        // Returned even when the activity has since deleted it, so callers can check exists().
        return clip;
    }

    /**
     * Picks the name that sorts last; that is the clip just started only while later clips get
     * names that sort after earlier ones. Returns null for an empty folder.
     */
    private static File newest(File folder) {
        File newest = null;
        for (File file : folder.listFiles()) {
            if (newest == null || file.getName().compareTo(newest.getName()) > 0) {
                newest = file;
            }
        }
        return newest;
    }

    private static void turn(SensorManager sensors, Sensor accelerometer, float x, float y) {
        // One accelerometer event with z = 0, sent to every registered listener.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, y, 0}).build());
    }

    private static String timer(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.timerValue)).getText().toString();
    }

    private static double seconds(File video) throws Exception {
        Movie movie = MovieCreator.build(video.getPath());
        // Track duration is in timescale units, so dividing gives seconds: for example 20 frames
        // at 10 fps is 2.0.
        return (double) movie.getTracks().get(0).getDuration() / movie.getTracks().get(0).getTrackMetaData().getTimescale();
    }
}
