package org.vv.business;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Toast;

/**
 * Sends a letter's link to WeChat through its share screens.
 */
public class WeixinTools
{
	private static final String PACKAGE = "com.tencent.mm";
	private final Activity activity;

	public WeixinTools(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * @param source   the intent of the sending screen; nothing is taken from it
	 * @param timeline true for the timeline, false for a friend
	 * @param url      the letter's link
	 */
	public void sendToWX(Intent source, boolean timeline, String url)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setComponent(new ComponentName(PACKAGE,
				timeline ? "com.tencent.mm.ui.tools.ShareToTimeLineUI" : "com.tencent.mm.ui.tools.ShareImgUI"));
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, url);
		if ( intent.resolveActivityInfo(activity.getPackageManager(), 0) == null )
		{
			Toast.makeText(activity, "没有安装微信", Toast.LENGTH_SHORT).show();
			return;
		}
		activity.startActivity(intent);
	}
}
