/*
 * Holds an image's location, MIME type and stored pixel size as a value whose fields can be set
 * only through its nested Builder. Callers chain the setters on builder(), and build() copies the
 * builder's current four values into a new instance that offers only getters. Fields that are
 * never set stay null or zero, and later changes to the builder leave instances already built
 * unchanged.
 */
package org.apache.cordova.camera.util;

/**
 * What the image header tells: where the image is, its MIME type and its stored size.
 */
public final class BitmapInfo {
    private String uri;
    private String mimeType;
    private int width;
    private int height;

    public static class Builder {
        private String uri;
        private String mimeType;
        private int width;
        private int height;

        public Builder() {
        }

        public Builder uri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder mimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        /**
         * Each call makes a fresh instance, so one builder can produce several infos.
         */
        public BitmapInfo build() {
            return new BitmapInfo(this);
        }
    }

    private BitmapInfo(Builder builder) {
        this.uri = builder.uri;
        this.mimeType = builder.mimeType;
        this.width = builder.width;
        this.height = builder.height;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getUri() {
        return this.uri;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }
}
