/*
 * Holds the package-scoped C2D_MESSAGE permission name as a constant.
 */
package com.lorroria.one_touch_video;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.lorroria.one_touch_video.permission.C2D_MESSAGE";
  }
}
