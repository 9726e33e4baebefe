/*
 * Covers the secret-letter flow under Robolectric: each test starts a LetterServer on a free
 * loopback port and points the codeletter.server property at it. It then drives step 1 (text),
 * step 2 (password) and step 3 (post and show the code). The helpers steps, post and get chain
 * those screens, decode step 3's code image back into the link, and fetch that link over HTTP.
 * Tests check stored and password-gated letters, recolouring and logos, failure without a server,
 * sharing to the timeline target, draft keeping in step 1, and the ready-phrase list.
 */
package org.vv.jtjh.codeletter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.vv.business.MD5Utils;
import org.vv.business.SDCardHelper;
import org.vv.qcode.QCodeReader;
import org.vv.server.LetterServer;

@RunWith(RobolectricTestRunner.class)
public class SecretLetterTest
{
	/**
	 * New for each test; port 0 lets the system pick a free port, and getUrl reports the one
	 * bound.
	 */
	private LetterServer server;

	@Before
	public void setUp() throws Exception
	{
		Helpers.freshFileProvider();
		server = new LetterServer(0);
		server.start();
		// Step 3 posts to the address in this property, so it is set before any step-3 screen is
		// built.
		System.setProperty("codeletter.server", server.getUrl());
	}

	@After
	public void tearDown()
	{
		server.stop();
		// Cleared after stopping, so no later run is pointed at a stopped server.
		System.clearProperty("codeletter.server");
	}

	/** Goes through steps 1 and 2 with text and password (null: none typed); returns step 3's intent. */
	private static Intent steps(String text, String password)
	{
		ActivityController<SecretCreateStep1Activity> controller =
				Robolectric.buildActivity(SecretCreateStep1Activity.class).setup();
		SecretCreateStep1Activity step1 = controller.get();
		((EditText) step1.findViewById(R.id.et_content)).setText(text);
		// clickMenuItem returns whether the item was handled; the next-step item must be.
		assertTrue(shadowOf(step1).clickMenuItem(R.id.action_step));
		// Pauses step 1 as moving to step 2 would, so whatever it does on pause runs here too.
		controller.pause();
		Intent toStep2 = shadowOf(step1).getNextStartedActivity();
		assertEquals(text, toStep2.getStringExtra("content"));

		SecretCreateStep2Activity step2 = Robolectric.buildActivity(SecretCreateStep2Activity.class, toStep2).setup().get();
		// Null leaves the field as it is; the check below then expects step 3 to get no password
		// extra at all.
		if (password != null)
		{
			((EditText) step2.findViewById(R.id.et_password)).setText(password);
		}
		shadowOf(step2).clickMenuItem(R.id.action_step);
		Intent toStep3 = shadowOf(step2).getNextStartedActivity();
		assertEquals(SecretCreateStep3Activity.class.getName(), toStep3.getComponent().getClassName());
		assertEquals(text, toStep3.getStringExtra("content"));
		assertEquals(password, toStep3.getStringExtra("password"));
		return toStep3;
	}

	/** Step 3 posts the letter; returns the link its code reads back as. */
	private static String post(SecretCreateStep3Activity step3) throws Exception
	{
		ImageView iv = step3.findViewById(R.id.iv_logo);
		// The code appears only once the post has answered, so this polls until the view holds a
		// bitmap.
		Helpers.waitFor(() -> Helpers.shown(iv) != null);
		File file = new File(step3.getCacheDir(), "code.png");
		// QCodeReader reads files, so the shown bitmap is saved as a PNG first.
		SDCardHelper.saveImageToGallery(file, Helpers.shown(iv));
		return new QCodeReader().read(file).getText();
	}

	private static String get(String url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// getInputStream throws for error statuses such as 403 or 404. The catch turns these into
		// "HTTP <code>" text, which never contains letter text.
		try (InputStream is = connection.getInputStream())
		{
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			return "HTTP " + connection.getResponseCode();
		}
	}

