package com.selranor.carnetveto;

import java.io.Serializable;

/**
 * A weight entered by hand on the weight curve. mois is the age in months.
 */
public class CourbePoidsPoint implements Serializable, Comparable<CourbePoidsPoint> {

	private static final long serialVersionUID = 3628158284108691860L;

	public int mois;

	public float poids;

	@Override
	public int compareTo(CourbePoidsPoint another) {
		return mois - another.mois;
	}

}
