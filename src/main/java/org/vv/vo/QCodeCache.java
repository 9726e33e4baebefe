/*
 * Holds a made code's record as plain fields: id, bitmap, format name, content, date text and URL.
 * codeFormat and date have setters only, and every field is null until it is set.
 */
package org.vv.vo;

import android.graphics.Bitmap;

/**
 * A code made for a sent letter: the letter's link, its code and the server's answer.
 */
public class QCodeCache
{
	private String id;
	private Bitmap bitmap;
	private String codeFormat;
	private String content;
	private String date;
	private String url;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	public void setCodeFormat(String codeFormat)
	{
		this.codeFormat = codeFormat;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}
}
