/*
 * Checks the bitmap processors end to end on real files. Each test writes a quadrant-coloured
 * image as PNG, JPEG and WEBP and asks BitmapProcessors for the processor that suits the file. It
 * runs crop, rotate, resize or mergeDrawing into a fresh temporary file, then decodes that file
 * and samples pixels well inside each expected quadrant. Colour checks allow lossy drift but
 * demand full opacity. A JPEG with an EXIF rotation shows which operations work on the displayed
 * image and which on the stored one. write and assertPixel are package-visible statics shared with
 * BitmapUtilTest.
 */
package org.apache.cordova.camera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaInterfaceImpl;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapProcessorsTest {
    /**
     * The order matters, because processorMatchesTheMimeType picks entries by index.
     */
    private static final Bitmap.CompressFormat[] FORMATS = {Bitmap.CompressFormat.PNG, Bitmap.CompressFormat.JPEG, Bitmap.CompressFormat.WEBP};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CordovaInterface cordova;

    @Before
    public void setUp() {
        cordova = new CordovaInterfaceImpl(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /** An 80x40 image in quadrants: red top-left, green top-right, blue bottom-left, yellow bottom-right. */
    private static Bitmap quadrants() {
        Bitmap bitmap = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 80; x++) {
                // The split falls at column 40 and row 20, so each quadrant is 40x20 and scaled or
                // rotated results can be sampled far from the seams.
                bitmap.setPixel(x, y, y < 20 ? (x < 40 ? Color.RED : Color.GREEN) : (x < 40 ? Color.BLUE : Color.YELLOW));
            }
        }
        return bitmap;
    }

    private String write(Bitmap bitmap, Bitmap.CompressFormat format) throws Exception {
        return write(folder, bitmap, format);
    }

    static String write(TemporaryFolder folder, Bitmap bitmap, Bitmap.CompressFormat format) throws Exception {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the lossy formats close to the flat colours, and a failed compress
            // stops the test here instead of leaving an empty file.
            assertTrue(bitmap.compress(format, 100, out));
        }
        return file.getPath();
    }

    private String out() throws Exception {
        // An empty temporary file whose path a processor writes its result to.
        return folder.newFile().getPath();
    }

    private static Bitmap read(String path) throws Exception {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    static void assertPixel(int colour, Bitmap bitmap, int x, int y) {
        int pixel = bitmap.getPixel(x, y);
        String where = String.format("pixel %d,%d is %08x, not %08x", x, y, pixel, colour);
        // A drift under 40 in each channel absorbs JPEG and WEBP artefacts, while alpha must be
        // exactly 255 so a transparent drawing pixel cannot show through.
        assertTrue(where, Math.abs(Color.red(pixel) - Color.red(colour)) < 40);
        assertTrue(where, Math.abs(Color.green(pixel) - Color.green(colour)) < 40);
        assertTrue(where, Math.abs(Color.blue(pixel) - Color.blue(colour)) < 40);
        assertEquals(where, 255, Color.alpha(pixel));
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width + "x" + height, width, bitmap.getWidth());
        assertEquals(width + "x" + height, height, bitmap.getHeight());
    }

    /** A 2x1 PNG: its left pixel transparent, its right one white. */
    private static String drawing() {
        Bitmap drawing = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        // createBitmap starts every pixel transparent, so only pixel 1 needs setting.
        drawing.setPixel(1, 0, Color.WHITE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        drawing.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
    }

    private static int orientation(String path) throws Exception {
        // Reads 0 when the file has no orientation tag.
        return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
    }

    @Test
    public void processorMatchesTheMimeType() throws Exception {
        Bitmap image = quadrants();
        // PNG and JPEG get their own processors, and WEBP falls to the default one.
        assertEquals(PngBitmapProcessor.class, BitmapProcessors.bitmapProcessor(cordova, write(image, FORMATS[0])).getClass());
        assertEquals(JpgBitmapProcessor.class, BitmapProcessors.bitmapProcessor(cordova, write(image, FORMATS[1])).getClass());
        assertEquals(DefaultBitmapProcessor.class, BitmapProcessors.bitmapProcessor(cordova, write(image, FORMATS[2])).getClass());
    }

    @Test
    public void cropByPixelsAndByProportions() throws Exception {
        for (Bitmap.CompressFormat format : FORMATS) {
            BitmapProcessor processor = BitmapProcessors.bitmapProcessor(cordova, write(quadrants(), format));
            String pixels = out();
            // The four numbers are left, top, width and height, so 40, 0, 40, 20 selects the green
            // top-right quadrant.
            processor.crop(40, 0, 40, 20, pixels);
            Bitmap green = read(pixels);
            assertSize(40, 20, green);
            assertPixel(Color.GREEN, green, 20, 10);

            String proportions = out();
            // Given fractions, the same method selects its region by proportion of the image.
            processor.crop(0.26, 0.5, 0.5, 0.75, proportions);
            Bitmap bottom = read(proportions);
            // x from floor(20.8) to ceil(60.8); y from 20 to 50, clipped to 40.
            assertSize(41, 20, bottom);
            // Column 5 is source column 25, which is blue, and column 35 is source column 55,
            // which is yellow.
            assertPixel(Color.BLUE, bottom, 5, 10);
            assertPixel(Color.YELLOW, bottom, 35, 10);
        }
    }

    @Test
    public void rotateTurnsTheTopEdgeToTheRight() throws Exception {
        for (Bitmap.CompressFormat format : FORMATS) {
            String rotated = out();
            BitmapProcessors.bitmapProcessor(cordova, write(quadrants(), format)).rotate(90, rotated);
            Bitmap bitmap = read(rotated);
            assertSize(40, 80, bitmap);
            // Rotating by 90 maps source (x, y) to (39 − y, x), so red from the top-left lands
            // top-right, green bottom-right and blue top-left.
            assertPixel(Color.RED, bitmap, 30, 10);
            assertPixel(Color.GREEN, bitmap, 30, 60);
            assertPixel(Color.BLUE, bitmap, 10, 10);
        }
    }

    @Test
    public void resizeKeepsTheAspectAndNeverScalesUp() throws Exception {
        for (Bitmap.CompressFormat format : FORMATS) {
            BitmapProcessor processor = BitmapProcessors.bitmapProcessor(cordova, write(quadrants(), format));
            String small = out();
            processor.resize(20, 20, small);
            Bitmap bitmap = read(small);
            // Fitting 80x40 into a 20x20 box scales it by a quarter to 20x10, so (4, 2) and (15,
            // 7) come from source (16, 8) and (60, 28).
            assertSize(20, 10, bitmap);
            assertPixel(Color.RED, bitmap, 4, 2);
            assertPixel(Color.YELLOW, bitmap, 15, 7);

            String large = out();
            processor.resize(200, 200, large);
            // A box larger than the image leaves the image at its stored size.
            assertSize(80, 40, read(large));
        }
    }

    @Test
    public void mergeDrawingLaysTheDrawingOverTheImage() throws Exception {
        for (Bitmap.CompressFormat format : FORMATS) {
            String merged = out();
            BitmapProcessors.bitmapProcessor(cordova, write(quadrants(), format)).mergeDrawing(drawing(), 40, 40, merged);
            Bitmap bitmap = read(merged);
            // The expected result is the image fitted to the 40x40 box, giving 40x20, with the 2x1
            // drawing stretched over it: the left half shows the image and the right half is
            // white.
            assertSize(40, 20, bitmap);
            assertPixel(Color.RED, bitmap, 8, 4);
            assertPixel(Color.BLUE, bitmap, 8, 15);
            assertPixel(Color.WHITE, bitmap, 30, 4);
            assertPixel(Color.WHITE, bitmap, 30, 15);
        }
    }

    /**
     * Stored 80x40 with orientation 6 shows as 40x80: blue top-left, red top-right, yellow
     * bottom-left, green bottom-right.
     */
    @Test
    public void jpegWithExifOrientationWorksInDisplayedSpace() throws Exception {
        String source = write(quadrants(), Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(source);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        BitmapProcessor processor = BitmapProcessors.bitmapProcessor(cordova, source);

        String resized = out();
        // The displayed 40x80 fitted into 20x100 halves to 20x40, and the colours checked follow
        // the displayed layout.
        processor.resize(20, 100, resized);
        Bitmap upright = read(resized);
        assertSize(20, 40, upright);
        assertPixel(Color.BLUE, upright, 5, 5);
        assertPixel(Color.RED, upright, 15, 5);
        assertPixel(Color.GREEN, upright, 15, 35);
        // The resized output is written upright, so its orientation tag reads normal.
        assertEquals(ExifInterface.ORIENTATION_NORMAL, orientation(resized));

        String merged = out();
        processor.mergeDrawing(drawing(), 40, 80, merged);
        Bitmap drawn = read(merged);
        assertSize(40, 80, drawn);
        assertPixel(Color.BLUE, drawn, 8, 10);
        assertPixel(Color.YELLOW, drawn, 8, 60);
        assertPixel(Color.WHITE, drawn, 30, 10);
        assertEquals(ExifInterface.ORIENTATION_NORMAL, orientation(merged));

        // The displayed top-right quadrant is the stored top-left one, kept as stored.
        String cropped = out();
        // Displayed columns 20 to 40 become stored rows 0 to 20, and displayed rows 0 to 40 become
        // stored columns 0 to 40.
        processor.crop(20, 0, 20, 40, cropped);
        Bitmap stored = read(cropped);
        assertSize(40, 20, stored);
        assertPixel(Color.RED, stored, 20, 10);
        // The cropped file keeps the rotation tag, so viewers still turn it upright.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, orientation(cropped));

        String rotated = out();
        processor.rotate(90, rotated);
        Bitmap turned = read(rotated);
        // The 90-degree turn applies to the displayed image, which is 180 degrees from the stored
        // pixels, so displayed blue top-left ends at (60, 10) and red sits below it at (60, 30).
        assertSize(80, 40, turned);
        assertPixel(Color.BLUE, turned, 60, 10);
        assertPixel(Color.RED, turned, 60, 30);
    }
}
