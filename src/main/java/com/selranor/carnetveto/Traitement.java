package com.selranor.carnetveto;

import java.io.Serializable;

/**
 * A treatment. endDate is 0 when the treatment has no end.
 */
public class Traitement extends PointCourbe implements Serializable, Comparable<Traitement> {

	private static final long serialVersionUID = -8779049659788669687L;

	public String produits;

	public String commentaire;

	public String periodicite;

	public boolean interne;

	public long endDate;

	@Override
	public int compareTo(Traitement another) {
		// going through float clamps large differences instead of overflowing
		return Float.valueOf(date-another.date).intValue();
	}

}
