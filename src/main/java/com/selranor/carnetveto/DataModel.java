package com.selranor.carnetveto;

import java.util.ArrayList;
import java.util.List;

/**
 * The whole store, read and written by Animals as one JSON string.
 */
public class DataModel {

	public int version;

	public List<Animal> list = new ArrayList<Animal>();

}
