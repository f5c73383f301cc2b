/*
 * Plain serializable record with only public fields and no behavior: id and title strings, int
 * name and type codes, start and end dates kept as strings, a weight, a liquid flag, comments,
 * periodicity, and boolean flags that all default to false.
 */
package com.selranor.carnetveto;

import java.io.Serializable;

public class JsonFromServer implements Serializable {

	private static final long serialVersionUID = -2502284218192223949L;
	
	public String id_client;
	
	public String titre;
	
	public int name;
	
	public int type;
	
	public String datestart;
	
	public float poids = 0;
	
	public boolean liquide;
	
	public String commentaires = null;
	
	public String periodicite = null;
	
	public String dateend = null;
	
	public boolean interne = false;
	
	public boolean rappel = false;
	
	public boolean chatTyphus = false;
	public boolean chatCoryza = false;
	public boolean chatChlamydiose = false;
	public boolean chatLeucose = false;
	public boolean chienCarre = false;
	public boolean chienHepatite = false;
	public boolean chienParvovirose = false;
	public boolean chienParainfluenza = false;
	public boolean chienLeptospiroses = false;
	public boolean rage = false;
	
}
