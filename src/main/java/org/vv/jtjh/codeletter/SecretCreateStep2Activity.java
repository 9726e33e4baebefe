/*
 * Second step of making a secret letter: takes the draft text from the content extra and lets the
 * user type a password. The step action passes the content on unchanged to step three and adds a
 * password extra only when the field is not empty. This screen does not finish when it moves on,
 * so coming back to it keeps the typed password.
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
 * The letter's optional password; next opens step 3 with it, when one was typed.
 */
public class SecretCreateStep2Activity extends AppCompatActivity
{
	EditText etPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_secret_qcode_step2);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.title_activity_step2);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		new GDTBanner(this);
		etPassword = findViewById(R.id.et_password);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Reuses the first step's menu, which supplies the step and clear actions handled below.
		getMenuInflater().inflate(R.menu.step1, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == R.id.action_step)
		{
			Intent intent = new Intent(this, SecretCreateStep3Activity.class);
			intent.putExtra("content", getIntent().getStringExtra("content"));
			String password = etPassword.getText().toString();
			// An empty field sends no password extra at all, so step three reads null, not an
			// empty string.
			if (!"".equals(password))
			{
				intent.putExtra("password", password);
			}
			startActivity(intent);
			overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
			return true;
		}
		else if (id == R.id.action_clear)
		{
			// Only empties the field; it does not move on.
			etPassword.setText("");
			return true;
		}
		else if (id == android.R.id.home)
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
