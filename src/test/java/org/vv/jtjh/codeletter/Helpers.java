package org.vv.jtjh.codeletter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the tests do as a user or as the system would.
 */
final class Helpers
{
	private Helpers()
	{
	}

	/**
	 * FileProvider keeps its roots in a static cache, while Robolectric gives each test new
	 * folders in the same class loader: a test that shares a file starts with an empty cache.
	 */
	static void freshFileProvider() throws ReflectiveOperationException
	{
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/** Writes a PNG of one colour. */
	static File solidImage(File file, int width, int height, int color) throws IOException
	{
		int[] pixels = new int[width * height];
		Arrays.fill(pixels, color);
		file.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(file))
		{
			Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		return file;
	}

	static Bitmap shown(ImageView iv)
	{
		return iv.getDrawable() == null ? null : ((BitmapDrawable) iv.getDrawable()).getBitmap();
	}

	/** Answers the caller's last started activity as the system would, with result and data. */
	static void answer(Activity caller, int resultCode, Intent data)
	{
		Intent started = shadowOf(caller).getNextStartedActivity();
		shadowOf(caller).receiveResult(started, resultCode, data);
	}

	/** Answers the system's camera permission screen that home opened, as the user would. */
	static void answerCamera(Activity home, boolean grant)
	{
		Intent request = shadowOf(home).getNextStartedActivity();
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
		if (grant)
		{
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		}
		shadowOf(home).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
						new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
		ShadowLooper.idleMainLooper();
	}

	/** Runs the crop screen that caller started and hands its answer back. */
	static void crop(Activity caller)
	{
		Intent started = shadowOf(caller).getNextStartedActivity();
		assertEquals(UCropActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<UCropActivity> crop = Robolectric.buildActivity(UCropActivity.class, started).setup();
		assertEquals(Activity.RESULT_OK, shadowOf(crop.get()).getResultCode());
		shadowOf(caller).receiveResult(started, Activity.RESULT_OK, shadowOf(crop.get()).getResultIntent());
	}

	/** Presses Back on activity, which leaves; returns the result it sets. */
	static Intent back(Activity activity)
	{
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getResultIntent();
	}

	/** Runs the main looper until condition holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}
}
