package org.vv.jtjh.codeletter;

public class Constants {

	/**
	 * This is the FileProvider authority, and it must equal the provider authority declared for
	 * the app.
	 */
	public static final String FILE_CONTENT_FILEPROVIDER = "org.vv.jtjh.codeletter.fileprovider";

}
