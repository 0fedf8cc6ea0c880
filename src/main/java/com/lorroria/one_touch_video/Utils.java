/*
 * Stores the camera facing in shared preferences as its enum ordinal under "FACING"; reading maps
 * 0 and a missing key to BACK, any other value to FRONT.
 */
package com.lorroria.one_touch_video;

import android.content.SharedPreferences;

import com.otaliastudios.cameraview.Facing;

public class Utils {

    public static Facing getFacing(SharedPreferences sharedPreferences) {
        return sharedPreferences.getInt("FACING", 0) == 0 ? Facing.BACK : Facing.FRONT;
    }

    public static void saveFacing(SharedPreferences sharedPreferences, Facing facing) {
        sharedPreferences.edit().putInt("FACING", facing.ordinal()).apply();
    }

}
