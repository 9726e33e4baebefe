package org.vv.jtjh.codeletter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Takes a logo image from the album or the camera.
 */
public class PhotoUtils
{
	/**
	 * Lets the user pick an image; its uri comes back as the result's data.
	 */
	public static void openPic(Activity activity, int requestCode)
	{
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Has the camera write a photo to output.
	 */
	public static void takePicture(Activity activity, Uri output, int requestCode)
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * @return the image at uri, or null when it can't be read
	 */
	public static Bitmap getBitmapFromUri(Uri uri, Context context)
	{
		try (InputStream is = context.getContentResolver().openInputStream(uri))
		{
			return BitmapFactory.decodeStream(is);
		}
		catch (IOException | RuntimeException e)
		{
			return null;
		}
	}
}
