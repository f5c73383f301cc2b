package com.selranor.carnetveto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A vaccination: one flag per disease, plus free-text names in autres. rappel is false for a
 * first injection.
 */
public class Vaccin extends PointCourbe implements Serializable, Comparable<Vaccin> {

	private static final long serialVersionUID = 361956217867171686L;

	public String commentaire;

	public boolean rappel;

	public boolean chatTyphus;
	public boolean chatCoryza;
	public boolean chatChlamydiose;
	public boolean chatLeucose;
	public boolean chienCarre;
	public boolean chienHepatite;
	public boolean chienParvovirose;
	public boolean chienParainfluenza;
	public boolean chienLeptospiroses;
	public boolean rage;

	public List<String> autres = new ArrayList<String>();

	@Override
	public int compareTo(Vaccin another) {
		// going through float clamps large differences instead of overflowing
		return Float.valueOf(date-another.date).intValue();
	}

}
