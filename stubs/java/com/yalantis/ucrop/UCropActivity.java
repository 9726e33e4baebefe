/*
 * Stand-in for uCrop's crop screen (the library is not served by Maven Central). It shows nothing:
 * it crops the centred largest part of the asked aspect ratio, scales it down to fit the max size,
 * writes it to the output uri as PNG and answers RESULT_OK (RESULT_CANCELED when the image can't be
 * read or written).
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		Uri output = in.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
		Bitmap source = null;
		try (InputStream is = getContentResolver().openInputStream(in.getParcelableExtra(UCrop.EXTRA_INPUT_URI)))
		{
			source = BitmapFactory.decodeStream(is);
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
		}
		if ( source == null )
		{
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		int width = source.getWidth();
		int height = source.getHeight();
		float ratioX = in.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, width);
		float ratioY = in.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, height);
		int cropWidth = width;
		int cropHeight = Math.round(width * ratioY / ratioX);
		if ( cropHeight > height )
		{
			cropHeight = height;
			cropWidth = Math.round(height * ratioX / ratioY);
		}
		float scale = Math.min(1f, Math.min(
				(float) in.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, cropWidth) / cropWidth,
				(float) in.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, cropHeight) / cropHeight));
		int outWidth = Math.max(1, Math.round(cropWidth * scale));
		int outHeight = Math.max(1, Math.round(cropHeight * scale));
		int left = (width - cropWidth) / 2;
		int top = (height - cropHeight) / 2;
		int[] pixels = new int[outWidth * outHeight];
		for (int y = 0; y < outHeight; y++)
		{
			for (int x = 0; x < outWidth; x++)
			{
				pixels[y * outWidth + x] = source.getPixel(left + x * cropWidth / outWidth, top + y * cropHeight / outHeight);
			}
		}
		Bitmap cropped = Bitmap.createBitmap(pixels, outWidth, outHeight, Bitmap.Config.ARGB_8888);
		try (OutputStream os = getContentResolver().openOutputStream(output))
		{
			cropped.compress(Bitmap.CompressFormat.PNG, 100, os);
			setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
