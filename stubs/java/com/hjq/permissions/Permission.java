/*
 * Stand-in for the XXPermissions library (com.hjq.permissions), which Maven Central does not serve:
 * only the members this app calls, written from its callers.
 */
package com.hjq.permissions;

public final class Permission
{
	public static final String CAMERA = "android.permission.CAMERA";

	private Permission()
	{
	}
}
