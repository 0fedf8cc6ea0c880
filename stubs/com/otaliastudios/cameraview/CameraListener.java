package com.otaliastudios.cameraview;

import java.io.File;

/**
 * Stand-in for the camera view library's listener: told on the main thread when a clip ends.
 */
public abstract class CameraListener {

    public void onVideoTaken(File video) {
    }
}
