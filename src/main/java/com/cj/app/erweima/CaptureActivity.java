/*
 * Scans a QR code from the live camera preview. onCreate registers the activity with the preview
 * surface. surfaceCreated then opens the default camera, draws into that surface and sends every
 * frame to onPreviewFrame. surfaceDestroyed stops and releases the camera. Frames are decoded one
 * by one until one succeeds. After that, the decoded flag makes every later frame a no-op, and a
 * dialog shows the text and closes the screen when confirmed.
 */
package com.cj.app.erweima;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.cj.app.cg.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * QR scanner: decodes the camera preview and shows the decoded text.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	Camera camera;
	MultiFormatReader reader = new MultiFormatReader();
	/**
	 * Set by the first successful decode and never cleared, so one activity shows at most one
	 * result.
	 */
	boolean decoded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Any exception while opening or starting the camera shows a toast and closes the screen.
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The null check covers a surface destroyed after opening failed. The preview callback is
		// cleared first so that no frame reaches a released camera.
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** Each preview frame (NV21, its luminance first) is tried until one holds a code. */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames keep arriving while the result dialog is up; this check stops them from decoding
		// again or opening more dialogs.
		if (decoded || data == null) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		try {
			// Only the first width*height bytes are read, which is the NV21 luminance plane. The
			// crop is the whole frame and the image is not mirrored.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
					size.width, size.height, false);
			// decodeWithState throws when a frame holds no code. The catch swallows that and
			// leaves decoded false, so the next frame is tried.
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			decoded = true;
			showResult(result.getText());
		} catch (Exception e) {
			// no code in this frame
		} finally {
			// The reset runs after every attempt, success or not, so no reader state carries over
			// from one frame to the next.
			reader.reset();
		}
	}

	void showResult(String text) {
		new AlertDialog.Builder(this).setTitle("扫描结果").setMessage(text)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}
}
