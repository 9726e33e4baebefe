/*
 * A full-screen editor for one draft text, kept in the private preferences file "save" under the
 * key "content". onPause writes the field's text there and onResume reads it back, so the draft
 * survives leaving and reopening the screen. The cursor position comes from the intent extra
 * "selection". Back and the up button both close the screen with the same right-slide animation,
 * and the clear action empties the field.
 */
package org.vv.jtjh.codeletter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.vv.business.GDTBanner;

public class EditFullActivity extends AppCompatActivity
{


	EditText etContent;
	ScrollView sv;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_full);

		new GDTBanner(this);

		// Set up the toolbar.
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.title_activity_edit_full);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		etContent = findViewById(R.id.et_content);
		sv = findViewById(R.id.scrollView1);

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_full, menu);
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
		else if (id == R.id.action_clear)
		{
			// Only the field is emptied; the stored draft becomes empty at the next onPause, when
			// saveEdit runs.
			etContent.setText("");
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

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

	}

	@Override
	protected void onPause()
	{
		// Saving comes before super.onPause, so the draft is stored on every pause, including the
		// one before the screen closes.
		saveEdit();
		super.onPause();
	}


	@Override
	protected void onResume()
	{
		// The stored text replaces whatever the field held, and the selection is set only after
		// it, within the restored text's length.
		resumeEdit();
		// A position past the end is clamped; with "selection" 50 and a restored text of 20
		// characters, the cursor goes to 20. When the extra is missing, the cursor goes to 0.
		int n = Math.min(getIntent().getIntExtra("selection", 0), etContent.length());
		etContent.setSelection(n);
		super.onResume();
	}

	private void resumeEdit()
	{
		SharedPreferences sp = getSharedPreferences("save", Context.MODE_PRIVATE);
		// If nothing has been saved yet, the default "" leaves the field empty.
		String str = sp.getString("content", "");
		etContent.setText(str);

	}


	private void saveEdit()
	{
		String str = etContent.getText().toString();
		SharedPreferences sp = getSharedPreferences("save", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("content", str);
		// commit writes synchronously before onPause returns, so the text is stored when the next
		// screen reads it.
		ed.commit();

	}


}
