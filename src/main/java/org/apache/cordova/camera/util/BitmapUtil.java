/*
 * Static helpers that read images through Cordova's URI-to-stream helper and then measure, decode,
 * map regions and draw them. getBitmapInfo decodes bounds only; the getBitmap overloads decode the
 * whole image, a subsampled version or one rectangle. The rectangle helpers turn fractional or
 * rotated regions into pixel rectangles, and calculateInSampleSize with getScaledDimensions decide
 * how far to subsample and the final size. drawToCanvas combines these to copy a large image onto
 * a canvas in horizontal strips of about one megapixel, so the full image is never held in memory
 * at once. Each method that opens a stream closes it in a finally block.
 */
package org.apache.cordova.camera.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.camera.FileHelper;

public final class BitmapUtil {
    // Number of pixels decoded per chunk when drawing a bitmap piecewise
    private static final int BITMAP_CHUNK_SIZE_1_MP = 1024 * 1024;


    /**
     * Only the header is parsed because inJustDecodeBounds is set, so no pixel memory is
     * allocated; results come back in the options fields, and outMimeType is null when the format
     * is not recognised.
     */
    public static BitmapInfo getBitmapInfo(CordovaInterface cordova, String bitmapUri) throws IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        InputStream in = null;

        try {
            in = FileHelper.getInputStreamFromUriString(bitmapUri, cordova);
            // The returned bitmap is ignored; in bounds-only mode the decoder fills options
            // instead of returning pixels.
            BitmapFactory.decodeStream(in, null, options);

            return BitmapInfo.builder()
                    .uri(bitmapUri)
                    .mimeType(options.outMimeType)
                    .width(options.outWidth)
                    .height(options.outHeight)
                    .build();
        } finally {
            safeClose(in);
        }
    }

    /**
     * Decodes at full resolution, so memory grows with width times height; returns what
     * BitmapFactory returns, null when the stream cannot be decoded.
     */
    public static Bitmap getBitmap(CordovaInterface cordova, String bitmapUri) throws IOException {
        InputStream fileStream = null;
        
        try {
            fileStream = FileHelper.getInputStreamFromUriString(bitmapUri, cordova);
            return BitmapFactory.decodeStream(fileStream);
        } finally {
            safeClose(fileStream);
        }
    }

    public static Bitmap getBitmap(CordovaInterface cordova, String bitmapUri, int inSampleSize) throws IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 4 keeps every fourth pixel in each direction, for example decoding a
        // 4000x3000 image as 1000x750, a sixteenth of the memory.
        options.inSampleSize = inSampleSize;

        InputStream fileStream = null;

        try {
            fileStream = FileHelper.getInputStreamFromUriString(bitmapUri, cordova);
            return BitmapFactory.decodeStream(fileStream, null, options);
        } finally {
            safeClose(fileStream);
        }
    }

    /**
     * The region is in pixel coordinates of the full image, and only those pixels are decoded.
     */
    public static Bitmap getBitmap(
            CordovaInterface cordova,
            String bitmapUri,
            Rect region) throws IOException {

        InputStream fileStream = null;
        BitmapRegionDecoder bitmapRegionDecoder = null;

        try {
            fileStream = FileHelper.getInputStreamFromUriString(bitmapUri, cordova);
            bitmapRegionDecoder = BitmapRegionDecoder.newInstance(fileStream, false);
            return bitmapRegionDecoder.decodeRegion(region, null);
        } finally {
            // The decoder is released before its source stream is closed, the reverse of the order
            // they were opened in.
            safeRecycle(bitmapRegionDecoder);
            safeClose(fileStream);
        }
    }

    /**
     * Swallows any failure so cleanup in a finally block cannot replace an exception that is
     * already propagating; the two safeRecycle overloads below work the same way.
     */
    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try { closeable.close(); } catch (Exception ex) { /* Ignore error */ }
        }
    }

    public static void safeRecycle(Bitmap bitmap) {
        if (bitmap != null) {
            try { bitmap.recycle(); } catch (Exception ex) { /* Ignore error */ }
        }
    }

    public static void safeRecycle(BitmapRegionDecoder bitmapRegionDecoder) {
        if (bitmapRegionDecoder != null) {
            try { bitmapRegionDecoder.recycle(); } catch (Exception ex) { /* Ignore error */ }
        }
    }

    /**
     * Rotates the rectangle about the origin, not its centre, and returns the integer bounding
     * box, which can have negative coordinates. Example: (0,0,100,50) at 90 degrees maps its
     * corners to x from -50 to 0 and y from 0 to 100, giving (-50,0,0,100).
     */
    public static Rect rotateRegion(Rect region, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        RectF rotatedRect = new RectF(region);
        matrix.mapRect(rotatedRect);

        Rect rotatedRegion = new Rect();
        // roundOut rounds left and top down and right and bottom up, so the integer rectangle
        // never loses a partial pixel.
        rotatedRect.roundOut(rotatedRegion);

        return rotatedRegion;
    }

    /**
     * Maps a region given in the coordinates of the rotated image back to the unrotated width by
     * height image.
     */
    public static Rect restoreRotatedRegion(final int width, final int height, final int angle, Rect rotatedRegion) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        RectF rect = new RectF(0, 0, width, height);
        RectF transRect = new RectF();
        matrix.mapRect(transRect, rect);

        // The rotated full image is shifted so its bounding box starts at 0,0; inverting this
        // matrix undoes both shift and rotation. Example: 100x50 at 90 degrees has bounds
        // (-50,0,0,100), so the shift is +50 in x, and a rotated region (0,0,50,10) maps back to
        // (0,0,10,50), the left 10 columns of the original.
        matrix.postTranslate(-transRect.left, -transRect.top);

        Matrix invertMatrix = new Matrix();
        matrix.invert(invertMatrix);

        RectF region = new RectF();
        invertMatrix.mapRect(region, new RectF(rotatedRegion));

        // Clips the mapped region to the original image.
        region.intersect(0, 0, width, height);

        Rect invertedRegion = new Rect();
        region.roundOut(invertedRegion);

        return invertedRegion;
    }

    /**
     * Ratios are fractions of the bitmap size; start edges are floored and end edges ceiled so
     * partial pixels are included, then the result is clipped. Example: 1000x800 with x 0.25, y
     * 0.25, width 0.5, height 0.5 gives (250,200,750,600); with x 0.75 and width 0.5 the right
     * edge 1250 is clipped to 1000.
     */
    public static Rect getRegionByProportion(
            int bitmapWidth,
            int bitmapHeight,
            double xRatio,
            double yRatio,
            double widthRatio,
            double heightRatio) {
        Rect region = new Rect(
                (int) Math.floor(bitmapWidth * xRatio),
                (int) Math.floor(bitmapHeight * yRatio),
                (int) Math.ceil(bitmapWidth * (xRatio + widthRatio)),
                (int) Math.ceil(bitmapHeight * (yRatio + heightRatio)));
        region.intersect(0, 0, bitmapWidth, bitmapHeight);
        return region;
    }

    /**
     * Returns the largest power of two that still leaves the halved image at least the desired
     * size in both dimensions, or 1 when the image is not larger. Example: 4000x3000 to 1000x750
     * has halves 2000x1500; the loop passes at 1 and 2 and stops at 4 because 500 is below 1000,
     * so the result is 4 and the decode is 1000x750.
     */
    public static int calculateInSampleSize(int originWidth, int originHeight, int desiredWidth, int desiredHeight) {
        int inSampleSize = 1;

        if (originHeight > desiredHeight || originWidth > desiredWidth) {
            final int halfHeight = originHeight / 2;
            final int halfWidth = originWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= desiredHeight && (halfWidth / inSampleSize) >= desiredWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Fits the image into the desired box keeping its aspect ratio; a non-positive desired
     * dimension leaves that side free, and both non-positive keep the original size. Integer
     * division truncates. Example: 4000x3000 into 1000x1000 has ratio 1.33 above 1, so width
     * binds: 1000 by 1000*3000/4000 = 750.
     */
    public static Rect getScaledDimensions(int width, int height, int desiredWidth, int desiredHeight) {

        int scaledWidth = width;
        int scaledHeight = height;

        if (desiredWidth > 0 && desiredHeight <= 0) {
            scaledWidth = desiredWidth;
            scaledHeight = desiredWidth * height / width;
        } else if (desiredWidth <= 0 && desiredHeight > 0) {
            scaledWidth = desiredHeight * width / height;
            scaledHeight = desiredHeight;
        } else if (desiredWidth > 0 && desiredHeight > 0) {
            final double newRatio = desiredWidth / (double) desiredHeight;
            final double origRatio = width / (double) height;

            if (origRatio > newRatio) {
                scaledWidth = desiredWidth;
                scaledHeight = desiredWidth * height / width;
            } else {
                scaledWidth = desiredHeight * width / height;
                scaledHeight = desiredHeight;
            }
        }

        // We don't want to scale up if desired dimension is larger than original image.
        if (scaledWidth > width || scaledHeight > height) {
            // Both sides revert together so the aspect ratio is kept; a 500x400 image asked for
            // width 800 stays 500x400 rather than 800x640.
            scaledWidth = width;
            scaledHeight = height;
        }

        return new Rect(0, 0, scaledWidth, scaledHeight);
    }

    /**
     * Copies the source bytes unchanged, so the file keeps its format and metadata; the
     * destination file is created or truncated.
     */
    public static void copy(CordovaInterface cordova, String srcUri, String dstPath) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = FileHelper.getInputStreamFromUriString(srcUri, cordova);
            os = new BufferedOutputStream(new FileOutputStream(dstPath));

            byte[] buffer = new byte[4096];
            int len;

            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }

            // Flushing here lets a write error surface as an exception, whereas a failure inside
            // close would be hidden by safeClose.
            os.flush();
        } finally {
            BitmapUtil.safeClose(os);
            BitmapUtil.safeClose(is);
        }
    }

    /**
     * Returns how many source rows one strip spans so that it decodes to about
     * BITMAP_CHUNK_SIZE_1_MP pixels after subsampling. Example: width 4000 and sample size 2 give
     * round(2*1048576/4000) = 524 sampled rows, times 2 = 1048 source rows, which decode to
     * 2000x524, about 1,048,000 pixels.
     */
    public static int getBitmapHeightStep(int bitmapWidth, int bitmapHeight, int inSampleSize) {
        int heightStep = (int) Math.round(inSampleSize * (double) BITMAP_CHUNK_SIZE_1_MP / bitmapWidth);

        // Converting back to source rows makes the step a multiple of the sample size.
        heightStep *= inSampleSize;

        // Very wide images can round the step to zero; at least one row keeps the loop in
        // drawToCanvas advancing.
        if (heightStep == 0) {
            heightStep = 1;
        }

        if (heightStep > bitmapHeight) {
            heightStep = bitmapHeight;
        }

        return heightStep;
    }

    /**
     * Only the width and height of srcRect and dstRect are used: strips are read from image rows
     * starting at 0,0 and drawn into the canvas starting at 0,0, each stretched to its destination
     * strip.
     */
    public static void drawToCanvas(
            CordovaInterface cordova,
            String uri,
            Rect srcRect,
            Canvas dstCanvas,
            Rect dstRect) throws IOException {

        // Subsamples by the largest power of two that keeps the decoded image at least the
        // destination size, leaving the final scaling to drawBitmap.
        int inSampleSize = calculateInSampleSize(
                srcRect.width(),
                srcRect.height(),
                dstRect.width(),
                dstRect.height());
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;

        InputStream inputStream = null;
        BitmapRegionDecoder bitmapRegionDecoder = null;

        try {
            inputStream = FileHelper.getInputStreamFromUriString(uri, cordova);
            bitmapRegionDecoder = BitmapRegionDecoder.newInstance(inputStream, false);

            int srcHStep = getBitmapHeightStep(srcRect.width(), srcRect.height(), inSampleSize);
            // Destination rows per strip follow the width ratio; example: srcHStep 1048, source
            // width 4000 and destination width 1000 give 262.
            int dstHStep = (int) Math.round((double) srcHStep * dstRect.width() / srcRect.width());

            Rect srcChunk = new Rect(0, 0, srcRect.width(), srcHStep);
            Rect dstChunk = new Rect(0, 0, dstRect.width(), dstHStep);

            // Source and destination advance in lockstep, and the loop ends when either runs out
            // of rows.
            for (int srcTop = 0, dstTop = 0; srcTop < srcRect.height() && dstTop < dstRect.height(); srcTop += srcHStep, dstTop += dstHStep) {
                srcChunk.offsetTo(0, srcTop);
                dstChunk.offsetTo(0, dstTop);
                if (!srcChunk.intersect(0, 0, srcRect.width(), srcRect.height()) || !dstChunk.intersect(0, 0, dstRect.width(), dstRect.height())) {
                    continue;
                }

                // The last strip is stretched to cover every remaining row on both sides, so
                // rounding in dstHStep leaves no unpainted band at the bottom and no source rows
                // are dropped.
                if ((srcTop + srcHStep) >= srcRect.height() || (dstTop + dstHStep) >= dstRect.height()) {
                    srcChunk.set(0, srcTop, srcRect.width(), srcRect.height());
                    dstChunk.set(0, dstTop, dstRect.width(), dstRect.height());
                }

                Bitmap slice = bitmapRegionDecoder.decodeRegion(srcChunk, options);

                // When the decoder returns null for a strip it retries once with the bottom row
                // removed; if that also fails, the strip is skipped and that band of the canvas is
                // left as it was.
                if (slice == null) {
                    Rect srcChunkShorten = new Rect(srcChunk.left, srcChunk.top, srcChunk.right, srcChunk.bottom - 1);
                    if (!srcChunkShorten.isEmpty()) {
                        slice = bitmapRegionDecoder.decodeRegion(srcChunkShorten, options);
                    }
                }

                if (slice != null) {
                    try {
                        dstCanvas.drawBitmap(slice, null, dstChunk, null);
                    } finally {
                        // Each slice is recycled right after drawing, so at most one strip's
                        // pixels are held at a time.
                        BitmapUtil.safeRecycle(slice);
                    }
                }
            }
        } finally {
            BitmapUtil.safeRecycle(bitmapRegionDecoder);
            BitmapUtil.safeClose(inputStream);
        }
    }
}
