/*
 * Fallback processor for image types without a dedicated processor. Each operation decodes the
 * source from the URI in the stored BitmapInfo, builds a new bitmap with the requested change, and
 * writes it to the destination path as JPEG at quality 100. Bitmaps are recycled and the stream
 * closed in finally blocks. The ratio crop turns fractions into a pixel rectangle and delegates to
 * the pixel crop, while resize and mergeDrawing use BitmapInfo's recorded size to pick a decode
 * sample size before scaling.
 */
package org.apache.cordova.camera.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.cordova.CordovaInterface;

public final class DefaultBitmapProcessor implements BitmapProcessor {
    private BitmapInfo bitmapInfo;
    /**
     * Fixed to JPEG, so output is JPEG whatever the input format, and transparency is not kept.
     */
    private Bitmap.CompressFormat targetFormat;
    private CordovaInterface cordova;


    public DefaultBitmapProcessor(CordovaInterface cordova, BitmapInfo bitmapInfo) {
        this.cordova = cordova;
        this.bitmapInfo = bitmapInfo;

        // This is a fallback for unsupported image formats.
        // Hopefully CompressFormat.JPEG is supported everywhere
        this.targetFormat = Bitmap.CompressFormat.JPEG;
    }

    @Override
    public void crop(int x, int y, int width, int height, String destPath) throws IOException {
        Bitmap bitmap = BitmapUtil.getBitmap(cordova, bitmapInfo.getUri());
        Bitmap croppedBitmap = null;

        OutputStream out = null;

        try {
            croppedBitmap = Bitmap.createBitmap(bitmap, x, y, width, height, null, true);
            out = new BufferedOutputStream(new FileOutputStream(destPath));
            croppedBitmap.compress(targetFormat, 100, out);
            out.flush();
        } finally {
            // The stream is closed first, then both bitmaps recycled, even when opening the file
            // or compressing fails.
            BitmapUtil.safeClose(out);
            BitmapUtil.safeRecycle(croppedBitmap);
            BitmapUtil.safeRecycle(bitmap);
        }
    }

    @Override
    public void crop(double xRatio, double yRatio, double widthRatio, double heightRatio, String destPath) throws IOException {
        Rect region = BitmapUtil.getRegionByProportion(
                bitmapInfo.getWidth(),
                bitmapInfo.getHeight(),
                xRatio,
                yRatio,
                widthRatio,
                heightRatio);
        crop(region.left, region.top, region.width(), region.height(), destPath);
    }

    @Override
    public void rotate(int angle, String destPath) throws IOException {
        Bitmap bitmap = BitmapUtil.getBitmap(cordova, bitmapInfo.getUri());
        Bitmap rotateBitmap = null;

        OutputStream out = null;

        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);

            // With a rotation matrix createBitmap sizes the result to the rotated bounds, so 90
            // and 270 degrees swap width and height.
            rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            out = new BufferedOutputStream(new FileOutputStream(destPath));
            rotateBitmap.compress(targetFormat, 100, out);
            out.flush();
        } finally {
            BitmapUtil.safeClose(out);
            BitmapUtil.safeRecycle(rotateBitmap);
            BitmapUtil.safeRecycle(bitmap);
        }
    }

    @Override
    public void resize(int width, int height, String destPath) throws IOException {
        Rect scaledRect = BitmapUtil.getScaledDimensions(bitmapInfo.getWidth(), bitmapInfo.getHeight(), width, height);
        int inSampleSize = BitmapUtil.calculateInSampleSize(bitmapInfo.getWidth(), bitmapInfo.getHeight(), scaledRect.width(), scaledRect.height());
        Bitmap bitmap = BitmapUtil.getBitmap(cordova, bitmapInfo.getUri(), inSampleSize);
        Bitmap scaledBitmap = null;

        OutputStream out = null;

        try {
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledRect.width(), scaledRect.height(), true);
            out = new BufferedOutputStream(new FileOutputStream(destPath));
            scaledBitmap.compress(targetFormat, 100, out);
            out.flush();
        } finally {
            BitmapUtil.safeClose(out);
            BitmapUtil.safeRecycle(scaledBitmap);
            BitmapUtil.safeRecycle(bitmap);
        }
    }

    @Override
    public void mergeDrawing(String drawingData, int width, int height, String destPath) throws IOException {
        Rect scaledRect = BitmapUtil.getScaledDimensions(bitmapInfo.getWidth(), bitmapInfo.getHeight(), width, height);
        int inSampleSize = BitmapUtil.calculateInSampleSize(bitmapInfo.getWidth(), bitmapInfo.getHeight(), scaledRect.width(), scaledRect.height());
        Bitmap bitmap = BitmapUtil.getBitmap(cordova, bitmapInfo.getUri(), inSampleSize);
        Bitmap drawing = null;
        Bitmap mergedBitmap = null;

        OutputStream out = null;

        try {
            Rect destRect = new Rect(0, 0, scaledRect.width(), scaledRect.height());
            mergedBitmap = Bitmap.createBitmap(scaledRect.width(), scaledRect.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mergedBitmap);
            canvas.drawBitmap(bitmap, null, destRect, null);
            // Base64.decode throws IllegalArgumentException on malformed input, which propagates
            // after the finally block cleans up.
            byte[] data = Base64.decode(drawingData, Base64.DEFAULT);
            if (data != null) {
                drawing = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            if (drawing != null) {
                canvas.drawBitmap(drawing, null, destRect, null);
            }
            // Detaches the canvas from mergedBitmap before that bitmap is compressed and recycled.
            canvas.setBitmap(null);
            out = new BufferedOutputStream(new FileOutputStream(destPath));
            mergedBitmap.compress(targetFormat, 100, out);
            out.flush();
        } finally {
            BitmapUtil.safeClose(out);
            BitmapUtil.safeRecycle(mergedBitmap);
            BitmapUtil.safeRecycle(drawing);
            BitmapUtil.safeRecycle(bitmap);
        }
    }
}
