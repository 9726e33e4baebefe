/*
 * Drives the received-scan history under Robolectric. setUp has the show screen keep two scans,
 * sets their image files' modification times apart, then opens the history list. Tests tap rows to
 * open the edit screen and follow it into the full-text editor, sharing, the colour dialog and the
 * logo crop. The intent each screen hands back decides whether the history builds a new adapter.
 * Helpers supplies the provider reset, the results of leaving a screen, and the crop answer;
 * CaptureTest.scan builds the scan intent.
 */
package org.vv.jtjh.codeletter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.vv.business.MD5Utils;
import org.vv.business.SDCardHelper;
import org.vv.qcode.QCodeReader;

@RunWith(RobolectricTestRunner.class)
public class ReceiveHistoryTest
{
	private QCodeHistoryReceiveActivity history;
	/**
	 * The list of the history built in setUp; each test reads rows and adapters from it.
	 */
	private ListView lv;

	/** Scans text and lets the show screen keep it. */
	private static void keep(String text, long time) throws Exception
	{
		// Setting up the show screen with the scan intent writes the scan's image into the
		// external images directory, named by the MD5 of the text.
		Activity show = Robolectric.buildActivity(CaptureShowActivity.class, CaptureTest.scan(text)).setup().get();
		// Backdating the image sets the order the history lists by: "older" gets the smaller
		// timestamp, so "newer" lands at row 0.
		new File(show.getExternalFilesDir("images"), MD5Utils.toMd5(text) + ".png").setLastModified(time);
	}

	@Before
	public void setUp() throws Exception
	{
		// Called first in every setUp here, before any activity writes a file.
		Helpers.freshFileProvider();
		keep("older", 1_000_000_000_000L);
		keep("newer", 1_500_000_000_000L);
		// The history is built only after both scans exist, so its list starts with exactly two
		// rows.
		history = Robolectric.buildActivity(QCodeHistoryReceiveActivity.class).setup().get();
		lv = history.findViewById(R.id.lv);
	}

	/** Taps row position and opens the edit screen that it starts. */
	private Intent open(int position)
	{
		// The view argument is null; only the position and id reach the list's item click
		// listener.
		lv.performItemClick(null, position, position);
		// getNextStartedActivity consumes the intent, so each tap's intent can be read only once.
		return shadowOf(history).getNextStartedActivity();
	}

	@Test
	public void listsScansNewestFirstAndEditsOne()
	{
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals(MD5Utils.toMd5("newer") + ".png", ((File) lv.getAdapter().getItem(0)).getName());
		Intent edit = open(0);
		assertEquals(QCodeEditReceiveActivity.class.getName(), edit.getComponent().getClassName());
		// The edit screen receives the row's File as the serializable "file" extra; File equality
		// compares paths.
		assertEquals(lv.getAdapter().getItem(0), edit.getSerializableExtra("file"));

		QCodeEditReceiveActivity activity = Robolectric.buildActivity(QCodeEditReceiveActivity.class, edit).setup().get();
		EditText et = activity.findViewById(R.id.et_content);
		assertEquals("newer", et.getText().toString());
		// Places the cursor at index 2 so the full editor can be checked to open at the same
		// place.
		et.setSelection(2);

		activity.findViewById(R.id.iv_edit).performClick();
		Intent full = shadowOf(activity).getNextStartedActivity();
		assertEquals("newer", full.getStringExtra("content"));
		EditFullReceiveActivity editor = Robolectric.buildActivity(EditFullReceiveActivity.class, full).setup().get();
		EditText fullEt = editor.findViewById(R.id.et_content);
		assertEquals(2, fullEt.getSelectionStart());
		fullEt.setText("newest");
		// Hands the editor's back result to the edit screen as RESULT_OK. The edited text must
		// replace the field and be written to the .dat file beside the image, still named by the
		// MD5 of the first text, "newer".
		shadowOf(activity).receiveResult(full, Activity.RESULT_OK, Helpers.back(editor));
		assertEquals("newest", et.getText().toString());
		File file = (File) edit.getSerializableExtra("file");
		assertEquals("newest", SDCardHelper.readContent(new File(file.getParentFile(), MD5Utils.toMd5("newer") + ".dat")));

		activity.findViewById(R.id.btn_share).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
		// Sharing rewrites the image file itself, so decoding it yields the new text.
		assertEquals("shared file holds the new code", "newest", new QCodeReader().read(file).getText());

		// Holding the old adapter lets the test show that an isModify result makes the history
		// build a new one.
		ListAdapter before = lv.getAdapter();
		Intent result = Helpers.back(activity);
		assertTrue(result.getBooleanExtra("isModify", false));
		shadowOf(history).receiveResult(edit, Activity.RESULT_OK, result);
		assertNotSame("reloaded", before, lv.getAdapter());
	}

