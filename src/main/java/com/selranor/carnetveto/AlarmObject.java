/*
 * Serializable payload carrying the text of one notification, read back by AlarmReceiver from an
 * intent extra.
 */
package com.selranor.carnetveto;

import java.io.Serializable;

public class AlarmObject implements Serializable {
	private static final long serialVersionUID = -5187169539337018418L;

	public String textToDisplay;
	
	public AlarmObject() {
		super();
	}
}
