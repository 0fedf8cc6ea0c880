package com.otaliastudios.cameraview;

/**
 * Stand-in for the camera view library's Facing: the side of the device whose camera records; BACK comes
 * first, as callers store the ordinal.
 */
public enum Facing {
    BACK, FRONT
}
