/*
 * Lets the user enter the text for a secret as the first step before SecretCreateStep2Activity,
 * which receives it as a "content" extra. The text is kept as a draft in the private "save"
 * preferences under "content_secret": onPause writes the field there and onResume reads it back,
 * so the stored draft replaces whatever the field held. An incoming "content" extra is stored as
 * that draft in onCreate. The Home and back buttons both close the screen with the same
 * right-slide transition.
 */
package org.vv.jtjh.codeletter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.apache.commons.lang3.StringUtils;
import org.vv.business.GDTBanner;

public class SecretCreateStep1Activity extends AppCompatActivity
{
	EditText etContent;
	String id = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_secret_qcode_step1);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.app_name);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// 广告
		new GDTBanner(this);
		etContent = this.findViewById(R.id.et_content);
		findViewById(R.id.iv_edit).setOnClickListener(v -> {
			Intent intent = new Intent(this, SecretEditFullActivity.class);
			// Only the cursor offset is sent, not the text; when this screen resumes, onResume
			// refills the field from the stored draft.
			intent.putExtra("selection", etContent.getSelectionStart());
			startActivity(intent);
			overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
		});

		// 取得默认参数
		SharedPreferences.Editor preferences = this.getSharedPreferences("save", Context.MODE_PRIVATE).edit();
		// Each creation drops any stored "id", so a new visit to this screen starts without one,
		// while "content_secret" is left in place.
		preferences.remove("id");// 清空
		preferences.commit();

		Intent intent = getIntent();
		if (intent.hasExtra("content")) {
			String content = intent.getStringExtra("content");
			if (StringUtils.isNotBlank(content)) {
				etContent.setText(content);
				// A blank or missing extra leaves the previous draft untouched, and onResume then
				// shows that draft instead.
				preferences.putString("content_secret", content).commit();
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.step1, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == R.id.action_step) {
			String content = etContent.getText().toString();
			// An empty field shows a toast and stays on this screen; any non-empty text, even only
			// spaces, moves on to the next step.
			if (content != null && !"".equals(content)) {
				Intent intent = new Intent(SecretCreateStep1Activity.this, SecretCreateStep2Activity.class);
				intent.putExtra("content", content);
				this.startActivity(intent);
				this.overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
			}
			else {
				Toast.makeText(this, "~还没有填写内容~", Toast.LENGTH_SHORT).show();
			}

			return true;
		}
		else if (id == android.R.id.home) {
			this.finish();
			this.overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
			return true;
		}
		else if (id == R.id.action_clear) {
			// Clearing also removes the stored draft and id, though onPause will later store the
			// now-empty field as the draft.
			etContent.setText("");
			SharedPreferences.Editor preferences = this.getSharedPreferences("save", Context.MODE_PRIVATE).edit();
			preferences.remove("content_secret");
			preferences.remove("id");
			preferences.commit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		// Saving before super keeps the draft current whenever the screen leaves the foreground,
		// including on the way to the next step.
		saveEdit();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		// Runs after onCreate on every start; a "content" extra was stored as the draft there.
		resumeEdit();
		super.onResume();
	}

	private void resumeEdit()
	{
		SharedPreferences preferences = this.getSharedPreferences("save", Context.MODE_PRIVATE);
		String content_secret = preferences.getString("content_secret", "");
		id = preferences.getString("id", null);

		etContent.setText(content_secret);
	}

	private void saveEdit()
	{
		// 取前台填入的内容
		String content = etContent.getText().toString();

		// 保存
		SharedPreferences.Editor preferences = this.getSharedPreferences("save",
				Context.MODE_PRIVATE).edit();
		preferences.putString("content_secret", content);
		preferences.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first back key event is handled here; repeats from a held key go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.finish();
			this.overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
