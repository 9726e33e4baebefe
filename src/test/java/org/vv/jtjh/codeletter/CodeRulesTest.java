/*
 * Checks the code maker, the reader and the file helpers directly, with no screen involved. Codes
 * are made with QCodeUtils, written to a PNG by SDCardHelper.saveImageToGallery and decoded again
 * by QCodeReader, so every read-back covers the save path as well as the encoder. Colour and logo
 * checks read pixels of the returned bitmap, and the file tests pin the layout of content files,
 * whose first line is the type.
 */
package org.vv.jtjh.codeletter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.vv.business.MD5Utils;
import org.vv.business.SDCardHelper;
import org.vv.qcode.QCodeReader;
import org.vv.qcode.QCodeUtils;

@RunWith(RobolectricTestRunner.class)
public class CodeRulesTest
{
	private final File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("images");

	/**
	 * Every call overwrites the same code.png. When no code is found, read returns null, as
	 * readerFindsNothingWithoutACode shows, and getText then throws, so the test fails instead of
	 * comparing null.
	 */
	private String readBack(Bitmap code)
	{
		File file = new File(dir, "code.png");
		SDCardHelper.saveImageToGallery(file, code);
		return new QCodeReader().read(file).getText();
	}

	/**
	 * Samples every third pixel in each direction and stops at the first exact ARGB match. A
	 * colour present only in runs narrower than three pixels can be missed, and an empty bitmap
	 * gives false.
	 */
	private static boolean has(Bitmap bitmap, int color)
	{
		for (int y = 0; y < bitmap.getHeight(); y += 3)
		{
			for (int x = 0; x < bitmap.getWidth(); x += 3)
			{
				if (bitmap.getPixel(x, y) == color)
				{
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void codesTakeTheirColoursAndReadBack()
	{
		QCodeUtils utils = new QCodeUtils();
		Bitmap plain = utils.create("第一行\nline 2");
		// By default a code is square, with opaque white background and opaque black modules.
		assertEquals(plain.getWidth(), plain.getHeight());
		assertEquals(0xffffffff, plain.getPixel(0, 0));
		assertTrue(has(plain, 0xff000000));
		assertEquals("第一行\nline 2", readBack(plain));
		// A code whose finder patterns the detector misses reads as a pure code.
		String missed = "http://127.0.0.1:51748/qcode/codeLetter/h5/f0b84609e5f12c55dd85aba8d5d9bef7";
		assertEquals(missed, readBack(utils.create(missed)));

		// The colours stay set on utils and apply to every later create call.
		utils.setForeColor(0xff123456);
		utils.setBackColor(0xffeeddcc);
		Bitmap coloured = utils.create("colours");
		assertEquals(0xffeeddcc, coloured.getPixel(0, 0));
		assertTrue(has(coloured, 0xff123456));
		assertFalse(has(coloured, 0xff000000));
		assertEquals("colours", readBack(coloured));
	}

	@Test
	public void logoSitsInTheCentreOfACodeThatStillReads()
	{
		QCodeUtils utils = new QCodeUtils();
		int[] stripes = new int[40 * 40];
		for (int i = 0; i < stripes.length; i++)
		{
			// i % 40 is the column, so columns 0 to 19 are red and 20 to 39 blue. A logo centred
			// on the code therefore puts red five pixels left of the middle and blue five pixels
			// right.
			stripes[i] = (i % 40) < 20 ? 0xffff0000 : 0xff0000ff;
		}
		Bitmap logo = Bitmap.createBitmap(stripes, 40, 40, Bitmap.Config.ARGB_8888);
		Bitmap code = utils.createLogo("https://example.org/letter/1", logo);
		int c = code.getWidth() / 2;
		assertEquals(0xffff0000, code.getPixel(c - 5, c));
		assertEquals(0xff0000ff, code.getPixel(c + 5, c));
		assertEquals(0xffffffff, code.getPixel(0, 0));
		assertEquals("https://example.org/letter/1", readBack(code));

		assertEquals("no logo", readBack(utils.createLogo("no logo", null)));
	}

	@Test
	public void nothingIsMadeOfAnEmptyText()
	{
		QCodeUtils utils = new QCodeUtils();
		assertNull(utils.create(""));
		assertNull(utils.createLogo("", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void readerFindsNothingWithoutACode() throws Exception
	{
		QCodeReader reader = new QCodeReader();
		// A missing file, a blank white PNG and a file of plain text all give null rather than an
		// exception.
		assertNull(reader.read(new File(dir, "missing.png")));
		assertNull(reader.read(Helpers.solidImage(new File(dir, "blank.png"), 120, 120, 0xffffffff)));
		File text = new File(dir, "text.png");
		Files.write(text.toPath(), "no image".getBytes(StandardCharsets.UTF_8));
		assertNull(reader.read(text));
	}

	@Test
	public void contentFilesKeepTheTextAndItsType() throws Exception
	{
		File file = new File(dir, "sub/letter.dat");
		SDCardHelper.saveContent(file, "两行\n文字", "1");
		assertEquals("两行\n文字", SDCardHelper.readContent(file));
		// saveContent writes the type, a newline, then the text. readContent returns only what
		// follows that first line, with the newlines inside the text kept.
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).startsWith("1\n"));
		SDCardHelper.saveReceiveContent(file, "", "0");
		assertEquals("", SDCardHelper.readReceiveContent(file));
		assertEquals("", SDCardHelper.readContent(new File(dir, "none.dat")));

		File image = new File(dir, "none.png");
		// A null bitmap creates no file.
		SDCardHelper.saveImageToGallery(image, null);
		assertFalse(image.exists());
		// The Chinese input fixes which character encoding is hashed, since another encoding would
		// change the digest.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Utils.toMd5(""));
		assertEquals("7eca689f0d3389d9dea66ae112e5cfd7", MD5Utils.toMd5("你好"));
	}
}
