package org.vv.qcode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Makes square QR code bitmaps in the chosen fore and back colours, optionally with a logo in the
 * centre.
 */
public class QCodeUtils
{
	private static final int SIZE = 500;
	/** The logo takes this share of the code's width. */
	private static final int LOGO_PART = 5;

	private int foreColor = 0xff000000;
	private int backColor = 0xffffffff;

	public int getForeColor()
	{
		return foreColor;
	}

	public void setForeColor(int foreColor)
	{
		this.foreColor = foreColor;
	}

	public int getBackColor()
	{
		return backColor;
	}

	public void setBackColor(int backColor)
	{
		this.backColor = backColor;
	}

	/**
	 * @return the code of content, or null when it can't be encoded
	 */
	public Bitmap create(String content)
	{
		int[] pixels = encode(content, ErrorCorrectionLevel.L);
		return pixels == null ? null : toBitmap(pixels);
	}

	/**
	 * The code is made at error correction H, so it still reads with the logo over its centre.
	 *
	 * @return the code of content with logo scaled into its centre, or null when it can't be
	 * encoded
	 */
	public Bitmap createLogo(String content, Bitmap logo)
	{
		int[] pixels = encode(content, ErrorCorrectionLevel.H);
		if ( pixels == null )
		{
			return null;
		}
		if ( logo != null )
		{
			// Nearest-neighbour scaling straight into the pixels of the code.
			int side = SIZE / LOGO_PART;
			int start = (SIZE - side) / 2;
			for (int y = 0; y < side; y++)
			{
				for (int x = 0; x < side; x++)
				{
					pixels[(start + y) * SIZE + start + x] =
							logo.getPixel(x * logo.getWidth() / side, y * logo.getHeight() / side);
				}
			}
		}
		return toBitmap(pixels);
	}

	private int[] encode(String content, ErrorCorrectionLevel level)
	{
		Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.ERROR_CORRECTION, level);
		hints.put(EncodeHintType.MARGIN, 2);
		BitMatrix matrix;
		try
		{
			matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
		}
		catch (WriterException | IllegalArgumentException e)
		{
			// Empty or too long content.
			return null;
		}
		int[] pixels = new int[SIZE * SIZE];
		for (int y = 0; y < SIZE; y++)
		{
			for (int x = 0; x < SIZE; x++)
			{
				pixels[y * SIZE + x] = matrix.get(x, y) ? foreColor : backColor;
			}
		}
		return pixels;
	}

	private static Bitmap toBitmap(int[] pixels)
	{
		Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
		return bitmap;
	}
}
