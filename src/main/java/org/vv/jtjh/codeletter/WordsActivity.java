/*
 * Lists the phrases of the words string array and starts SecretCreateStep1Activity with the tapped
 * phrase as its content extra. Up and back finish with the right-slide animation. Unlike the
 * history screen that shares its layout, it has no options menu.
 */
package org.vv.jtjh.codeletter;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.vv.business.GDTBanner;

/**
 * Ready phrases; a tap makes the phrase the secret letter's draft and opens the letter's first step.
 */
public class WordsActivity extends AppCompatActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Borrows the history layout because it supplies the toolbar and the ListView with id lv
		// that this screen needs.
		setContentView(R.layout.activity_qcode_history);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.title_activity_words);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		new GDTBanner(this);

		String[] words = getResources().getStringArray(R.array.words);
		ListView lv = findViewById(R.id.lv);
		lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, words));
		lv.setOnItemClickListener((parent, view, position, id) ->
		{
			Intent intent = new Intent(this, SecretCreateStep1Activity.class);
			// The adapter shows the array in order, so position indexes words directly.
			intent.putExtra("content", words[position]);
			startActivity(intent);
			overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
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
}
