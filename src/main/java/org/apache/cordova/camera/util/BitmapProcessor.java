/*
 * Declares image operations (crop by pixels or by fractions, rotate, resize, and overlay a Base64
 * drawing), each writing its result to a destination file path.
 */
package org.apache.cordova.camera.util;

import java.io.IOException;

public interface BitmapProcessor {
    void crop(int left, int top, int width, int height, String destPath) throws IOException;

    void crop(double left, double top, double width, double height, String destPath) throws IOException;

    void rotate(int angle, String destPath) throws IOException;

    void resize(int width, int height, String destPath) throws IOException;

    void mergeDrawing(String base64ImageData, int width, int height, String destPath) throws IOException;
}
