package org.vv.qcode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads the code in an image file.
 */
public class QCodeReader
{
	/**
	 * @return the code found in the image, or null when the file is missing, is no image or holds
	 * no code
	 */
	public Result read(File file)
	{
		if ( file == null || !file.exists() )
		{
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if ( bitmap == null )
		{
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		try
		{
			return new MultiFormatReader().decode(image, hints);
		}
		catch (ReaderException e)
		{
			// The finder pattern search misses some clean, flat codes, such as the ones this app
			// saves; a code that fills the image still reads as a pure one.
			hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
		}
		try
		{
			return new MultiFormatReader().decode(image, hints);
		}
		catch (ReaderException e)
		{
			return null;
		}
	}
}
