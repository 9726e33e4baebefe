/*
 * Drives the create screen as a user: typing, generating, sharing, saving, clearing, editing full
 * screen, choosing colours and adding a logo from the album or the camera. Results are checked
 * both on the bitmap shown in iv_logo and by decoding the saved PNG, whose name is the MD5 of the
 * text. Screens the create screen starts, such as the full editor, the permission screen and the
 * crop screen, are answered through Helpers.
 */
package org.vv.jtjh.codeletter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.vv.business.MD5Utils;
import org.vv.business.SDCardHelper;
import org.vv.qcode.QCodeReader;

@RunWith(RobolectricTestRunner.class)
public class QCodeCreateActivityTest
{
	private final ActivityController<QCodeCreateActivity> controller =
			Robolectric.buildActivity(QCodeCreateActivity.class).setup();
	private final QCodeCreateActivity activity = controller.get();
	private final EditText et = activity.findViewById(R.id.et_content);
	private final ImageView iv = activity.findViewById(R.id.iv_logo);

	@Before
	public void setUp() throws ReflectiveOperationException
	{
		Helpers.freshFileProvider();
	}

	private String read(File file)
	{
		return new QCodeReader().read(file).getText();
	}

	private File saved(String text, String ext)
	{
		// Files land in the external images folder under the MD5 of the text, so a test can find
		// them from the text alone.
		return new File(activity.getExternalFilesDir("images"), MD5Utils.toMd5(text) + ext);
	}

	@Test
	public void makesAndSharesACodeThatReadsBack()
	{
		et.setText("hello 码信");
		activity.findViewById(R.id.btn_gen).performClick();
		assertNotNull(Helpers.shown(iv));

		activity.findViewById(R.id.btn_share).performClick();
		assertEquals("hello 码信", read(saved("hello 码信", ".png")));
		assertEquals("hello 码信", SDCardHelper.readContent(saved("hello 码信", ".dat")));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent. Its stream is a content Uri from the app's
		// FileProvider authority, not a file path.
		Uri stream = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(Constants.FILE_CONTENT_FILEPROVIDER, stream.getAuthority());
	}

	@Test
	public void tapOnCodeOffersShareAndSaveAsAndClearRemovesIt()
	{
		iv.performClick();
		assertNull("no menu without a code", ShadowAlertDialog.getLatestAlertDialog());
		et.setText("save me");
		activity.findViewById(R.id.btn_gen).performClick();
		iv.performClick();
		// Item 1 of the menu is the save-as entry: it writes the PNG and, unlike sharing, starts
		// nothing.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		assertEquals("save me", read(saved("save me", ".png")));
		assertNull("另存为 only saves", shadowOf(activity).getNextStartedActivity());

		shadowOf(activity).clickMenuItem(R.id.action_clear);
		assertNull(Helpers.shown(iv));
		activity.findViewById(R.id.btn_share).performClick();
		assertEquals("请生成二维码后再分享~", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyTextIsRefused()
	{
		for (int button : new int[]{R.id.btn_gen, R.id.btn_logo, R.id.btn_config})
		{
			// Resetting the toasts each round makes sure the message checked came from this
			// button.
			ShadowToast.reset();
			activity.findViewById(button).performClick();
			assertEquals("~还没有填写内容~", ShadowToast.getTextOfLatestToast());
		}
		assertNull(Helpers.shown(iv));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void pencilEditsTheDraftFullScreen()
	{
		et.setText("draft");
		// The cursor position travels to the full editor along with the text.
		et.setSelection(3);
		activity.findViewById(R.id.iv_edit).performClick();
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditFullActivity.class.getName(), edit.getComponent().getClassName());
		controller.pause();

		ActivityController<EditFullActivity> full = Robolectric.buildActivity(EditFullActivity.class, edit).setup();
		EditText fullEt = full.get().findViewById(R.id.et_content);
		assertEquals("draft", fullEt.getText().toString());
		assertEquals(3, fullEt.getSelectionStart());
		fullEt.setText("longer draft");
		full.pause();
		// The new text reaches the create screen only through the editor pausing and the create
		// screen resuming, with no result intent involved.
		controller.resume();
		assertEquals("longer draft", et.getText().toString());

		controller.pause();
		full.resume();
		shadowOf(full.get()).clickMenuItem(R.id.action_clear);
		// After clearing, the empty draft still replaces the create screen's text, even across an
		// extra pause and resume of the editor.
		full.pause().resume().pause();
		controller.resume();
		assertEquals("", et.getText().toString());
	}

	/**
	 * Walks the view tree depth first, adding seek bars in layout order, so bars.get(i) is the
	 * i-th slider as laid out.
	 */
	private static List<SeekBar> seekBars(View view, List<SeekBar> into)
	{
		if (view instanceof SeekBar)
		{
			into.add((SeekBar) view);
		}
		else if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				seekBars(((ViewGroup) view).getChildAt(i), into);
			}
		}
		return into;
	}

