/*
 * A full-screen editor for the text kept under "content_secret" in the "save" preferences, which
 * is the same text SecretCreateStep3Activity uploads. onResume reloads the stored text and places
 * the cursor, and onPause writes the field back. Leaving the screen therefore always saves it,
 * including after the clear action.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.vv.business.GDTBanner;

public class SecretEditFullActivity extends AppCompatActivity {
    EditText etContent;
    ScrollView sv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secret_edit_full);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_edit_full);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);

        // banner
        new GDTBanner(this);
        etContent = findViewById(R.id.et_content);
        sv = findViewById(R.id.scrollView1);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_full, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // 自定义的退出动画
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);

            return true;
        } else if (id == R.id.action_clear) {
            // Clearing only empties the field. The empty text reaches the preferences on the next
            // onPause.
            etContent.setText("");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // 自定义的返回动画
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 结束当前的Activity
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);

            return true;
        }


        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Runs before super.onPause so the text is stored as the screen leaves. commit writes
        // synchronously, so the next screen reads the new value.
        saveEdit();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The preferences are reloaded on every resume, so the field shows the stored text rather
        // than any unsaved edit.
        resumeEdit();
        // The "selection" extra is clamped to the text length, defaulting to 0. For example, 50
        // with a 30-character text puts the cursor at 30.
        etContent.setSelection(Math.min(getIntent().getIntExtra("selection", 0), etContent.length()));
        super.onResume();
    }

    private void resumeEdit() {
        SharedPreferences sp = getSharedPreferences("save", Context.MODE_PRIVATE);
        String content_secret = sp.getString("content_secret", "");
        etContent.setText(content_secret);
    }

    private void saveEdit() {
        String content = etContent.getText().toString();
        SharedPreferences sp = getSharedPreferences("save", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("content_secret", content);
        editor.commit();
    }
}
