package com.selranor.carnetveto;

import java.io.Serializable;

/**
 * A deworming. liquide is false for a tablet.
 */
public class Vermifuge extends PointCourbe implements Serializable, Comparable<Vermifuge> {

	private static final long serialVersionUID = 7858378802866498868L;

	public String titre;

	public boolean liquide;

	@Override
	public int compareTo(Vermifuge another) {
		// going through float clamps large differences instead of overflowing
		return Float.valueOf(date-another.date).intValue();
	}

}
