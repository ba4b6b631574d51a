/*
 * Crops, rotates, resizes and merges a drawing onto a JPEG source, writing each result as a JPEG
 * at quality 100. The constructor reads the source EXIF once and keeps its orientation angle and
 * the dimensions that `normalizeDimensions` derives from it. Callers' coordinates and target sizes
 * are taken in that oriented space. `crop` converts regions back to the stored pixels and re-saves
 * the original EXIF. `resize` and `mergeDrawing` rotate the pixels themselves and then save the
 * shared `exif` with its orientation reset, which changes that object for any later call.
 */
package org.apache.cordova.camera.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.camera.ExifHelper;

public final class JpgBitmapProcessor implements BitmapProcessor {
    private CordovaInterface cordova;
    private BitmapInfo bitmapInfo;
    private Bitmap.CompressFormat targetFormat;
    /**
     * EXIF orientation from `getOrientation`, added to every rotation and used to map regions
     * between oriented and stored coordinates.
     */
    private int angle;
    /**
     * Source size after `normalizeDimensions` applies `angle`; proportional crops and target sizes
     * are measured against it.
     */
    private Rect dimensions;
    /**
     * Shared by `resize` and `mergeDrawing`, which both call `resetOrientation` on it before
     * saving.
     */
    private ExifHelper exif;

    public JpgBitmapProcessor(CordovaInterface cordova, BitmapInfo bitmapInfo) {
        this.cordova = cordova;
        this.bitmapInfo = bitmapInfo;
        this.targetFormat = Bitmap.CompressFormat.JPEG;

        this.exif = ExifUtil.loadExif(bitmapInfo.getUri());
        this.angle = exif.getOrientation();
        this.dimensions = normalizeDimensions(bitmapInfo.getWidth(), bitmapInfo.getHeight(), exif.getOrientation());
    }

    @Override
    public void crop(int x, int y, int width, int height, String uri) throws IOException {
        Rect frame = new Rect(x, y, x + width, y + height);
        // At angle 0 the oriented and stored coordinates coincide, so the frame is only converted
        // for a rotated source.
        if (angle != 0) {
            frame = BitmapUtil.restoreRotatedRegion(bitmapInfo.getWidth(), bitmapInfo.getHeight(), angle, frame);
        }

        Bitmap bitmap = BitmapUtil.getBitmap(cordova, bitmapInfo.getUri(), frame);

        OutputStream dstStream = null;
        try {
            // The uri is opened as a file path, and any existing file there is truncated.
            dstStream = new BufferedOutputStream((new FileOutputStream(uri)));
            bitmap.compress(targetFormat, 100, dstStream);
            dstStream.flush();
        } finally {
            // The bitmap is recycled even when compressing throws, and the stream is closed after
            // it.
            BitmapUtil.safeRecycle(bitmap);
            BitmapUtil.safeClose(dstStream);
        }

        // The cropped pixels keep the stored orientation, so the source EXIF is read again (resize
        // and mergeDrawing reset the loaded one) and written back with its orientation unchanged.
        ExifUtil.saveExif(uri, ExifUtil.loadExif(bitmapInfo.getUri()));
    }

    @Override
    public void crop(double left, double top, double width, double height, String uri) throws IOException {
        // The region is computed from the oriented `dimensions`, so it lands in the same space the
        // int overload expects.
        Rect frame = BitmapUtil.getRegionByProportion(dimensions.width(), dimensions.height(), left, top, width, height);
        crop(frame.left, frame.top, frame.width(), frame.height(), uri);
    }

    @Override
    public void rotate(int angle, String dstUri) throws IOException {
        // Copying is skipped when the destination is the source itself; otherwise the copy is then
        // overwritten by the stream opened with append set to false.
        if (!TextUtils.equals(bitmapInfo.getUri(), dstUri)) {
            BitmapUtil.copy(cordova, bitmapInfo.getUri(), dstUri);
        }

        // The requested angle is added to the EXIF angle, for example 270 + 180 = 450, and 450 %
        // 360 = 90; a negative sum keeps its sign under Java's %.
        int rotation = (this.angle + angle) % 360;

        Bitmap srcBitmap = BitmapUtil.getBitmap(cordova, bitmapInfo.getUri());
        Bitmap dstBitmap = null;
        OutputStream dstStream = null;

        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);

            dstBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);

            // No EXIF is saved after this write, so the result relies only on the rotated pixels.
            dstStream = new BufferedOutputStream(new FileOutputStream(dstUri, false));
            dstBitmap.compress(targetFormat, 100, dstStream);
            dstStream.flush();
        } finally {
            BitmapUtil.safeClose(dstStream);

            BitmapUtil.safeRecycle(dstBitmap);
            BitmapUtil.safeRecycle(srcBitmap);
        }
    }

    @Override
    public void resize(int width, int height, String uri) throws IOException {
        Rect dstDimensions = BitmapUtil.getScaledDimensions(dimensions.width(), dimensions.height(), width, height);
        int inSampleSize = BitmapUtil.calculateInSampleSize(dimensions.width(), dimensions.height(), dstDimensions.width(), dstDimensions.height());
        Bitmap bitmap = BitmapUtil.getBitmap(cordova, bitmapInfo.getUri(), inSampleSize);
        // This local shadows the field and holds the decoded, possibly subsampled size in oriented
        // form, so both scale factors compare oriented widths with oriented heights.
        Rect dimensions = normalizeDimensions(bitmap.getWidth(), bitmap.getHeight(), angle);
        Bitmap resizedBitmap = null;
        OutputStream dstStream = null;

        try {
            float scaleWidth = ((float) dstDimensions.width() / dimensions.width());
            float scaleHeight = ((float) dstDimensions.height() / dimensions.height());

            Matrix matrix = new Matrix();
            matrix.postRotate(this.angle);
            // `postScale` after `postRotate` scales along the already-rotated axes, which is why
            // the factors come from the oriented sizes.
            matrix.postScale(scaleWidth, scaleHeight);

            resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            dstStream = new BufferedOutputStream((new FileOutputStream(uri)));
            resizedBitmap.compress(targetFormat, 100, dstStream);
            dstStream.flush();
        } finally {
            BitmapUtil.safeClose(dstStream);

            BitmapUtil.safeRecycle(resizedBitmap);
            BitmapUtil.safeRecycle(bitmap);
        }

        // The pixels are now upright, so the orientation tag is cleared before the EXIF is copied
        // to the output.
        exif.resetOrientation();
        ExifUtil.saveExif(uri, exif);
    }

    @Override
    public void mergeDrawing(String drawing, int width, int height, String uri) throws IOException {
        Rect srcFrame = new Rect(0, 0, bitmapInfo.getWidth(), bitmapInfo.getHeight());
        Rect dstFrame = BitmapUtil.getScaledDimensions(dimensions.width(), dimensions.height(), width, height);

        Rect bmpFrame = new Rect(dstFrame);
        // The oriented target size is turned back into stored orientation, and `offsetTo` keeps
        // only its size at the origin.
        if (angle != 0) {
            bmpFrame = BitmapUtil.restoreRotatedRegion(bitmapInfo.getWidth(), bitmapInfo.getHeight(), angle, bmpFrame);
            bmpFrame.offsetTo(0, 0);
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        RectF from = new RectF(bmpFrame);
        RectF to = new RectF();
        // For example, frame (0,0,200,100) rotated 90 degrees maps to bounds (-100,0,0,200),
        // giving an output of 100 by 200.
        matrix.mapRect(to, from);

        int outWidth = Math.round(to.width());
        int outHeight = Math.round(to.height());

        Bitmap dstBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Bitmap drawingBitmap = null;

        OutputStream dstStream = null;
        try {
            Canvas canvas = new Canvas();
            canvas.setBitmap(dstBitmap);

            canvas.save();
            // Translating by the negative bounds origin moves the rotated frame into the output
            // bitmap's visible area.
            canvas.translate(-to.left, -to.top);
            canvas.concat(matrix);

            BitmapUtil.drawToCanvas(cordova, bitmapInfo.getUri(), srcFrame, canvas, bmpFrame);

            // Restoring drops the rotation so the overlay is placed in plain output coordinates.
            canvas.restore();

            // `Base64.decode` throws `IllegalArgumentException` on malformed input; if
            // `decodeByteArray` cannot decode the bytes it returns null and the overlay is
            // skipped.
            byte[] drawingData = Base64.decode(drawing, Base64.DEFAULT);
            if (drawingData != null) {
                drawingBitmap = BitmapFactory.decodeByteArray(drawingData, 0, drawingData.length);
            }
            if (drawingBitmap != null) {
                // The overlay is stretched to the oriented target size at the origin.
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

        exif.resetOrientation();
        ExifUtil.saveExif(uri, exif);
    }


    /**
     * Builds a rectangle at the origin and passes it through `rotateRegion` only when `angle` is
     * non-zero.
     */
    private static Rect normalizeDimensions(int width, int height, int angle) {
        Rect rect = new Rect(0, 0, width, height);

        if (angle != 0) {
            rect = BitmapUtil.rotateRegion(rect, angle);
        }

        return rect;
    }
}
