package com.selranor.carnetveto;

import java.io.Serializable;

public class Facture implements Serializable, Comparable<Facture>
{
	private static final long serialVersionUID = -2466740627301685364L;
	public long date;
	public float prix;
	public float remboursement;
	public String commentaires;

	/**
	 * Orders by date, smaller first. Only the sign matters: a difference of 3,000,000,000 becomes
	 * Integer.MAX_VALUE.
	 */
	@Override
	public int compareTo(Facture another) {
		// going through float clamps large differences instead of overflowing
		return Float.valueOf(date - another.date).intValue();
	}
}
