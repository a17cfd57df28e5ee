/*
 * Robolectric tests of single rules checked directly on views and helpers: aspect-ratio measuring,
 * pinch and zoom limits, the renderer's locking of frame-size changes, and the signature check.
 * Private fields are read through ReflectionHelpers, and the private static verifySignature is
 * called the same way, so these tests depend on those exact names.
 */
package com.gallalio.android.fuav;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.util.Base64;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.gallalio.android.fuav.HttpVideoView.DualVideoView;
import com.gallalio.android.fuav.HttpVideoView.GLVideoRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    static String measure(AspectRatioTextureView v, int w, int h) {
        // EXACTLY specs give the view fixed bounds, so any shrink comes from its aspect-ratio
        // rule; the result is returned as "WxH".
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        return v.getMeasuredWidth() + "x" + v.getMeasuredHeight();
    }

    // AspectRatioTextureView.onMeasure: no ratio or within 1% keeps the space; wider keeps width, narrower keeps height; padding stays outside.
    @Test
    public void aspectRatioMeasure() {
        final AspectRatioTextureView v = new AspectRatioTextureView(app);
        assertEquals("1000x500", measure(v, 1000, 500));
        // 2.018 differs from the 1000x500 space's ratio of 2 by 0.9%, under 1%, so the full space
        // is kept.
        v.setAspectRatio(2.0 * 1.009);
        assertEquals("1000x500", measure(v, 1000, 500));
        v.setAspectRatio(16 / 9.0);
        // 16/9 is wider than the square space, so the width of 1000 stays and the height becomes
        // 1000 / 1.778 = 562.
        assertEquals("1000x562", measure(v, 1000, 1000));
        v.setAspectRatio(0.5);
        assertEquals("500x1000", measure(v, 1000, 1000));
        v.setPadding(10, 20, 10, 20);
        v.setAspectRatio(2.0);
        // Padding takes 20 from the width and 40 from the height, leaving 980x960; a ratio of 2
        // gives a content height of 490, and adding the 40 of padding back gives 530.
        assertEquals("1000x530", measure(v, 1000, 1000));
    }

    // PinchZoomListener: the pinch scale stays within the view's range (1..7 full screen, 0.2..1 split).
    @Test
    public void pinchZoomClamp() {
        final DualVideoView v = new DualVideoView(app);
        final Object surface = v.findViewById(R.id.primaryvideosurface);
        v.setFullscreen(true);
        ScreensTest.pinch(v::handleTouch, 0, 0, 300, 2);
        assertEquals(2f, ReflectionHelpers.<Float>getField(surface, "scale"), 0.01f);
        // From 2, a factor of 10 clamps at 7; then 0.1 gives 0.7, which clamps at 1.
        ScreensTest.pinch(v::handleTouch, 0, 0, 300, 10);
        assertEquals(7f, ReflectionHelpers.<Float>getField(surface, "scale"), 0f);
        ScreensTest.pinch(v::handleTouch, 0, 0, 3000, 0.1f);
        assertEquals(1f, ReflectionHelpers.<Float>getField(surface, "scale"), 0f);
        v.setFullscreen(false);
        // In split view the largest scale is 1, and a factor of 0.1 clamps at 0.2.
        ScreensTest.pinch(v::handleTouch, 0, 0, 300, 10);
        assertEquals(1f, ReflectionHelpers.<Float>getField(surface, "scale"), 0f);
        ScreensTest.pinch(v::handleTouch, 0, 0, 3000, 0.1f);
        assertEquals(0.2f, ReflectionHelpers.<Float>getField(surface, "scale"), 0f);
    }

    // ZoomScaleListener: zooming out at 1x or more pulls the content back inside both pan limits
    // (at 1.5x a 1000x500 view may move 500 left and 250 up).
    @Test
    public void zoomOutKeepsContentInside() {
        final ZoomableTextureView v = new ZoomableTextureView(app);
        v.layout(0, 0, 1000, 500);
        // The view starts at 3x, panned to (-2000, -1000); a 0.5 factor brings it to 1.5x, where
        // content of 1500x750 in a 1000x500 view may move at most 500 left and 250 up.
        v.currentScale = 3;
        v.transformMatrix.setScale(3, 3);
        v.transformMatrix.postTranslate(-2000, -1000);
        new ZoomScaleListener(v).onScale(new ScaleGestureDetector(app, new ScaleGestureDetector.SimpleOnScaleGestureListener()) {
            @Override
            public float getScaleFactor() {
                return 0.5f;
            }
        });
        // Indices 2 and 5 of the matrix values are the x and y translations.
        v.transformMatrix.getValues(v.matrixValues);
        assertEquals(-500, v.matrixValues[2], 0.01f);
        assertEquals(-250, v.matrixValues[5], 0.01f);
    }

    // GLVideoRenderer.setFrameSize: the frame size changes with the planes under the renderer's
    // lock, so a draw holding it never sees a new size with old planes.
    @Test
    public void frameSizeChangesWithPlanes() throws Exception {
        final GLVideoRenderer r = new GLVideoRenderer(null);
        r.setFrameSize(320, 240);
        final Thread resize = new Thread(() -> r.setFrameSize(640, 480));
        synchronized (r) {
            // The test holds r's monitor, so the resize thread can only reach BLOCKED if
            // setFrameSize needs that monitor; texWidth must still read 320 until the lock is let
            // go.
            resize.start();
            while (resize.getState() != Thread.State.BLOCKED) Thread.sleep(1);
            assertEquals(320, (int) ReflectionHelpers.getField(r, "texWidth"));
        }
        resize.join();
        // Once the test leaves the synchronized block, the resize finishes and the new width is
        // visible after join.
        assertEquals(640, (int) ReflectionHelpers.getField(r, "texWidth"));
    }

    // MainActivity.verifySignature: false for a certificate matching neither digest, and for none at all.
    @Test
    public void signatureCheck() {
        final byte[] cert = Base64.decode("MIIBNTCB3KADAgECAgciRPQc9FeoMAoGCCqGSM49BAMCMA8xDTALBgNVBAMTBHRlc3QwIBcNMjYxMjEzMDAwNzM3WhgPMjEy"
                + "NjExMTkwMDA3MzdaMA8xDTALBgNVBAMTBHRlc3QwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAARvFcmb1aFZ7iA/K3BA4aOzYbbCWjUPaT7UdspUdFG1Cv4a"
                + "gxJv+F9O2IKRghIQKAmqTMsTaWsvkX8ZcJZ82f8LoyEwHzAdBgNVHQ4EFgQUokubGfbRqIGymzPnlDDxljgYtycwCgYIKoZIzj0EAwIDSAAwRQIgZiCv7DG8"
                + "/rHRXi4skY5C3JhqZtrDol3ayLzaUlCqx04CIQDBDhroANXAUJTjzpnkZMrlqykVnWLHptnTt0YsZxdyYg==", Base64.DEFAULT);
        // With the package's starting signatures, the check must already fail.
        assertFalse(verify());
        // The package is given exactly one signature made from the certificate above, which
        // matches neither digest.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature(cert)};
        assertFalse(verify());
    }

    private boolean verify() {
        // verifySignature is private and static, so it is called by reflection with the app as its
        // Context argument.
        return ReflectionHelpers.callStaticMethod(MainActivity.class, "verifySignature", ReflectionHelpers.ClassParameter.from(Context.class, app));
    }
}
