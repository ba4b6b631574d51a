/*
 * Holds a fixed set of device descriptions and answers whether a given device is among them; every
 * factory call builds a fresh, seeded instance.
 */
package com.galvotec.offline.hardwareacceleration;

import java.util.HashSet;
import java.util.Set;

public final class BrokenDeviceRegistry {
    private Set<DeviceInfo> brokenDevices = new HashSet<>();

    public static BrokenDeviceRegistry brokenDeviceRegistry() {
        return new BrokenDeviceRegistry();
    }

    private BrokenDeviceRegistry() {
        this.brokenDevices.add(DeviceInfo.builder().manufacturer("motorola").device("kinzie").model("XT1585").systemVersion("6.0").build());
    }

    public boolean hasDevice(DeviceInfo deviceInfo) {
        // A match needs all four fields equal, exact and case-sensitive, through DeviceInfo.equals
        // and hashCode.
        return this.brokenDevices.contains(deviceInfo);
    }
}
