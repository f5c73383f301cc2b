package com.selranor.carnetveto;

import java.io.Serializable;

/**
 * Addresses and phone numbers of an animal's breeder, vet, emergency service and boarding.
 */
public class Coordonnees implements Serializable {

	private static final long serialVersionUID = -2494380496263318565L;

	public String eleveurAddress;
	public String eleveurPhone;

	public String vetoAddress;
	public String vetoPhone;

	public String urgenceAddress;
	public String urgencePhone;

	public String pensionAddress;
	public String pensionPhone;

}
