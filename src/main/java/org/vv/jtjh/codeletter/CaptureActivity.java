/*
 * Scans codes from the camera preview. The camera is opened in onResume and released in onPause.
 * The preview starts only once both the camera and the surface exist, and whichever of the two
 * arrives second starts it. Every frame goes to the shared reader. The first frame that decodes
 * becomes a thumbnail, which is sent with the text and a timestamp to CaptureShowActivity, and
 * then this screen finishes.
 */
package org.vv.jtjh.codeletter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Scans with the camera; the first code found opens CaptureShowActivity.
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback
{
	private final MultiFormatReader reader = new MultiFormatReader();
	/**
	 * Package-visible so tests can read it; it is null whenever the camera is released, and
	 * onPreviewFrame checks this to ignore late frames.
	 */
	Camera camera;
	private SurfaceHolder holder;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; together with camera != null it
	 * decides whether onResume or surfaceCreated starts the preview.
	 */
	private boolean surfaceReady;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.title_activity_capture);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		holder = ((SurfaceView) findViewById(R.id.sv_preview)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
			// When open throws, as when the camera is in use, the screen shows a toast and closes
			// without touching the camera.
			camera = Camera.open();
		}
		catch (RuntimeException e)
		{
			ToastUtils.showShort(this, "无法打开相机");
			finish();
			return;
		}
		camera.setPreviewCallback(this);
		if (surfaceReady)
		{
			startPreview();
		}
	}

	@Override
	protected void onPause()
	{
		if (camera != null)
		{
			// The callback is removed before stopping and releasing, so no frame reaches
			// onPreviewFrame for a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview()
	{
		try
		{
			camera.setPreviewDisplay(holder);
			// Rotates only what is displayed, to suit a portrait screen; the byte frames passed to
			// the callback stay in the sensor's orientation.
			camera.setDisplayOrientation(90);
			camera.startPreview();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		surfaceReady = true;
		if (camera != null)
		{
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		surfaceReady = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam)
	{
		if (camera == null)
		{
			return;
		}
		// The frame is NV21 at the preview size; the luminance source reads only its leading
		// width*height Y bytes and covers the whole frame, with no crop.
		Camera.Size size = cam.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		Result result;
		try
		{
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		}
		catch (ReaderException e)
		{
			// No code in this frame: wait for the next one.
			return;
		}
		finally
		{
			// Runs on success and failure alike, so the reader starts each frame fresh.
			reader.reset();
		}
		// Half-size grayscale of the frame: a 640x480 preview gives a 320x240 bitmap.
		int[] thumbnail = source.renderThumbnail();
		Bitmap bitmap = Bitmap.createBitmap(thumbnail, source.getThumbnailWidth(), source.getThumbnailHeight(),
				Bitmap.Config.ARGB_8888);

		Intent intent = new Intent(this, CaptureShowActivity.class);
		intent.putExtra("msg", result.getText());
		// The scan time, which CaptureShowActivity displays as it is.
		intent.putExtra("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
		intent.putExtra("bitmap", bitmap);
		startActivity(intent);
		overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
		finish();
		// No second code is taken from the frames that are still on their way.
		camera.setPreviewCallback(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
