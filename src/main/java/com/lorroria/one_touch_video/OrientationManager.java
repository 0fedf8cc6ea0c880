package com.lorroria.one_touch_video;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Follows the device's turn from the sensor, snapped to the nearest quarter, and tells the listener
 * when the quarter changes. The value given is the UI rotation that keeps the panel upright.
 */
public class OrientationManager extends OrientationEventListener {

    private OrientationListener listener;
    private ScreenOrientation screenOrientation;

    public OrientationManager(Context context) {
        super(context);
    }

    public void setListener(OrientationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        // The panel turns against the device: a device turned to 90 needs the panel at 270.
        int rotation = (360 - (orientation + 45) / 90 * 90) % 360;
        for (ScreenOrientation candidate : ScreenOrientation.values()) {
            if (candidate.getValue() == rotation && candidate != screenOrientation) {
                screenOrientation = candidate;
                if (listener != null) {
                    listener.onOrientationChange(candidate);
                }
            }
        }
    }

    public enum ScreenOrientation {
        ROTATION_0(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270);

        private final int value;

        ScreenOrientation(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public interface OrientationListener {
        void onOrientationChange(ScreenOrientation screenOrientation);
    }
}
