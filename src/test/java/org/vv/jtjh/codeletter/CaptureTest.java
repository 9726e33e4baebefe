/*
 * Runs the scanning path under Robolectric. Synthetic camera frames are fed to CaptureActivity
 * through the shadow camera, and then CaptureShowActivity is opened with the resulting intent to
 * check what it shows and what it writes to the images folder. Two more tests drive MainActivity's
 * capture tile through the camera permission answers: one is granted on a second try, the other is
 * denied for good.
 */
package org.vv.jtjh.codeletter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.vv.business.MD5Utils;
import org.vv.business.SDCardHelper;
import org.vv.qcode.QCodeReader;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest
{
	/** An NV21 preview frame (640x480) whose Y plane shows text's code, or nothing. */
	static byte[] frame(String text) throws Exception
	{
		// An NV21 frame holds width*height Y bytes followed by half as many interleaved chroma
		// bytes: 307200 plus 153600 makes 460800.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// Y 235 is video-range white and chroma 128 is neutral, so the blank frame is plain white.
		Arrays.fill(frame, 0, 640 * 480, (byte) 235);
		Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
		if (text != null)
		{
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
			for (int y = 0; y < 400; y++)
			{
				for (int x = 0; x < 400; x++)
				{
					// Dark modules become Y 16, video-range black. The 400x400 code sits centred
					// at x 120 and y 40, from (640-400)/2 and (480-400)/2.
					frame[(y + 40) * 640 + x + 120] = m.get(x, y) ? (byte) 16 : (byte) 235;
				}
			}
		}
		return frame;
	}

	/** Scans text with the camera screen and returns the intent it opens. */
	static Intent scan(String text) throws Exception
	{
		ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
		CaptureActivity capture = controller.get();
		// Kept before the pause, because onPause sets the field to null; this reference still
		// answers isReleased afterwards.
		Camera camera = capture.camera;
		// A blank frame goes through the ReaderException path, so it must neither start an
		// activity nor finish the screen.
		shadowOf(camera).invokePreviewCallback(frame(null));
		assertNull(shadowOf(capture).peekNextStartedActivity());
		assertFalse(capture.isFinishing());

		shadowOf(camera).invokePreviewCallback(frame(text));
		assertTrue(capture.isFinishing());
		controller.pause();
		assertTrue("camera released", shadowOf(camera).isReleased());
		// getNextStartedActivity consumes the intent, unlike the peek above.
		return shadowOf(capture).getNextStartedActivity();
	}

	@Test
	public void scanShowsAndKeepsTheCode() throws Exception
	{
		Intent show = scan("Tom &amp; Jerry");
		assertEquals(CaptureShowActivity.class.getName(), show.getComponent().getClassName());
		assertEquals("Tom &amp; Jerry", show.getStringExtra("msg"));
		assertTrue(show.getStringExtra("date").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertNotNull(show.getParcelableExtra("bitmap"));

		CaptureShowActivity activity = Robolectric.buildActivity(CaptureShowActivity.class, show).setup().get();
		// The shown text drops the &amp; entity and leaves two spaces, while the msg extra keeps
		// the raw scanned text.
		assertEquals("Tom  Jerry", ((TextView) activity.findViewById(R.id.tv_content)).getText().toString());
		assertEquals(show.getStringExtra("date"), ((TextView) activity.findViewById(R.id.tv_date)).getText().toString());
		assertNotNull(Helpers.shown(activity.findViewById(R.id.iv_logo)));

		File dir = activity.getExternalFilesDir("images");
		// The kept files are named by the MD5 of the shown text: .dat holds that text,
		// _original.png encodes the raw scan and .png encodes the shown text.
		String md5 = MD5Utils.toMd5("Tom  Jerry");
		assertEquals("Tom  Jerry", SDCardHelper.readContent(new File(dir, md5 + ".dat")));
		assertEquals("Tom &amp; Jerry", new QCodeReader().read(new File(dir, md5 + "_original.png")).getText());
		assertEquals("Tom  Jerry", new QCodeReader().read(new File(dir, md5 + ".png")).getText());
	}

	@Test
	public void showWithoutImageKeepsNothing()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureShowActivity.class)
				.putExtra("msg", "typed").putExtra("date", "2026-01-01 00:00:00");
		CaptureShowActivity activity = Robolectric.buildActivity(CaptureShowActivity.class, intent).setup().get();
		assertEquals(View.GONE, activity.findViewById(R.id.iv_logo).getVisibility());
		// With no bitmap extra, nothing is written and the images folder stays empty.
		assertEquals(0, activity.getExternalFilesDir("images").list().length);
	}

	@Test
	public void captureTileAsksForTheCameraUntilGranted()
	{
		// With the rationale flag set, a denial counts as not permanent, so no settings page
		// should open.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.iv_capture).performClick();
		Helpers.answerCamera(home, false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("缺少必要的权限，请授权所需要的权限，否则无法运行", ShadowToast.getTextOfLatestToast());
		assertNull("not denied for good: no settings page", shadowOf(home).peekNextStartedActivity());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the new permission request run before the grant is answered.
		ShadowLooper.idleMainLooper();
		Helpers.answerCamera(home, true);
		assertEquals(CaptureActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cameraDeniedForGoodOpensTheSettings()
	{
		// Without the rationale flag a denial reads as permanent, so the user is sent to this
		// app's details page in the system settings.
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.iv_capture).performClick();
		Helpers.answerCamera(home, false);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("被永久拒绝授权，请手动授予权限", ShadowToast.getTextOfLatestToast());
		Intent settings = shadowOf(home).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:org.vv.jtjh.codeletter", settings.getDataString());
	}
}
