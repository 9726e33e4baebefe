/*
 * A dialog for choosing the QR code's foreground and background colours, starting from the values
 * passed to the constructor. Each colour has a swatch and a hex label. Tapping a swatch opens a
 * ColorPickerDialog, whose callback updates the matching field, swatch and label. The OK label
 * passes both current colours to the listener and closes the dialog. Closing it any other way
 * reports nothing, so picked colours are then dropped.
 */
package org.vv.jtjh.codeletter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import org.vv.custom.colors.ColorPickerDialog;

public class QCodeConfigDialog extends Dialog
{


	private IListener listener;
	ImageView ivForeColor;
	ImageView ivBackColor;
	TextView tvForeColor;
	TextView tvBackColor;
	TextView tvOk;
	/**
	 * These initial values are always replaced by the constructor's arguments.
	 */
	private int foreColor = 0xff000000;
	private int backColor = 0xffffffff;


	public QCodeConfigDialog(Context context, int theme, IListener listener, int foreColor, int backColor)
	{
		super(context, theme);
		this.listener = listener;
		this.foreColor = foreColor;
		this.backColor = backColor;
	}



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);


		setContentView(R.layout.dlg_qcode_config);

		ivForeColor = findViewById(R.id.iv_forecolor);
		ivBackColor = findViewById(R.id.iv_backcolor);
		tvForeColor = findViewById(R.id.tv_forecolor);
		tvBackColor = findViewById(R.id.tv_backcolor);
		tvOk = findViewById(R.id.tv_ok);


		tvOk.setOnClickListener(new android.view.View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				// Both colours are reported together, including one that was not changed.
				listener.setColors(foreColor, backColor);
				dismiss();
			}
		});


		ivForeColor.setOnClickListener(new android.view.View.OnClickListener()
		{

			@Override
			public void onClick(View vv)
			{
				openColorPickerDialog(vv, foreColor);
			}


		});

		ivBackColor.setOnClickListener(new android.view.View.OnClickListener()
		{

			@Override
			public void onClick(View vv)
			{
				openColorPickerDialog(vv, backColor);
			}
		});

		ivForeColor.setBackgroundColor(foreColor);
		ivBackColor.setBackgroundColor(backColor);
		// toHexString drops leading zeros, so 0xff000000 shows as "FF000000" but a fully
		// transparent red 0x00ff0000 shows as "FF0000".
		tvForeColor.setText(Integer.toHexString(foreColor).toUpperCase(Locale.getDefault()));
		tvBackColor.setText(Integer.toHexString(backColor).toUpperCase(Locale.getDefault()));


	}

	private void openColorPickerDialog(final View v, int color)
	{
		ColorPickerDialog dialog = new ColorPickerDialog(getContext(), color);

		// The alpha slider lets the picked colour carry transparency, which the hex labels then
		// show in their leading digits.
		dialog.setAlphaSliderVisible(true);
		dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener()
		{


			@Override
			public void onColorChanged(int newColor)
			{
				// The tapped view's id picks which colour to change; any view other than the
				// foreground swatch updates the background.
				if ( v.getId() == R.id.iv_forecolor )
				{
					foreColor = newColor;
					ivForeColor.setBackgroundColor(foreColor);
					tvForeColor.setText(Integer.toHexString(foreColor).toUpperCase(Locale.getDefault()));
				}
				else
				{
					backColor = newColor;
					ivBackColor.setBackgroundColor(backColor);
					tvBackColor.setText(Integer.toHexString(backColor).toUpperCase(Locale.getDefault()));
				}
			}

		});
		dialog.show();
	}


	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();


	}


	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}


	@Override
	public void dismiss()
	{
		super.dismiss();
	}

	public interface IListener
	{
		abstract void setColors(int foreColor, int backColor);
	}


}
