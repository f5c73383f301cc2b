/*
 * Appointment point that adds a title to the inherited date and weight, is ordered by the
 * truncated date difference and is printed as date;title;weight.
 */
package com.selranor.carnetveto;

import java.io.Serializable;

public class RendezVous extends PointCourbe implements Serializable,
		Comparable<RendezVous>
{

	private static final long serialVersionUID = 5066354608763880849L;

	public String titre;

	public int compareTo(RendezVous another)
	{
		return Float.valueOf(this.date - another.date).intValue();
	}

	@Override
	public String toString()
	{
		return this.date + ";" + this.titre + ";" + this.poids;
	}
}