	@Test
	public void letterGoesToTheServerAsTheCodeOfItsLink() throws Exception
	{
		SecretCreateStep3Activity step3 = Robolectric.buildActivity(SecretCreateStep3Activity.class,
				steps("见字如面", null)).setup().get();
		String link = post(step3);
		// The link is the server's show path followed by the letter's id.
		assertTrue(link, link.startsWith(server.getUrl() + "/qcode/codeLetter/h5/"));
		assertTrue(get(link).contains("见字如面"));

		// Sharing saves the code as a PNG under the MD5 of the link, plus a .dat file holding the
		// letter text, then opens a chooser.
		step3.findViewById(R.id.btn_share).performClick();
		File dir = step3.getExternalFilesDir("images");
		assertEquals(link, new QCodeReader().read(new File(dir, MD5Utils.toMd5(link) + ".png")).getText());
		assertEquals("见字如面", SDCardHelper.readContent(new File(dir, MD5Utils.toMd5(link) + ".dat")));
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(step3).getNextStartedActivity().getAction());

		// The id is kept: the letter posted again replaces itself under the same link.
		SecretCreateStep3Activity again = Robolectric.buildActivity(SecretCreateStep3Activity.class,
				new Intent(step3.getIntent())).setup().get();
		// A copy of the intent posts to the same link: given an id it already holds, the server
		// stores the letter under that id again instead of making a new one.
		assertEquals(link, post(again));
	}

	@Test
	public void coloursAndLogoRemakeTheCodeOfTheLink() throws Exception
	{
		SecretCreateStep3Activity step3 = Robolectric.buildActivity(SecretCreateStep3Activity.class,
				steps("换个样子", null)).setup().get();
		String link = post(step3);
		ImageView iv = step3.findViewById(R.id.iv_logo);
		// Confirming the colour dialog redraws the code as a new bitmap, yet it still decodes to
		// the same link.
		Bitmap before = Helpers.shown(iv);
		step3.findViewById(R.id.btn_config).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
		assertNotSame(before, Helpers.shown(iv));
		assertEquals(link, post(step3));

		step3.findViewById(R.id.btn_logo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.iv_album).performClick();
		// A solid 60x60 logo in a known colour: the code's centre pixel must carry it, and the
		// code must still decode to the link with its middle covered.
		File picked = Helpers.solidImage(new File(step3.getCacheDir(), "picked.png"), 60, 60, 0xff884422);
		Helpers.answer(step3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Helpers.crop(step3);
		Bitmap code = Helpers.shown(iv);
		assertEquals(0xff884422, code.getPixel(code.getWidth() / 2, code.getHeight() / 2));
		assertEquals(link, post(step3));
	}

	@Test
	public void secretLetterShowsOnlyWithItsPassword() throws Exception
	{
		String link = post(Robolectric.buildActivity(SecretCreateStep3Activity.class,
				steps("只给你看", "1234")).setup().get());
		// No password and a wrong one both get the 403 page, which lacks the letter; only the
		// matching password shows it.
		assertFalse(get(link).contains("只给你看"));
		assertFalse(get(link + "?password=4321").contains("只给你看"));
		assertTrue(get(link + "?password=1234").contains("只给你看"));
	}

	@Test
	public void withoutServerItSaysSo() throws Exception
	{
		// Stopping the server first makes step 3's post fail. That must give the network toast and
		// leave the code view empty.
		server.stop();
		SecretCreateStep3Activity step3 = Robolectric.buildActivity(SecretCreateStep3Activity.class,
				steps("无人收", null)).setup().get();
		Helpers.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("无法访问网络，请检查网络是否连接", ShadowToast.getTextOfLatestToast());
		assertNull(Helpers.shown(step3.findViewById(R.id.iv_logo)));

		// With no code, sharing only toasts, and confirming colours still draws nothing, since
		// there is no link to encode.
		step3.findViewById(R.id.btn_share_weixin).performClick();
		assertEquals("请生成二维码后再分享~", ShadowToast.getTextOfLatestToast());
		step3.findViewById(R.id.btn_config).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
		assertNull(Helpers.shown(step3.findViewById(R.id.iv_logo)));
	}

	@Test
	public void linkGoesToWeChatWhereItIsInstalled() throws Exception
	{
		SecretCreateStep3Activity step3 = Robolectric.buildActivity(SecretCreateStep3Activity.class,
				steps("微信里见", null)).setup().get();
		String link = post(step3);
		step3.findViewById(R.id.btn_share_weixin).performClick();
		// With no timeline activity known yet, the positive button ends in a toast and starts
		// nothing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted, so the toast and any start are in
		// place before the checks.
		ShadowLooper.idleMainLooper();
		assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(step3).getNextStartedActivity());

		ComponentName timeline = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
		// Registering the activity with the shadow package manager makes it resolvable. The
		// negative button then sends the link as EXTRA_TEXT to that exact component.
		shadowOf(step3.getPackageManager()).addActivityIfNotPresent(timeline);
		step3.findViewById(R.id.btn_share_weixin).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent sent = shadowOf(step3).getNextStartedActivity();
		assertEquals(timeline, sent.getComponent());
		assertEquals(link, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void stepOneKeepsTheDraftAndRefusesAnEmptyLetter()
	{
		ActivityController<SecretCreateStep1Activity> controller =
				Robolectric.buildActivity(SecretCreateStep1Activity.class).setup();
		SecretCreateStep1Activity step1 = controller.get();
		EditText et = step1.findViewById(R.id.et_content);
		// An empty field is refused with a toast, and no next screen starts.
		shadowOf(step1).clickMenuItem(R.id.action_step);
		assertEquals("~还没有填写内容~", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(step1).getNextStartedActivity());

		et.setText("草稿");
		et.setSelection(1);
		step1.findViewById(R.id.iv_edit).performClick();
		Intent edit = shadowOf(step1).getNextStartedActivity();
		assertEquals(SecretEditFullActivity.class.getName(), edit.getComponent().getClassName());
		// Step 1 is paused while the full editor is open, as it would be on a device.
		controller.pause();
		ActivityController<SecretEditFullActivity> full = Robolectric.buildActivity(SecretEditFullActivity.class, edit).setup();
		EditText fullEt = full.get().findViewById(R.id.et_content);
		assertEquals("草稿", fullEt.getText().toString());
		assertEquals(1, fullEt.getSelectionStart());
		fullEt.setText("");
		// No result is passed back. Step 1 shows the text the editor held at its last pause, here
		// the text set after the empty one.
		full.pause().resume();
		fullEt.setText("草稿二");
		full.pause();
		controller.resume();
		assertEquals("草稿二", et.getText().toString());

		// Clearing, then pausing and resuming, must leave the field empty, so the cleared draft is
		// not brought back.
		shadowOf(step1).clickMenuItem(R.id.action_clear);
		controller.pause().resume();
		assertEquals("", et.getText().toString());
	}

	@Test
	public void aReadyPhraseBecomesTheLetter()
	{
		// An older draft stored under content_secret in the "save" preferences; the picked phrase
		// must overwrite it.
		RuntimeEnvironment.getApplication().getSharedPreferences("save", Context.MODE_PRIVATE).edit()
				.putString("content_secret", "旧稿").commit();
		WordsActivity words = Robolectric.buildActivity(WordsActivity.class).setup().get();
		ListView lv = words.findViewById(R.id.lv);
		// The phrase is taken from the adapter, so the test holds whatever the list's wording is.
		String phrase = (String) lv.getAdapter().getItem(1);
		lv.performItemClick(null, 1, 1);
		Intent step1Intent = shadowOf(words).getNextStartedActivity();
		assertEquals(phrase, step1Intent.getStringExtra("content"));
		SecretCreateStep1Activity step1 = Robolectric.buildActivity(SecretCreateStep1Activity.class, step1Intent).setup().get();
		assertEquals(phrase, ((EditText) step1.findViewById(R.id.et_content)).getText().toString());
		assertEquals(phrase, step1.getSharedPreferences("save", Context.MODE_PRIVATE).getString("content_secret", null));
	}
}
