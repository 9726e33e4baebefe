/*
 * Builds a colour dialog in code, with no layout file: a swatch above four labelled sliders, one
 * for each ARGB byte. Each slider rewrites only its own byte of the shared color field and
 * repaints the swatch. The positive button hands the current color to the listener, if one is set.
 * The alpha row starts hidden, so only R, G and B can be edited until setAlphaSliderVisible(true)
 * is called.
 */
package org.vv.custom.colors;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Chooses a colour with A, R, G and B sliders over a swatch; 确定 reports it.
 */
public class ColorPickerDialog extends AlertDialog
{
	/**
	 * CHANNELS and SHIFTS are parallel arrays: index i gives the slider's label and the bit offset
	 * of its byte, so A is bits 24 to 31 and B is bits 0 to 7.
	 */
	private static final String[] CHANNELS = {"A", "R", "G", "B"};
	private static final int[] SHIFTS = {24, 16, 8, 0};

	private int color;
	private final View swatch;
	private final View alphaRow;
	private OnColorChangedListener listener;

	public ColorPickerDialog(Context context, int color)
	{
		super(context);
		this.color = color;
		// Twelve density-independent pixels turned into device pixels; at density 2.0 this is 24,
		// so the swatch is 96 px tall and each label is 48 px wide.
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(padding, padding, padding, padding);
		swatch = new View(context);
		swatch.setBackgroundColor(color);
		root.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding * 4));
		View[] rows = new View[CHANNELS.length];
		for (int i = 0; i < CHANNELS.length; i++)
		{
			final int shift = SHIFTS[i];
			LinearLayout row = new LinearLayout(context);
			TextView label = new TextView(context);
			label.setText(CHANNELS[i]);
			row.addView(label, new LinearLayout.LayoutParams(padding * 2, LinearLayout.LayoutParams.WRAP_CONTENT));
			SeekBar bar = new SeekBar(context);
			bar.setMax(255);
			// The unsigned shift and mask pick the channel's byte: for 0x80FF4020 with shift 16,
			// the R slider starts at 0xFF, which is 255. The listener is attached after this, so
			// setting the starting positions never calls setColor.
			bar.setProgress((color >>> shift) & 0xff);
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Uses the field, which changes as the sliders move, not the constructor's
					// parameter. The channel's byte is cleared and the new value ORed in:
					// 0xFF102030 with shift 8 and progress 0x40 gives 0xFF104030. setMax(255)
					// keeps progress from spilling into a neighbouring byte.
					setColor((ColorPickerDialog.this.color & ~(0xff << shift)) | (progress << shift));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			row.addView(bar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			root.addView(row);
			rows[i] = row;
		}
		// rows[0] is the A row, matching CHANNELS[0].
		alphaRow = rows[0];
		alphaRow.setVisibility(View.GONE);
		setView(root);
		setButton(BUTTON_POSITIVE, "确定", (DialogInterface dialog, int which) ->
		{
			if ( listener != null )
			{
				// Reports the colour as it stands at the click; with no listener the button just
				// closes the dialog.
				listener.onColorChanged(this.color);
			}
		});
		setButton(BUTTON_NEGATIVE, "取消", (DialogInterface dialog, int which) -> dialog.dismiss());
	}

	private void setColor(int color)
	{
		this.color = color;
		swatch.setBackgroundColor(color);
	}

	/**
	 * The A slider shows only after this is set to true.
	 */
	public void setAlphaSliderVisible(boolean visible)
	{
		alphaRow.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener)
	{
		this.listener = listener;
	}

	public interface OnColorChangedListener
	{
		void onColorChanged(int color);
	}
}
