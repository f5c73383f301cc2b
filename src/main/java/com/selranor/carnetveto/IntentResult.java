package com.selranor.carnetveto;

/**
 * The answer of a scanner app: the scanned text and its barcode format.
 */
public class IntentResult {
	private final String contents;
	private final String formatName;

	IntentResult(String contents, String formatName) {
		this.contents = contents;
		this.formatName = formatName;
	}

	public String getContents() {
		return contents;
	}
}
