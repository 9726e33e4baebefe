/*
 * Shows the app name and the build's version name under a toolbar with an up arrow. The up arrow
 * and the back key both finish the screen with the right-slide animation pair, instead of the
 * default back handling.
 */
package org.vv.jtjh.codeletter;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.title_activity_about);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TextView tv = findViewById(R.id.tv_content);
		// Two lines: the app name, then 版本 followed by the version name from the build config.
		tv.setText(getString(R.string.app_name) + "\n版本 " + BuildConfig.VERSION_NAME);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			// Called right after finish so the closing uses the slide-right pair and not the
			// system animation.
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
