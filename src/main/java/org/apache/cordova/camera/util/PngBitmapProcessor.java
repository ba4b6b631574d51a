/*
 * Crops, rotates, resizes and merges a drawing onto a PNG source, writing each result as a PNG.
 * PNG is lossless, so the quality argument of 100 has no effect on `compress`. No EXIF is read, so
 * every operation uses the stored width and height from `bitmapInfo` directly. `rotate` and
 * `mergeDrawing` draw the source through `BitmapUtil.drawToCanvas` onto a new ARGB_8888 bitmap.
 * `resize` decodes a subsampled bitmap and then scales it to the exact target size.
 */
package org.apache.cordova.camera.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.cordova.CordovaInterface;

public final class PngBitmapProcessor implements BitmapProcessor {
    private CordovaInterface cordova;
    private BitmapInfo bitmapInfo;
    private Bitmap.CompressFormat targetFormat;

    public PngBitmapProcessor(CordovaInterface cordova, BitmapInfo bitmapInfo) {
        this.cordova = cordova;
        this.bitmapInfo = bitmapInfo;
        this.targetFormat = Bitmap.CompressFormat.PNG;
    }

    @Override
    public void crop(int x, int y, int width, int height, String uri) throws IOException {
        // The coordinates are taken as stored pixel positions, with no orientation correction.
        Rect frame = new Rect(x, y, x + width, y + height);

        Bitmap bitmap = BitmapUtil.getBitmap(cordova, bitmapInfo.getUri(), frame);

        OutputStream dstStream = null;
        try {
            dstStream = new BufferedOutputStream((new FileOutputStream(uri)));
            bitmap.compress(targetFormat, 100, dstStream);
            dstStream.flush();
        } finally {
            // Recycling happens even when compressing throws, and the stream is closed afterwards.
            BitmapUtil.safeRecycle(bitmap);
            BitmapUtil.safeClose(dstStream);
        }
    }

    @Override
    public void crop(double left, double top, double widthProportion, double heightProportion, String uri) throws IOException {
        // The proportions are applied to the stored width and height.
        Rect frame = BitmapUtil.getRegionByProportion(bitmapInfo.getWidth(), bitmapInfo.getHeight(), left, top, widthProportion, heightProportion);
        crop(frame.left, frame.top, frame.width(), frame.height(), uri);
    }

    @Override
    public void rotate(int angle, String uri) throws IOException {
        // For example, 450 becomes 90; a negative angle such as -90 stays negative, and
        // `postRotate` accepts it.
        int rotation = angle % 360;

        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);

        Rect srcRect = new Rect(0, 0, bitmapInfo.getWidth(), bitmapInfo.getHeight());

        RectF from = new RectF(0, 0, bitmapInfo.getWidth(), bitmapInfo.getHeight());
        RectF to = new RectF();
        // The output is sized to the rotated bounds, so a 200 by 100 source turned by 90 degrees
        // yields 100 by 200.
        matrix.mapRect(to, from);

        int outWidth = Math.round(to.width());
        int outHeight = Math.round(to.height());

        // A new ARGB_8888 bitmap starts fully transparent, so corners left uncovered by a
        // non-right-angle rotation stay transparent.
        Bitmap bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);

        OutputStream dstStream = null;
        try {
            Canvas canvas = new Canvas();

            // setBitmap resets the canvas state, so the transform is applied afterwards
            canvas.setBitmap(bitmap);
            // Translating by the negative bounds origin moves the rotated image, whose bounds can
            // start at negative coordinates, into view.
            canvas.translate(-to.left, -to.top);
            canvas.concat(matrix);
            BitmapUtil.drawToCanvas(cordova, bitmapInfo.getUri(), srcRect, canvas, srcRect);
            canvas.setBitmap(null);

            dstStream = new BufferedOutputStream(new FileOutputStream(uri));
            bitmap.compress(targetFormat, 100, dstStream);
            dstStream.flush();
        } finally {
            BitmapUtil.safeClose(dstStream);
            BitmapUtil.safeRecycle(bitmap);
        }
    }

    @Override
    public void resize(int width, int height, String uri) throws IOException {
        Rect dimensions = BitmapUtil.getScaledDimensions(bitmapInfo.getWidth(), bitmapInfo.getHeight(), width, height);
        // Subsampling only shrinks the decode; `createScaledBitmap` then sets the exact size.
        int inSampleSize = BitmapUtil.calculateInSampleSize(bitmapInfo.getWidth(), bitmapInfo.getHeight(), dimensions.width(), dimensions.height());
        Bitmap bitmap = BitmapUtil.getBitmap(cordova, bitmapInfo.getUri(), inSampleSize);

        Bitmap resizedBitmap = null;
        OutputStream dstStream = null;
        try {
            resizedBitmap = Bitmap.createScaledBitmap(bitmap, dimensions.width(), dimensions.height(), true);

            dstStream = new BufferedOutputStream((new FileOutputStream(uri)));
            resizedBitmap.compress(targetFormat, 100, dstStream);
            dstStream.flush();
        } finally {
            BitmapUtil.safeClose(dstStream);

            BitmapUtil.safeRecycle(resizedBitmap);
            BitmapUtil.safeRecycle(bitmap);
        }
    }

    @Override
    public void mergeDrawing(String drawing, int width, int height, String uri) throws IOException {
        Rect srcFrame = new Rect(0, 0, bitmapInfo.getWidth(), bitmapInfo.getHeight());
        Rect dstFrame = BitmapUtil.getScaledDimensions(bitmapInfo.getWidth(), bitmapInfo.getHeight(), width, height);
        // The output is exactly the target size, and the full source is stretched into it.
        Bitmap dstBitmap = Bitmap.createBitmap(dstFrame.width(), dstFrame.height(), Bitmap.Config.ARGB_8888);
        Bitmap drawingBitmap = null;

        OutputStream dstStream = null;
        try {
            Canvas canvas = new Canvas();
            canvas.setBitmap(dstBitmap);
            BitmapUtil.drawToCanvas(cordova, bitmapInfo.getUri(), srcFrame, canvas, dstFrame);

            // Malformed Base64 makes `decode` throw `IllegalArgumentException`, while undecodable
            // image bytes leave `drawingBitmap` null and skip the overlay.
            byte[] drawingData = Base64.decode(drawing, Base64.DEFAULT);
            if (drawingData != null) {
                drawingBitmap = BitmapFactory.decodeByteArray(drawingData, 0, drawingData.length);
            }
            if (drawingBitmap != null) {
                // The overlay is stretched over the whole output, whatever its own size.
                Rect destination = new Rect(0, 0, dstFrame.width(), dstFrame.height());
                canvas.drawBitmap(drawingBitmap, null, destination, null);
            }

            canvas.setBitmap(null);

            dstStream = new BufferedOutputStream(new FileOutputStream(uri));
            dstBitmap.compress(targetFormat, 100, dstStream);
            dstStream.flush();
        } finally {
            BitmapUtil.safeClose(dstStream);

            BitmapUtil.safeRecycle(drawingBitmap);
            BitmapUtil.safeRecycle(dstBitmap);
        }
    }
}
