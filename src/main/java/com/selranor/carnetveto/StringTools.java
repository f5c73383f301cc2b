package com.selranor.carnetveto;

public class StringTools {

	/**
	 * Lower-case hexadecimal, two digits per byte: {0x0a, (byte) 0xff} gives "0aff".
	 */
	public static String byte2String(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for(byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

}
