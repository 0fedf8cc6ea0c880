package com.otaliastudios.cameraview;

/**
 * Stand-in for the camera view library's SessionType: what the camera session captures.
 */
public enum SessionType {
    VIDEO
}
