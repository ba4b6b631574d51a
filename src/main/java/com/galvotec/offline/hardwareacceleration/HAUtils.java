package com.galvotec.offline.hardwareacceleration;

import android.os.Build;
import android.view.View;

public final class HAUtils {
    public static void disableHardwareAcceleration(View view) {
        if (Build.VERSION.SDK_INT >= 11) {
            // Layer type 1 is View.LAYER_TYPE_SOFTWARE; setLayerType exists only from API 11,
            // hence the guard.
            view.setLayerType(1, null);
        }
    }

    public static void disableHardwareAccelerationIfDeviceBroken(View view) {
        if (shouldDisableHardwareAcceleration()) {
            disableHardwareAcceleration(view);
        }
    }

    public static boolean shouldDisableHardwareAcceleration() {
        // A new registry is built on every call.
        return BrokenDeviceRegistry.brokenDeviceRegistry().hasDevice(DeviceInfo.deviceInfo());
    }
}
