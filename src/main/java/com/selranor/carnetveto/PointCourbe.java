/*
 * Abstract serializable base that gives subclasses a long date and a float poids.
 */
package com.selranor.carnetveto;

import java.io.Serializable;

public abstract class PointCourbe implements Serializable {
	
	private static final long serialVersionUID = -2571515425498307277L;

	public long date;
	
	public float poids;
	
}
