/*
 * Drives the saved-codes list and the edit screen the way a user would. Each test starts with two
 * codes made on the create screen, whose PNG files are named by the MD5 of their text and given
 * older and newer modification times. The list shows them newest first, and a click starts
 * QCodeEditActivity with the file in the extra "file". The edit screen's result on Back tells the
 * list whether to reload.
 */
package org.vv.jtjh.codeletter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.vv.business.MD5Utils;
import org.vv.business.SDCardHelper;
import org.vv.qcode.QCodeReader;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest
{
	private final File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("images");
	private QCodeHistoryActivity history;
	private ListView lv;

	/** Makes and saves a code on the create screen. */
	private File make(String text, long time)
	{
		QCodeCreateActivity create = Robolectric.buildActivity(QCodeCreateActivity.class).setup().get();
		((EditText) create.findViewById(R.id.et_content)).setText(text);
		create.findViewById(R.id.btn_gen).performClick();
		create.findViewById(R.id.btn_share).performClick();
		File png = new File(dir, MD5Utils.toMd5(text) + ".png");
		// Fixed times make the order independent of how fast the codes were written:
		// 1_500_000_000_000 ms is later than 1_000_000_000_000, so "newer" is item 0.
		png.setLastModified(time);
		return png;
	}

	@Before
	public void setUp() throws Exception
	{
		Helpers.freshFileProvider();
		make("older", 1_000_000_000_000L);
		make("newer", 1_500_000_000_000L);
		history = Robolectric.buildActivity(QCodeHistoryActivity.class).setup().get();
		lv = history.findViewById(R.id.lv);
	}

	private Intent open(int position)
	{
		// performItemClick with a null view still runs the list's click listener. The started
		// intent is taken off the queue, so each open sees only its own.
		lv.performItemClick(null, position, position);
		Intent edit = shadowOf(history).getNextStartedActivity();
		assertEquals(QCodeEditActivity.class.getName(), edit.getComponent().getClassName());
		return edit;
	}

	@Test
	public void editsACodeFromTheListAndTheListReloads()
	{
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals(MD5Utils.toMd5("newer") + ".png", ((File) lv.getAdapter().getItem(0)).getName());
		Intent edit = open(0);
		QCodeEditActivity activity = Robolectric.buildActivity(QCodeEditActivity.class, edit).setup().get();
		EditText et = activity.findViewById(R.id.et_content);
		assertEquals("newer", et.getText().toString());

		et.setText("changed");
		activity.findViewById(R.id.btn_gen).performClick();
		// Generating already writes the new text to the .dat named after the original text, so an
		// edited code keeps its file names.
		assertEquals("text beside its image", "changed", SDCardHelper.readContent(new File(dir, MD5Utils.toMd5("newer") + ".dat")));
		activity.findViewById(R.id.btn_share).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
		// Sharing overwrites the PNG passed in the intent, which now decodes to the new text.
		assertEquals("shared file holds the new code", "changed", new QCodeReader().read((File) edit.getSerializableExtra("file")).getText());

		Intent result = Helpers.back(activity);
		assertTrue(result.getBooleanExtra("isModify", false));
		assertEquals(edit.getSerializableExtra("file"), result.getSerializableExtra("file"));
		// Handing the edit result back makes the list reload. It still has two entries, and the
		// rewritten file, now the most recently modified, is item 0.
		shadowOf(history).receiveResult(edit, Activity.RESULT_OK, result);
		assertEquals(2, lv.getAdapter().getCount());
		File newest = (File) lv.getAdapter().getItem(0);
		assertEquals("changed", new QCodeReader().read(newest).getText());
	}

	@Test
	public void pencilChangesTheText()
	{
		// Position 1 is the older code.
		QCodeEditActivity activity = Robolectric.buildActivity(QCodeEditActivity.class, open(1)).setup().get();
		activity.findViewById(R.id.iv_edit).performClick();
		Intent full = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditFullReceiveActivity.class.getName(), full.getComponent().getClassName());
		assertEquals("older", full.getStringExtra("content"));

		// An empty text from the full-screen editor is refused with a toast, and the field keeps
		// its text.
		shadowOf(activity).receiveResult(full, Activity.RESULT_OK, new Intent().putExtra("content", ""));
		assertEquals("内容不能为空哦~", ShadowToast.getTextOfLatestToast());
		EditText et = activity.findViewById(R.id.et_content);
		assertEquals("older", et.getText().toString());

		shadowOf(activity).receiveResult(full, Activity.RESULT_OK, new Intent().putExtra("content", "oldest"));
		assertEquals("oldest", et.getText().toString());
		// An accepted text rewrites the PNG at once, still under the name made from "older".
		assertEquals("oldest", new QCodeReader().read(new File(dir, MD5Utils.toMd5("older") + ".png")).getText());
		assertTrue(Helpers.back(activity).getBooleanExtra("isModify", false));
	}

	@Test
	public void unchangedCodeReportsNoChangeAndNewColoursDo()
	{
		QCodeEditActivity activity = Robolectric.buildActivity(QCodeEditActivity.class, open(0)).setup().get();
		// The default true makes a missing extra fail too, so only an explicit false passes.
		assertFalse(Helpers.back(activity).getBooleanExtra("isModify", true));

		activity = Robolectric.buildActivity(QCodeEditActivity.class, open(0)).setup().get();
		activity.findViewById(R.id.btn_config).performClick();
		// Confirming the colour dialog without changing anything still counts as a change.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
		assertTrue(Helpers.back(activity).getBooleanExtra("isModify", false));
	}

	@Test
	public void textComesFromTheDatWhereTheImageDoesNotRead() throws Exception
	{
		File blank = Helpers.solidImage(new File(dir, "blank.png"), 100, 100, 0xffffffff);
		SDCardHelper.saveContent(new File(dir, "blank.dat"), "kept beside", "0");
		// The intent is built directly with a blank white image that holds no code. The text can
		// then only come from blank.dat, the file with the same base name.
		Intent edit = new Intent(history, QCodeEditActivity.class).putExtra("file", blank);
		QCodeEditActivity activity = Robolectric.buildActivity(QCodeEditActivity.class, edit).setup().get();
		assertEquals("kept beside", ((EditText) activity.findViewById(R.id.et_content)).getText().toString());
	}

	@Test
	public void longPressDeletesACodeAndItsText()
	{
		File png = (File) lv.getAdapter().getItem(1);
		// The long-click listener is called directly, and the positive button of the confirm
		// dialog deletes. The main looper is then idled, so anything the click posted has run
		// before the checks.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(png.exists());
		assertFalse(new File(dir, MD5Utils.toMd5("older") + ".dat").exists());
		assertEquals(1, lv.getAdapter().getCount());

		make("third", 1_600_000_000_000L);
		// A code made after the list opened appears only once the refresh menu item is clicked.
		shadowOf(history).clickMenuItem(R.id.action_refresh);
		assertEquals(2, lv.getAdapter().getCount());
	}
}
