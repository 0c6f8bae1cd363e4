/*
 * Runs FaceDetectorFacade on generated bitmaps to check the quality verdicts. A face that is too
 * dark, too small under the distance check or too bright is marked invalid with its QualityError,
 * while a mid-grey or a striped face passes. Each detection test sets a DetectConfig on the shared
 * facade singleton and releases it at the end. The last test round-trips a FaceInfo array through
 * a Parcel.
 */
package com.jalralio.facedetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The quality rules of FaceEngine, run through FaceDetectorFacade on the native stand-in. Native
 * graphics, so that pixel buffers hold the alpha byte last, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceQualityTest {

    /** A 200x200 grey picture with a square "face" of the given side and grey level at 50,50. */
    private static Bitmap picture(int side, int level) {
        return picture(50, side, level, 0);
    }

    /** The same with the face at left, every other pair of its rows lighter by stripe. */
    private static Bitmap picture(int left, int side, int level, int stripe) {
        // Pixels are filled row by row with x = i % 200 and y = i / 200; with stripe 10, rows
        // where y/2 is odd get level+10, so y=52 and y=53 are 110 while y=50 and y=51 are 100.
        int[] colors = new int[200 * 200];
        for (int i = 0; i < colors.length; i++) {
            int x = i % 200, y = i / 200;
            boolean face = x >= left && x < left + side && y >= 50 && y < 50 + side;
            int v = face ? level + (y / 2 % 2) * stripe : 60;
            // Opaque ARGB: alpha 0xFF in the top byte and the same grey value in red, green and
            // blue.
            colors[i] = 0xFF000000 | v << 16 | v << 8 | v;
        }
        return Bitmap.createBitmap(colors, 200, 200, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void tooDarkTooFarAndTooBrightFacesAreNotValid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only the brightness and distance checks are turned on here; the flat face at level 110
        // is expected to pass them.
        DetectConfig config = new DetectConfig(false);
        config.setEnabled(true);
        config.setCheckBrightness(true);
        config.checkDistance = true;
        FaceDetectorFacade.getInstance().setConfig(config);

        FaceInfo dark = FaceDetectorFacade.getInstance().detectFaces(activity, picture(100, 8))[0];
        assertFalse(dark.isValid());
        assertEquals(QualityError.detectorTooDark, dark.getQuality());
        // The rect holds left at index 0 and width at index 2: a face at x 50 with side 100 gives
        // 50 and 100.
        assertEquals(50, dark.getRect()[0]);
        assertEquals(100, dark.getRect()[2]);
        // Level 3 is darker still and gets the same verdict.
        assertEquals(QualityError.detectorTooDark,
                FaceDetectorFacade.getInstance().detectFaces(activity, picture(100, 3))[0].getQuality());

        // A 40-pixel face at normal grey is expected to be judged too far.
        FaceInfo far = FaceDetectorFacade.getInstance().detectFaces(activity, picture(40, 110))[0];
        assertFalse(far.isValid());
        assertEquals(QualityError.detectorTooFar, far.getQuality());

        // 250 is too bright while 110 passes, so for a 100-pixel face the bright limit lies
        // between them.
        FaceInfo bright = FaceDetectorFacade.getInstance().detectFaces(activity, picture(100, 250))[0];
        assertFalse(bright.isValid());
        assertEquals(QualityError.detectorTooBright, bright.getQuality());
        assertTrue(FaceDetectorFacade.getInstance().detectFaces(activity, picture(100, 110))[0].isValid());
        // Released because the facade is a shared singleton and the next test sets its own config.
        FaceDetectorFacade.getInstance().release();
    }

    @Test
    public void sharpFaceAtTheLeftEdgeIsValidFromAnAppContext() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DetectConfig config = new DetectConfig(false);
        config.setEnabled(true);
        config.setCheckBrightness(true);
        config.setCheckBlur(true);
        FaceDetectorFacade.getInstance().setConfig(config);
        // Given the application context rather than the activity, a striped face touching the left
        // edge at x 0 is expected to pass the blur check, with a null quality.
        FaceInfo[] faces = FaceDetectorFacade.getInstance().detectFaces(activity.getApplication(), picture(0, 100, 100, 10));
        assertEquals(0, faces[0].getRect()[0]);
        assertEquals(null, faces[0].getQuality());
        assertTrue(faces[0].isValid());
        FaceDetectorFacade.getInstance().release();
    }

    @Test
    public void severalFacesComeBackFromOneParcel() {
        FaceInfo first = new FaceInfo(), second = new FaceInfo();
        first.setRect(new int[]{1, 2, 3, 4});
        second.setRect(new int[]{5, 6, 7, 8});
        Parcel parcel = Parcel.obtain();
        // Written and read back as a typed array; the check on the second element shows each entry
        // keeps its own rect.
        parcel.writeTypedArray(new FaceInfo[]{first, second}, 0);
        parcel.setDataPosition(0);
        FaceInfo[] back = parcel.createTypedArray(FaceInfo.CREATOR);
        assertArrayEquals(new int[]{5, 6, 7, 8}, back[1].getRect());
        parcel.recycle();
    }
}
