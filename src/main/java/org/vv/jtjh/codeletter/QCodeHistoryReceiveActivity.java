/*
 * Lists the kept scans newest first and opens QCodeEditReceiveActivity on the tapped one, passing
 * its File. The list is rebuilt from the images folder on create, on the refresh action, and when
 * the editor returns with isModify set to true. Up and back both leave with the right-slide
 * animation.
 */
package org.vv.jtjh.codeletter;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import org.vv.business.GDTBanner;

/**
 * The scans that CaptureShowActivity keeps: their codes made again (<md5>.png, beside
 * <md5>_original.png), newest first.
 */
public class QCodeHistoryReceiveActivity extends AppCompatActivity
{
	/**
	 * Tells the editor's result apart from other requests in onActivityResult.
	 */
	private static final int EditRequestCode = 0X1239;
	ListView lv;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qcode_history);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.title_activity_receive_history);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		new GDTBanner(this);
		lv = findViewById(R.id.lv);
		lv.setOnItemClickListener((parent, view, position, id) ->
		{
			Intent i = new Intent(this, QCodeEditReceiveActivity.class);
			i.putExtra("file", (File) parent.getAdapter().getItem(position));
			startActivityForResult(i, EditRequestCode);
			overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
		});
		load();
	}

	private void load()
	{
		// Only a PNG with a matching _original.png beside it counts. For abc.png, dropping the
		// four-character extension gives abc, so abc_original.png must exist. abc_original.png
		// itself would need abc_original_original.png, so originals are left out.
		File[] files = getExternalFilesDir("images").listFiles((dir, name) -> name.endsWith(".png")
				&& new File(dir, name.substring(0, name.length() - 4) + "_original.png").exists());
		// Largest last-modified time first, so the newest scan is the top row.
		Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
		lv.setAdapter(new QCodeHistoryAdapter(this, R.layout.gv_item_history, files, lv));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.qcode_history, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			finish();
			overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
			return true;
		}
		else if (id == R.id.action_refresh)
		{
			load();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A repeat count of 0 reacts only to the first key-down of a held back key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			finish();
			overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled editor, or one that returns no data or no isModify flag, leaves the list as
		// it is.
		if (requestCode == EditRequestCode && data != null && data.getBooleanExtra("isModify", false))
		{
			load();
		}
	}
}
