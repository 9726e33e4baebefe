/*
 * Stand-in for the XXPermissions library (com.hjq.permissions), which Maven Central does not serve:
 * only the members this app calls, written from its callers.
 */
package com.hjq.permissions;

import java.util.List;

/**
 * The answer to a permission request.
 */
public interface OnPermission
{
	/**
	 * @param granted the permissions granted
	 * @param isAll   true when every requested permission was granted
	 */
	void hasPermission(List<String> granted, boolean isAll);

	/**
	 * @param denied the permissions denied
	 * @param quick  true when the system will not ask again (denied for good)
	 */
	void noPermission(List<String> denied, boolean quick);
}
