/*
 * Fills one list row per image file: the picture, decoded at a quarter of its width and height,
 * and the file's last-modified time as yyyy-MM-dd HH:mm:ss. A row view is reused when the list
 * passes one back, but the file is decoded again on every call.
 */
package org.vv.jtjh.codeletter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Lists code image files, each row with the image and the date of the file.
 */
public class QCodeHistoryAdapter extends ArrayAdapter<File>
{
	private final int layout;
	private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	public QCodeHistoryAdapter(Context context, int layout, File[] files, ListView lv)
	{
		super(context, layout, files);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(layout, parent, false);
		File file = getItem(position);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 4 decodes a 400x400 image as 100x100, a sixteenth of the pixels.
		options.inSampleSize = 4;
		((ImageView) view.findViewById(R.id.iv_item))
				.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), options));
		((TextView) view.findViewById(R.id.tv_date)).setText(df.format(new Date(file.lastModified())));
		return view;
	}
}
