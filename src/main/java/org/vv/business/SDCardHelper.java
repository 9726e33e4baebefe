package org.vv.business;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps the codes in files: a code's text beside its image, in a .dat file whose first line is the
 * type ("0" plain text, "1" secret letter) and whose rest is the text.
 */
public class SDCardHelper
{
	public static void saveContent(File file, String content, String type)
	{
		try
		{
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), (type + "\n" + content).getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * @return the text kept in file, or "" when there is none
	 */
	public static String readContent(File file)
	{
		try
		{
			String data = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			return data.substring(data.indexOf('\n') + 1);
		}
		catch (IOException e)
		{
			return "";
		}
	}

	/**
	 * Writes bitmap to file as PNG; a null bitmap writes nothing.
	 */
	public static void saveImageToGallery(File file, Bitmap bitmap)
	{
		if ( bitmap == null )
		{
			return;
		}
		file.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static void saveReceiveContent(File file, String content, String type)
	{
		saveContent(file, content, type);
	}

	public static String readReceiveContent(File file)
	{
		return readContent(file);
	}

	public static void saveReceiveImageToGallery(File file, Bitmap bitmap)
	{
		saveImageToGallery(file, bitmap);
	}
}
