/*
 * Holds a secret letter's fields as a plain bean with no logic of its own. Most fields have a
 * getter and a setter, but open and sendDate can only be set. The int and boolean fields start at
 * 0 and false, and the rest at null, until they are set.
 */
package org.vv.vo;

import java.util.Date;

/**
 * A secret letter as it is sent to the letter server.
 */
public class CodeLetter
{
	private String id;
	private int templateId;
	private String content;
	private String codeParams;
	/**
	 * Starts at 0 until set.
	 */
	private int showTimes;
	private boolean secret;
	private String password;
	private boolean open;
	private Date sendDate;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public int getTemplateId()
	{
		return templateId;
	}

	public void setTemplateId(int templateId)
	{
		this.templateId = templateId;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public String getCodeParams()
	{
		return codeParams;
	}

	public void setCodeParams(String codeParams)
	{
		this.codeParams = codeParams;
	}

	public int getShowTimes()
	{
		return showTimes;
	}

	public void setShowTimes(int showTimes)
	{
		this.showTimes = showTimes;
	}

	public boolean isSecret()
	{
		return secret;
	}

	public void setSecret(boolean secret)
	{
		this.secret = secret;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public void setSendDate(Date sendDate)
	{
		this.sendDate = sendDate;
	}
}
