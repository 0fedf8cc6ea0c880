package com.otaliastudios.cameraview;

/**
 * Stand-in for the camera view library's VideoQuality: the largest video size asked for; the
 * stand-in records one small size for every clip.
 */
public enum VideoQuality {
    MAX_720P
}
