/*
 * Unit-checks the arithmetic that BitmapUtil and ExifUtil supply to the processors. It covers
 * fitting sizes, choosing a decode sample, turning proportions and displayed rectangles into
 * stored pixel regions, and sizing decode strips. One further test draws a whole image taller than
 * a single strip, and each expected value is a small worked case.
 */
package org.apache.cordova.camera.util;

import static org.apache.cordova.camera.util.BitmapProcessorsTest.assertPixel;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import org.apache.cordova.CordovaInterfaceImpl;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void scaledDimensionsFitTheBoxWithoutScalingUp() {
        assertEquals(new Rect(0, 0, 1000, 750), BitmapUtil.getScaledDimensions(4000, 3000, 1000, 1000));
        assertEquals(new Rect(0, 0, 750, 1000), BitmapUtil.getScaledDimensions(3000, 4000, 1000, 1000));
        // A bound of zero or below counts as no bound: 800 wide alone gives 800x600, and 300 high
        // alone gives 400x300.
        assertEquals(new Rect(0, 0, 800, 600), BitmapUtil.getScaledDimensions(4000, 3000, 800, 0));
        assertEquals(new Rect(0, 0, 400, 300), BitmapUtil.getScaledDimensions(4000, 3000, -1, 300));
        assertEquals(new Rect(0, 0, 4000, 3000), BitmapUtil.getScaledDimensions(4000, 3000, 0, 0));
        assertEquals(new Rect(0, 0, 4000, 3000), BitmapUtil.getScaledDimensions(4000, 3000, 8000, 0));
    }

    @Test
    public void inSampleSizeIsTheLargestPowerOfTwoThatStaysAtOrAboveTheTarget() {
        assertEquals(4, BitmapUtil.calculateInSampleSize(4000, 3000, 1000, 750));
        // Sample 2 gives 2000x1500, which still covers 1500x1500, while sample 4 would give
        // 1000x750.
        assertEquals(2, BitmapUtil.calculateInSampleSize(4000, 3000, 1500, 1500));
        assertEquals(1, BitmapUtil.calculateInSampleSize(4000, 3000, 4000, 3000));
    }

    @Test
    public void regionByProportionFloorsItsStartCeilsItsEndAndClips() {
        // 0.1234 of 1000 floors to 123, and the end at 623.4 ceils to 624.
        assertEquals(new Rect(123, 0, 624, 500), BitmapUtil.getRegionByProportion(1000, 500, 0.1234, 0, 0.5, 1));
        assertEquals(new Rect(800, 400, 1000, 500), BitmapUtil.getRegionByProportion(1000, 500, 0.8, 0.8, 0.5, 0.5));
    }

    @Test
    public void rotatedRegionMapsBackOntoTheStoredImage() {
        // With a 90-degree rotation, displayed rows 0 to 10 are stored columns 0 to 10, and
        // displayed columns 0 to 50 are stored rows 50 down to 0.
        assertEquals(new Rect(0, 0, 10, 50), BitmapUtil.restoreRotatedRegion(100, 50, 90, new Rect(0, 0, 50, 10)));
        assertEquals(new Rect(90, 40, 100, 50), BitmapUtil.restoreRotatedRegion(100, 50, 180, new Rect(0, 0, 10, 10)));
        // Clipped to the stored image.
        assertEquals(new Rect(0, 0, 10, 50), BitmapUtil.restoreRotatedRegion(100, 50, 90, new Rect(-20, -20, 70, 10)));
    }

    @Test
    public void heightStepHoldsAboutOneMegapixelWithinTheImage() {
        // At sample 2 the 1048 rows decode to 524 rows of 2000 pixels, about one megapixel; a
        // 500-row image caps the step at 500, and a 10,000,000-wide image still gets one row.
        assertEquals(1048, BitmapUtil.getBitmapHeightStep(4000, 5000, 2));
        assertEquals(500, BitmapUtil.getBitmapHeightStep(4000, 500, 2));
        assertEquals(1, BitmapUtil.getBitmapHeightStep(10000000, 10, 1));
    }

    @Test
    public void drawToCanvasDrawsAnImageTallerThanOneStripWhole() throws Exception {
        // Width 2048 gives source strips of 512 rows: 512, 512 and 176.
        Bitmap image = Bitmap.createBitmap(2048, 1200, Bitmap.Config.ARGB_8888);
        // eraseColor fills the image blue, then a default Paint draws the top 600 rows black.
        image.eraseColor(Color.BLUE);
        new Canvas(image).drawRect(0, 0, 2048, 600, new Paint());
        String path = BitmapProcessorsTest.write(folder, image, Bitmap.CompressFormat.PNG);

        // Into 1500 wide, each 512-row strip takes 375 rows: the last one must stretch to row 1190.
        Bitmap drawn = Bitmap.createBitmap(1500, 1190, Bitmap.Config.ARGB_8888);
        BitmapUtil.drawToCanvas(new CordovaInterfaceImpl(Robolectric.buildActivity(Activity.class).get()), path,
                new Rect(0, 0, 2048, 1200), new Canvas(drawn), new Rect(0, 0, 1500, 1190));

        for (int y : new int[] {0, 374, 375, 420}) {
            // Source row 600 falls 88 rows into the second strip, about row 439 here, so row 420
            // is black and 460 blue. Rows 374/375 and 749/750 sit on strip seams, and 1189 shows
            // the last strip reaching the bottom.
            assertPixel(Color.BLACK, drawn, 1000, y);
        }
        for (int y : new int[] {460, 749, 750, 1189}) {
            assertPixel(Color.BLUE, drawn, 1499, y);
        }
    }

    @Test
    public void exifOrientationForAnyAngle() {
        // Angles reduce modulo 360 to EXIF codes: −90 as 270 gives 8, 450 as 90 gives 6, 180 gives
        // 3, and 45 gives 1, which is normal.
        assertEquals(8, ExifUtil.getExifOrientation(-90));
        assertEquals(6, ExifUtil.getExifOrientation(450));
        assertEquals(3, ExifUtil.getExifOrientation(180));
        assertEquals(1, ExifUtil.getExifOrientation(45));
    }
}
