/*
 * Serializable entry with nature and commentaire text that orders by date, earliest first.
 */
package com.selranor.carnetveto;

import java.io.Serializable;

public class Intervention extends PointCourbe implements Serializable, Comparable<Intervention> {

	private static final long serialVersionUID = 4622730537892719832L;
	
	public String nature;
	
	public String commentaire;

	@Override
	public int compareTo(Intervention another) {
		// The long difference goes through float to int; dates 1000 and 3000 give -2000.
		return Float.valueOf(date-another.date).intValue();
	}
	
}
