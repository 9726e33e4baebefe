/*
 * Edits the text passed in the content extra, with the cursor placed at the selection extra, and
 * returns it as the activity result. Leaving by the up arrow or the back key always returns
 * RESULT_OK with the field's current text. The clear action empties the field but stays on the
 * screen.
 */
package org.vv.jtjh.codeletter;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.vv.business.GDTBanner;

/**
 * Full-screen editor of the "content" extra; leaving returns the edited text as "content".
 */
public class EditFullReceiveActivity extends AppCompatActivity
{

	EditText etContent;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_full);

		new GDTBanner(this);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.title_activity_edit_full);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		etContent = findViewById(R.id.et_content);
		etContent.setText(getIntent().getStringExtra("content"));
		// With no selection extra the cursor goes to 0; the caller must pass a position no greater
		// than the text's length, because setSelection rejects positions past the end.
		etContent.setSelection(getIntent().getIntExtra("selection", 0));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.edit_full, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == android.R.id.home)
		{
			back();
			return true;
		}
		else if (id == R.id.action_clear)
		{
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
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void back()
	{
		Intent intent = new Intent();
		// After a clear, the returned content is an empty string, not null.
		intent.putExtra("content", etContent.getText().toString());
		// The result is set before finish so it reaches the caller.
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
	}
}