	@Test
	public void leavingUnchangedReportsNoChangeAndNewColoursDo()
	{
		// Row 1 is "older", since rows run newest first.
		Intent edit = open(1);
		QCodeEditReceiveActivity activity = Robolectric.buildActivity(QCodeEditReceiveActivity.class, edit).setup().get();
		assertEquals("older", ((EditText) activity.findViewById(R.id.et_content)).getText().toString());
		ListAdapter before = lv.getAdapter();
		Intent result = Helpers.back(activity);
		// The default is true, so a missing extra would fail this check.
		assertFalse(result.getBooleanExtra("isModify", true));
		shadowOf(history).receiveResult(edit, Activity.RESULT_OK, result);
		// With no change reported, the same adapter instance stays and nothing reloads.
		assertSame(before, lv.getAdapter());

		// A fresh edit screen from the same intent: confirming the colour dialog, even with
		// nothing changed, counts as a modification.
		activity = Robolectric.buildActivity(QCodeEditReceiveActivity.class, edit).setup().get();
		activity.findViewById(R.id.btn_config).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
		assertTrue(Helpers.back(activity).getBooleanExtra("isModify", false));
	}

	@Test
	public void scanWhoseImageHoldsNoCodeOpensWithItsText()
	{
		// A flat grey bitmap holds no code to decode, yet the edit screen must still open with the
		// "msg" text.
		Bitmap plain = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		plain.eraseColor(0xff808080);
		Robolectric.buildActivity(CaptureShowActivity.class, new Intent().putExtra("msg", "dense")
				.putExtra("date", "2026-12-18 12:00:00").putExtra("bitmap", plain)).setup();
		// The history was built before this scan, so it needs the refresh item to show the third
		// row.
		shadowOf(history).clickMenuItem(R.id.action_refresh);
		assertEquals(3, lv.getAdapter().getCount());
		// Row 0 is the new scan, because its image is the most recently written file.
		QCodeEditReceiveActivity activity = Robolectric.buildActivity(QCodeEditReceiveActivity.class, open(0)).setup().get();
		assertEquals("dense", ((EditText) activity.findViewById(R.id.et_content)).getText().toString());
	}

	@Test
	public void croppedLogoComesBackUnderUCropsRequestCode() throws Exception
	{
		// The logo button opens a dialog whose album choice asks for a picture. Helpers.answer
		// replies with a solid 50x80 image, and Helpers.crop delivers the crop screen's answer.
		QCodeEditReceiveActivity activity = Robolectric.buildActivity(QCodeEditReceiveActivity.class, open(0)).setup().get();
		activity.findViewById(R.id.btn_logo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.iv_album).performClick();
		File picked = Helpers.solidImage(new File(activity.getCacheDir(), "picked.png"), 50, 80, 0xff336699);
		Helpers.answer(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Helpers.crop(activity);

		Bitmap code = Helpers.shown(activity.findViewById(R.id.iv_logo));
		// The centre pixel carries the logo colour in both the shown code and the file from the
		// "file" extra, so the logo is drawn over the middle and written back to disk.
		assertEquals(0xff336699, code.getPixel(code.getWidth() / 2, code.getHeight() / 2));
		Bitmap kept = BitmapFactory.decodeFile(((File) activity.getIntent().getSerializableExtra("file")).getPath());
		assertEquals("kept", 0xff336699, kept.getPixel(kept.getWidth() / 2, kept.getHeight() / 2));
	}
}
