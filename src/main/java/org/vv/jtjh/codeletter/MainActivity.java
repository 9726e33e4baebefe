/*
 * Home screen. Its toolbar holds an about action, and six image buttons each open one feature
 * screen with a left-slide animation. The capture button needs the camera permission; on Android
 * 6.0 and above this is checked at tap time and requested through XXPermissions when missing.
 * Every denial path shows a dialog whose grant button requests again, so the user can repeat the
 * request until it succeeds or they give up. The back key does not close the screen at once; it
 * opens an exit dialog offering exit, a link to the app's store page, or return.
 */
package org.vv.jtjh.codeletter;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;

import java.util.List;

import org.vv.business.GDTBanner;

public class MainActivity extends AppCompatActivity
{

	ImageView ivCreate;
	ImageView ivCapture;
	ImageView ivHistory;
	ImageView ivReceiveHistory;
	ImageView ivWords;
	ImageView ivSecretCreate;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Set up the toolbar.
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitle(R.string.app_name);
		toolbar.setNavigationIcon(R.drawable.ic_launcher_logo);


		new GDTBanner(this);

		ivSecretCreate = findViewById(R.id.iv_create_secret);
		ivCreate = findViewById(R.id.iv_create);
		ivCapture = findViewById(R.id.iv_capture);
		ivHistory = findViewById(R.id.iv_list);
		ivReceiveHistory = findViewById(R.id.iv_receive_history);
		ivWords = findViewById(R.id.iv_words);

		ivWords.setOnClickListener((View v) ->
		{
			startActivity(new Intent(MainActivity.this, WordsActivity.class));
			overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
		});

		ivSecretCreate.setOnClickListener((View v) ->
		{
			startActivity(new Intent(MainActivity.this, SecretCreateStep1Activity.class));
			overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
		});


		ivCreate.setOnClickListener((View v) ->
		{
			startActivity(new Intent(MainActivity.this, QCodeCreateActivity.class));
			overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
		});


		ivCapture.setOnClickListener((View v) ->
		{
			// Below API 23 permissions are granted at install, so the scanner opens directly.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			{
				if ( XXPermissions.isHasPermission(this, Manifest.permission.CAMERA) )
				{
					startActivity(new Intent(MainActivity.this, CaptureActivity.class));
					overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
				}
				else
				{
					requestPermissions();
				}
			}
			else
			{
				startActivity(new Intent(MainActivity.this, CaptureActivity.class));
				overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
			}

		});

		ivHistory.setOnClickListener((View v) ->
		{
			startActivity(new Intent(MainActivity.this, QCodeHistoryActivity.class));
			overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
		});

		ivReceiveHistory.setOnClickListener((View v) ->
		{
			startActivity(new Intent(MainActivity.this, QCodeHistoryReceiveActivity.class));
			overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
		});


	}


	/**
	 * 申请所需要的相机权限
	 */
	private void requestPermissions()
	{

		// Both callbacks route every failure to showPermissionDeniedDlg, and its grant button
		// calls this method again.
		XXPermissions.with(this)
				// 申请单个权限
				.permission(Manifest.permission.CAMERA)
				.request(new OnPermission()
				{

					@Override
					public void hasPermission(List<String> granted, boolean isAll)
					{
						// isAll is false when only part of the requested set was granted; the
						// scanner then stays closed and the denial dialog is shown.
						if ( isAll )
						{
							startActivity(new Intent(MainActivity.this, CaptureActivity.class));
							overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
						}
						else
						{
							Toast.makeText(MainActivity.this, "获取权限成功，部分权限未正常授予，可能无法运行", Toast.LENGTH_SHORT).show();
							showPermissionDeniedDlg();
						}
					}

					@Override
					public void noPermission(List<String> denied, boolean quick)
					{
						// When quick is true, a new request would not show the system prompt, so
						// the app settings page is opened as well.
						if ( quick )
						{
							// 如果是被永久拒绝就跳转到应用权限系统设置页面
							Toast.makeText(MainActivity.this, "被永久拒绝授权，请手动授予权限", Toast.LENGTH_SHORT).show();
							XXPermissions.gotoPermissionSettings(MainActivity.this);
							showPermissionDeniedDlg();

						}
						else
						{
							Toast.makeText(MainActivity.this, "缺少必要的权限，请授权所需要的权限，否则无法运行", Toast.LENGTH_SHORT).show();
							showPermissionDeniedDlg();
						}
					}


				});
	}



	private void showPermissionDeniedDlg()
	{
		new AlertDialog.Builder(this)
				.setMessage("缺少必要的权限，请授权所需要的权限，否则可能无法运行")
				.setPositiveButton("授权", (DialogInterface di, int which) ->
				{
					di.dismiss();
					// The dialog is dismissed before a new request starts, so a second denial
					// shows a fresh dialog rather than stacking on this one.
					requestPermissions();
				})
				.setNegativeButton("返回",(DialogInterface di, int id) -> {})
				.show();
	}




	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if ( id == R.id.action_about )
		{
			startActivity(new Intent(MainActivity.this, AboutActivity.class));
			overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * 退出确认对话框
	 */
	protected void dialog()
	{ 
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("退出选项");
		builder.setMessage("确定要退出吗？");  
		builder.setPositiveButton("退出", (DialogInterface di, int which) ->
		{
			di.dismiss();
			finish();
		});  
		builder.setNeutralButton("支持", (DialogInterface di, int which) ->
		{
			di.dismiss();
			//去一个应用市场。
			Intent intent = new Intent(Intent.ACTION_VIEW); 
			// The market URI is built from the running package name, so it points at this app's
			// own store page.
			Uri uri = Uri.parse("market://details?id="+ getPackageName());
			intent.setData(uri);
			try
			{
				startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				ToastUtils.show(this, "no app market", Toast.LENGTH_SHORT);
			}
		});  
		builder.setNegativeButton("返回", (DialogInterface di, int which) -> di.dismiss());
		builder.create().show();  
	}  

	/**
	 * 监听后退键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first event of a press counts; a held back key sends repeats, and those go to
		// the default handling instead of reopening the dialog.
		if ( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) )
		{
			dialog();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

}
