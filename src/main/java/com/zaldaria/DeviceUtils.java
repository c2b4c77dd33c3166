package com.zaldaria;

import android.content.Context;

/**
 * What the layout needs to know of the device.
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    /** A device whose smallest screen side is under 600dp is a phone. */
    public static boolean isPhone(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /** The screen's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
