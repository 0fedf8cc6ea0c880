package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the camera view library's CameraView (its 1.x API is not served) and for the camera
 * device behind it. The preview is a solid colour that follows the facing; a capture writes a real
 * H.264 MP4 of that colour, as long as it was held, at one size and frame rate for every clip so
 * that clips can be joined.
 */
public class CameraView extends View {

    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;
    private static final int FPS = 10;

    private final List<CameraListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable maxDurationReached = new Runnable() {
        @Override
        public void run() {
            stopCapturingVideo();
        }
    };
    private Facing facing = Facing.BACK;
    private float zoom;
    private int videoMaxDuration;
    private boolean started;
    private File videoFile;
    private long videoStart;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFacing(facing);
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    public void setSessionType(SessionType sessionType) {
    }

    public void setVideoQuality(VideoQuality videoQuality) {
    }

    public void setVideoMaxDuration(int videoMaxDurationMillis) {
        videoMaxDuration = videoMaxDurationMillis;
    }

    public void setFacing(Facing facing) {
        this.facing = facing;
        setBackgroundColor(color());
    }

    public Facing getFacing() {
        return facing;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public boolean isCapturingVideo() {
        return videoFile != null;
    }

    public void start() {
        started = true;
    }

    /**
     * Closes the camera; a clip being captured ends here.
     */
    public void stop() {
        stopCapturingVideo();
        started = false;
    }

    public void destroy() {
        stop();
    }

    /**
     * Ignored while the camera is closed, while a clip is captured, or without a file.
     */
    public void startCapturingVideo(File file) {
        if (!started || isCapturingVideo() || file == null) {
            return;
        }
        videoFile = file;
        videoStart = SystemClock.uptimeMillis();
        if (videoMaxDuration > 0) {
            handler.postDelayed(maxDurationReached, videoMaxDuration);
        }
    }

    public void stopCapturingVideo() {
        if (!isCapturingVideo()) {
            return;
        }
        handler.removeCallbacks(maxDurationReached);
        File video = videoFile;
        videoFile = null;
        write(video, (SystemClock.uptimeMillis() - videoStart) * FPS / 1000);
        for (CameraListener listener : listeners) {
            listener.onVideoTaken(video);
        }
    }

    private int color() {
        return facing == Facing.BACK ? Color.rgb(32, 64, 128) : Color.rgb(32, 112, 48);
    }

    /**
     * A clip too short for one frame is left as it is, with no video in it.
     */
    private void write(File video, long frames) {
        if (frames == 0) {
            return;
        }
        // The encoder takes RGB bytes stored as value - 128.
        Picture picture = Picture.create(WIDTH, HEIGHT, ColorSpace.RGB);
        byte[] data = picture.getPlaneData(0);
        int color = color();
        for (int i = 0; i < data.length; i += 3) {
            data[i] = (byte) (Color.red(color) - 128);
            data[i + 1] = (byte) (Color.green(color) - 128);
            data[i + 2] = (byte) (Color.blue(color) - 128);
        }
        try {
            SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(video, FPS);
            for (long i = 0; i < frames; i++) {
                encoder.encodeNativeFrame(picture);
            }
            encoder.finish();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
