/*
 * Launches the main screen from the package's launcher intent and checks where its controls lead.
 * Each tile and the About menu item start their screens, and Back opens an exit dialog whose
 * neutral button tries the app market. Started intents are taken one at a time from the activity's
 * shadow, so each assertion sees only the intent its own click produced.
 */
package org.vv.jtjh.codeletter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private MainActivity start()
	{
		Application app = RuntimeEnvironment.getApplication();
		// Resolving the launcher intent through the package manager checks that the manifest makes
		// MainActivity the launch screen.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull(launch);
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	private static void assertOpens(MainActivity activity, int tile, Class<?> screen)
	{
		activity.findViewById(tile).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		// The simple name is the failure message, so a click that starts nothing names its screen.
		assertNotNull(screen.getSimpleName(), next);
		assertEquals(screen.getName(), next.getComponent().getClassName());
	}

	@Test
	public void startsAndEachTileAndAboutOpenItsScreen()
	{
		// Camera permission is granted before launch, so the capture tile is expected to start
		// CaptureActivity itself.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		MainActivity activity = start();
		assertOpens(activity, R.id.iv_create, QCodeCreateActivity.class);
		assertOpens(activity, R.id.iv_capture, CaptureActivity.class);
		assertOpens(activity, R.id.iv_list, QCodeHistoryActivity.class);
		assertOpens(activity, R.id.iv_receive_history, QCodeHistoryReceiveActivity.class);
		assertOpens(activity, R.id.iv_create_secret, SecretCreateStep1Activity.class);
		assertOpens(activity, R.id.iv_words, WordsActivity.class);

		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));
		assertEquals(AboutActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private static AlertDialog pressBack(MainActivity activity)
	{
		// Back does not leave this screen; it shows a dialog, which must be showing.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void backOpensExitDialogWhoseSupportOpensTheMarket()
	{
		MainActivity activity = start();
		pressBack(activity).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Idling the main looper lets whatever the button click posted run before the started
		// intent is read.
		ShadowLooper.idleMainLooper();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=org.vv.jtjh.codeletter", market.getDataString());
	}

	@Test
	public void supportWithoutMarketSaysSo()
	{
		// With activity checking on, Robolectric throws ActivityNotFoundException when no activity
		// resolves an intent. The market intent then fails, and the screen answers with a toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		MainActivity activity = start();
		pressBack(activity).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("no app market", ShadowToast.getTextOfLatestToast());
	}
}
