/*
 * Shows a toast at once; showShort passes Toast.LENGTH_SHORT as the duration.
 */
package org.vv.jtjh.codeletter;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils
{
	public static void show(Context context, String text, int duration)
	{
		Toast.makeText(context, text, duration).show();
	}

	public static void showShort(Context context, String text)
	{
		show(context, text, Toast.LENGTH_SHORT);
	}
}
