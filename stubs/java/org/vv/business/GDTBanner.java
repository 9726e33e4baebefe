/*
 * Stand-in for the banner ad: ads are not rebuilt here, so it shows none.
 */
package org.vv.business;

import android.app.Activity;

public class GDTBanner
{
	public GDTBanner(Activity activity)
	{
	}
}
