/*
 * Wraps ExifHelper to copy EXIF data between files while ignoring failures, and maps rotation
 * angles to EXIF orientation values.
 */
package org.apache.cordova.camera.util;

import android.media.ExifInterface;

import org.apache.cordova.camera.ExifHelper;

public final class ExifUtil {
    /**
     * Returns the helper even when opening or reading fails, so callers always get an object,
     * possibly with no data read.
     */
    public static ExifHelper loadExif(String path) {
        ExifHelper exif = new ExifHelper();

        try {
            exif.createInFile(path);
            exif.readExifData();
        } catch (Exception ex) {
            /* Ignore error */
        }

        return exif;
    }

    /**
     * A null helper or any write failure is ignored, leaving the image without the copied EXIF
     * data.
     */
    public static void saveExif(String path, ExifHelper exif) {
        if (exif != null) {
            try {
                exif.createOutFile(path);
                exif.writeExifData();
            } catch (Exception ex) {
                /* Ignore error */
            }
        }
    }

    /**
     * Example: -90 becomes (-90 + 360) % 360 = 270, giving ORIENTATION_ROTATE_270; angles that are
     * not multiples of 90 give ORIENTATION_NORMAL.
     */
    public static int getExifOrientation(int degree) {
        // Normalize angle to [0, 360)
        degree = (degree % 360 + 360) % 360;

        int orientation = ExifInterface.ORIENTATION_NORMAL; // 1

        if (90 == degree) {
            orientation = ExifInterface.ORIENTATION_ROTATE_90; // 6
        } else if (180 == degree) {
            orientation = ExifInterface.ORIENTATION_ROTATE_180; // 3
        } else if (270 == degree) {
            orientation = ExifInterface.ORIENTATION_ROTATE_270; // 8
        }

        return orientation;
    }
}
