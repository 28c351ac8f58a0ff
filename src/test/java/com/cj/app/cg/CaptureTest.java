/*
 * Checks that CaptureActivity decodes a QR code from a preview frame. Robolectric gives the
 * preview a fake surface holder, so the test calls surfaceCreated itself. It takes the opened
 * camera from the activity's field and feeds frames through the shadow camera's preview callback.
 * An empty frame must show nothing; a frame carrying a generated code must show that code's text
 * as the dialog message.
 */
package com.cj.app.cg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.cj.app.erweima.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    @Test
    public void aQrCodeInThePreviewIsDecodedAndShown() throws Exception {
        CaptureActivity capture = CatalogueTest.open(CaptureActivity.class, new Intent());
        SurfaceView preview = capture.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(preview))
                .getFakeSurfaceHolder();
        // Robolectric never creates a real surface, so each registered callback is called by hand;
        // this is what opens the camera.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame is width*height luminance bytes plus half as many chroma bytes. All zeros
        // is a black picture with no code, so decoded stays false for the next frame.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]); // nothing in sight
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // an NV21 frame: a QR code in its luminance plane, grey chroma after it
        BitMatrix code = new QRCodeWriter().encode("goods_id=6", BarcodeFormat.QR_CODE, size.height, size.height);
        // The code was drawn as a square as tall as the frame, so it fits at any width not smaller
        // than the height.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, so the picture has no colour. Only the luminance plane is written
        // below, with dark modules 0 and light ones 255.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // cx moves the square to the horizontal centre. For a 640x480 frame the offset is
                // (640-480)/2 = 80, so columns 80 to 559 carry the code and the rest is white.
                int cx = x - (size.width - size.height) / 2;
                frame[y * size.width + x] = cx >= 0 && cx < size.height && code.get(cx, y) ? 0 : (byte) 255;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        Ui.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        assertEquals("goods_id=6", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
