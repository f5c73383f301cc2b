/*
 * Wraps a single JsonFromServer record in its line field, so it serializes as one object.
 */
package com.selranor.carnetveto;

import java.io.Serializable;

public class LineFromServer implements Serializable {

	private static final long serialVersionUID = 2709708199523468797L;
	
	public JsonFromServer line;

}
