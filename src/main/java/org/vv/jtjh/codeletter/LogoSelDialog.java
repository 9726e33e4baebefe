/*
 * A dialog offering two image choices, album or camera. Each tap first calls the matching method
 * on the listener passed to the constructor, then closes the dialog. The caller must supply a
 * non-null listener, because it is called without a check.
 */
package org.vv.jtjh.codeletter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * 自定义对话框
 */
public class LogoSelDialog extends Dialog{

	ImageView ivAlbum;
	ImageView ivCamera;
	private IListener listener;

	public LogoSelDialog(Context context, int theme, IListener listener) {
		super(context, theme);
		this.listener = listener;
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_logo_sel);

		ivAlbum = findViewById(R.id.iv_album);
		ivCamera = findViewById(R.id.iv_camera);

		ivAlbum.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The listener runs before dismiss, so any work it starts begins while the dialog
				// is still shown.
				listener.albumClick();
				dismiss();
			}
		});


		ivCamera.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				listener.cameraClick();
				dismiss();
			}
		});


	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();


	}


	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}


	@Override
	public void dismiss() {
		super.dismiss();
	}

	/**
	 * Callback for the caller: exactly one of these two methods runs for each tap on the matching
	 * image.
	 */
	public interface IListener{
		abstract  void cameraClick();
		abstract  void albumClick();
	}


}
