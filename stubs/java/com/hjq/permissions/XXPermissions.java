/*
 * Stand-in for the XXPermissions library (com.hjq.permissions), which Maven Central does not serve:
 * only the members this app calls, written from its callers. It checks and asks the system for
 * real, through the activity's result registry, and reports the answer.
 */
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class XXPermissions
{
	private static final AtomicInteger NEXT_KEY = new AtomicInteger();

	private final Activity activity;
	private String[] permissions = new String[0];

	private XXPermissions(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * @param activity a ComponentActivity (every AppCompatActivity is one)
	 */
	public static XXPermissions with(Activity activity)
	{
		return new XXPermissions(activity);
	}

	public XXPermissions permission(String... permissions)
	{
		this.permissions = permissions;
		return this;
	}

	/**
	 * Asks the system for the permissions; the answer comes to callback on the main thread.
	 */
	public void request(OnPermission callback)
	{
		final ActivityResultLauncher<?>[] launcher = new ActivityResultLauncher<?>[1];
		ActivityResultLauncher<String[]> l = ((ComponentActivity) activity).getActivityResultRegistry().register(
				"XXPermissions#" + NEXT_KEY.getAndIncrement(),
				new ActivityResultContracts.RequestMultiplePermissions(),
				(Map<String, Boolean> result) ->
				{
					launcher[0].unregister();
					List<String> granted = new ArrayList<>();
					List<String> denied = new ArrayList<>();
					boolean quick = true;
					for (String permission : permissions)
					{
						if ( Boolean.TRUE.equals(result.get(permission)) )
						{
							granted.add(permission);
						}
						else
						{
							denied.add(permission);
							quick &= !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
						}
					}
					if ( !granted.isEmpty() )
					{
						callback.hasPermission(granted, denied.isEmpty());
					}
					if ( !denied.isEmpty() )
					{
						callback.noPermission(denied, quick);
					}
				});
		launcher[0] = l;
		l.launch(permissions);
	}

	public static boolean isHasPermission(Context context, String... permissions)
	{
		for (String permission : permissions)
		{
			if ( ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Opens the system's settings page of this app, where its permissions are set.
	 */
	public static void gotoPermissionSettings(Context context)
	{
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", context.getPackageName(), null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
