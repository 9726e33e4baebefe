package org.vv.jtjh.codeletter;

public class Constants {

	/**
	 * This is the FileProvider authority, and it must equal the provider authority declared for
	 * the app.
	 */
	public static final String FILE_CONTENT_FILEPROVIDER = "org.vv.jtjh.codeletter.fileprovider";

	/**
	 * The letter server: system property codeletter.server, or the app's own server.
	 */
	public static String server()
	{
		return System.getProperty("codeletter.server", "https://www.qcode-server.example:8080");
	}

}
