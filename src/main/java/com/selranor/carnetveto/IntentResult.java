package com.selranor.carnetveto;

/**
 * The answer of a scanner app: the scanned text.
 */
public class IntentResult {
	private final String contents;

	IntentResult(String contents) {
		this.contents = contents;
	}

	public String getContents() {
		return contents;
	}
}
