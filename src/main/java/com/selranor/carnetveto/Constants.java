package com.selranor.carnetveto;

public class Constants {

	/**
	 * Positions of the type_animal array (bird, rodent, reptile, other) whose species is also
	 * typed as free text.
	 */
	public static final int[] ESPECE_AUTRE = {6, 7, 8, 9};

}
