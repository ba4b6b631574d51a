/*
 * Describes a device by manufacturer, device, model and OS release strings, built either from
 * explicit values through the nested builder or from the running device's Build fields. Equality
 * and hashing cover all four strings, with null treated as a value of its own, so instances can
 * serve as hash-set keys for exact matching.
 */
package com.galvotec.offline.hardwareacceleration;

import android.os.Build;

public final class DeviceInfo {
    private String device;
    private String manufacturer;
    private String model;
    private String systemVersion;

    /**
     * Mutable staging holder whose setters return the builder for chaining; any field never set
     * stays null.
     */
    public static class Builder {
        private String device;
        private String manufacturer;
        private String model;
        private String systemVersion;

        public Builder() {
        }

        public Builder manufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
            return this;
        }

        public Builder device(String device) {
            this.device = device;
            return this;
        }

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        public Builder systemVersion(String systemVersion) {
            this.systemVersion = systemVersion;
            return this;
        }

        public DeviceInfo build() {
            return new DeviceInfo(this);
        }
    }

    /**
     * Copies the builder's fields, so later changes to the builder do not reach this instance;
     * with no setters, the object stays fixed after construction.
     */
    private DeviceInfo(Builder builder) {
        this.manufacturer = builder.manufacturer;
        this.device = builder.device;
        this.model = builder.model;
        this.systemVersion = builder.systemVersion;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static DeviceInfo deviceInfo() {
        // Build.VERSION.RELEASE is the release string such as "6.0", which registry entries are
        // compared against, so a device reporting "6.0.1" would not match a "6.0" entry.
        return builder().manufacturer(Build.MANUFACTURER).device(Build.DEVICE).model(Build.MODEL).systemVersion(Build.VERSION.RELEASE).build();
    }

    public String getManufacturer() {
        return this.manufacturer;
    }

    public String getDevice() {
        return this.device;
    }

    public String getModel() {
        return this.model;
    }

    public String getSystemVersion() {
        return this.systemVersion;
    }

    /**
     * Equal only when each of the four fields is either null in both or equal by String.equals in
     * both; the class check rejects null and other types.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeviceInfo that = (DeviceInfo) o;
        if (this.manufacturer != null) {
            if (!this.manufacturer.equals(that.manufacturer)) {
                return false;
            }
        } else if (that.manufacturer != null) {
            return false;
        }
        if (this.device != null) {
            if (!this.device.equals(that.device)) {
                return false;
            }
        } else if (that.device != null) {
            return false;
        }
        if (this.model != null) {
            if (!this.model.equals(that.model)) {
                return false;
            }
        } else if (that.model != null) {
            return false;
        }
        // The last field goes into a flag rather than an early return, with the same null-aware
        // outcome as the checks above.
        boolean sameSystemVersion = true;
        if (this.systemVersion != null) {
            sameSystemVersion = this.systemVersion.equals(that.systemVersion);
        } else if (that.systemVersion != null) {
            sameSystemVersion = false;
        }
        return sameSystemVersion;
    }

    /**
     * Computes ((m*31 + d)*31 + mo)*31 + s, with a null field counting as 0, consistent with
     * equals; an instance with all fields null hashes to 0.
     */
    public int hashCode() {
        int manufacturerHash;
        int deviceHash;
        int modelHash;
        int systemVersionHash = 0;
        if (this.manufacturer != null) {
            manufacturerHash = this.manufacturer.hashCode();
        } else {
            manufacturerHash = 0;
        }
        int result = manufacturerHash * 31;
        if (this.device != null) {
            deviceHash = this.device.hashCode();
        } else {
            deviceHash = 0;
        }
        result = (result + deviceHash) * 31;
        if (this.model != null) {
            modelHash = this.model.hashCode();
        } else {
            modelHash = 0;
        }
        result = (result + modelHash) * 31;
        if (this.systemVersion != null) {
            systemVersionHash = this.systemVersion.hashCode();
        }
        return result + systemVersionHash;
    }

    public String toString() {
        // Produces text such as DeviceInfo{manufacturer='motorola', device='kinzie',
        // model='XT1585', systemVersion='6.0'}, and null fields print as null.
        StringBuffer sb = new StringBuffer("DeviceInfo{");
        sb.append("manufacturer='").append(this.manufacturer).append('\'');
        sb.append(", device='").append(this.device).append('\'');
        sb.append(", model='").append(this.model).append('\'');
        sb.append(", systemVersion='").append(this.systemVersion).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
