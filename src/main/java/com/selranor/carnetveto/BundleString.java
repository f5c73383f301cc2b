package com.selranor.carnetveto;

/* ne pas refactorer : clés des extras des Intent */
public class BundleString {
	/**
	 * These values are Intent extra keys. Changing one stops extras written under the old key from
	 * being read.
	 */
	public static final String position = "position";
	public static final String list_position = "list_position";
	public static final String photo_name = "photo_name";
	public static final String hasToPutInCalendar = "hasToPutInCalendar";
	public static final String alarmObject = "alarmObject";
}