	@Test
	public void chosenColoursRemakeTheCode()
	{
		et.setText("colours");
		activity.findViewById(R.id.btn_config).performClick();
		Dialog config = ShadowDialog.getLatestDialog();
		config.findViewById(R.id.iv_forecolor).performClick();
		android.app.AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		List<SeekBar> bars = seekBars(picker.getWindow().getDecorView(), new ArrayList<>());
		assertEquals(4, bars.size());
		assertTrue("A slider shown", ((View) bars.get(0).getParent()).getVisibility() == View.VISIBLE);
		bars.get(1).setProgress(0x80);
		// The expected 0xff800040 needs the second slider to set red to 0x80 and the fourth to set
		// blue to 0x40, with alpha at 0xff and green at 0.
		bars.get(3).setProgress(0x40);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The looper is idled before the config dialog is confirmed, so the picked colour is in
		// place when the code is remade.
		ShadowLooper.idleMainLooper();
		config.findViewById(R.id.tv_ok).performClick();

		Bitmap code = Helpers.shown(iv);
		assertEquals(0xffffffff, code.getPixel(0, 0));
		boolean foreFound = false;
		for (int x = 0; x < code.getWidth() && !foreFound; x++)
		{
			foreFound = code.getPixel(x, code.getHeight() / 2) == 0xff800040;
		}
		assertTrue(foreFound);
	}

	@Test
	public void albumLogoIsCroppedIntoTheCentre() throws Exception
	{
		et.setText("logo from album");
		activity.findViewById(R.id.btn_logo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.iv_album).performClick();
		// peek leaves the pick intent queued, so Helpers.answer takes it as the one being
		// answered.
		assertEquals(Intent.ACTION_PICK, shadowOf(activity).peekNextStartedActivity().getAction());
		File picked = Helpers.solidImage(new File(activity.getCacheDir(), "picked.png"), 300, 200, 0xffff0000);
		Helpers.answer(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Helpers.crop(activity);

		activity.findViewById(R.id.btn_config).performClick();
		// Confirming the config dialog remakes the code, and the red centre shows the cropped logo
		// survives that.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
		Bitmap code = Helpers.shown(iv);
		assertEquals("logo kept", 0xffff0000, code.getPixel(code.getWidth() / 2, code.getHeight() / 2));
		// The one-pixel image only creates the file; the code is written over it next.
		File file = Helpers.solidImage(new File(activity.getCacheDir(), "unused.png"), 1, 1, 0);
		try (OutputStream os = new FileOutputStream(file))
		{
			code.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		assertEquals("logo from album", read(file));
	}

	@Test
	public void cameraLogoAsksForThePermissionFirst() throws Exception
	{
		et.setText("logo from camera");
		activity.findViewById(R.id.btn_logo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.iv_camera).performClick();
		// The first camera tap asks for the permission. Once it is granted, a second tap starts
		// the capture.
		Helpers.answerCamera(activity, true);

		ShadowDialog.getLatestDialog().findViewById(R.id.iv_camera).performClick();
		Intent capture = shadowOf(activity).peekNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(Constants.FILE_CONTENT_FILEPROVIDER, output.getAuthority());
		// The test writes the green photo.jpg into the external cache itself and answers with no
		// data. The green centre later shows this is the file the crop read.
		Helpers.solidImage(new File(activity.getExternalCacheDir(), "photo.jpg"), 100, 100, 0xff00ff00);
		Helpers.answer(activity, Activity.RESULT_OK, null);
		Helpers.crop(activity);

		Bitmap code = Helpers.shown(iv);
		assertEquals(0xff00ff00, code.getPixel(code.getWidth() / 2, code.getHeight() / 2));
		// The corner differs from the logo colour, so the logo covers only the centre.
		assertNotEquals(0xff00ff00, code.getPixel(0, 0));
	}
}
