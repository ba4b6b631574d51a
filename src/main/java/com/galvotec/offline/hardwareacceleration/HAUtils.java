/*
 * Decides at run time whether the current device is in the broken-device registry and, if so,
 * switches a view to software rendering.
 */
package com.galvotec.offline.hardwareacceleration;

import android.os.Build;
import android.view.View;

public final class HAUtils {
    public static void disableHardwareAcceleration(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setLayerType exists only from Honeycomb (API 11), hence the guard.
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public static void disableHardwareAccelerationIfDeviceBroken(View view) {
        if (shouldDisableHardwareAcceleration()) {
            disableHardwareAcceleration(view);
        }
    }

    public static boolean shouldDisableHardwareAcceleration() {
        // Builds a new registry and reads the Build fields on every call, so repeated calls repeat
        // that work.
        return BrokenDeviceRegistry.brokenDeviceRegistry().hasDevice(DeviceInfo.deviceInfo());
    }
}
