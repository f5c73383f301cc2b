/*
 * Serializable record of one animal: its identity fields plus lists of dated health entries and
 * weight-curve points. getLastPoids scans every dated list and the weight curve for the entry with
 * the latest date and returns that entry's weight. initWithAnimal copies another animal's fields
 * into this one.
 */
package com.selranor.carnetveto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Animal implements Serializable {
	private static final long serialVersionUID = 4328204487188892260L;

	public String name;
	public String nickname;
	public String photo;
	public long birthday;
	public int sex;
	public boolean sterilized = false;
	public long dateSterilization;
	public int espece;
	public String especeAutre;
	public String race;
	public String robe;
	public String signes_particuliers;
	public String pedigree;
	public String allergies;
	public String tatouage;
	public String puce;
	public Map<String, String> others_item = new HashMap<String, String>();
	public List<Traitement> traitements = new ArrayList<Traitement>();
	public List<CourbePoidsPoint> poidsPoints = new ArrayList<CourbePoidsPoint>();
	public List<Intervention> interventions = new ArrayList<Intervention>();
	public List<Vaccin> vaccins = new ArrayList<Vaccin>();
	public List<RendezVous> rendezVous = new ArrayList<RendezVous>();
	public List<Vermifuge> vermifuges = new ArrayList<Vermifuge>();
	public List<Facture> factures = new ArrayList<Facture>();
	public Coordonnees coordonnees = new Coordonnees();
	
	/**
	 * Returns 0 when no entry has a date above Long.MIN_VALUE. On equal dates the entry found
	 * first wins, because only a strictly later date replaces the current one, so the order of the
	 * scans below matters.
	 */
	public float getLastPoids() {
		// Anonymous subclass of PointCourbe used only as a running pair of best date and weight.
		PointCourbe pointCourbe = new PointCourbe() {
			private static final long serialVersionUID = 4801689885148626757L;
		};
		pointCourbe.poids = 0;
		pointCourbe.date =  Long.MIN_VALUE;
		
		parcoureListForPoids(traitements, pointCourbe);
		parcoureListForPoids(interventions, pointCourbe);
		parcoureListForPoids(vaccins, pointCourbe);
		parcoureListForPoids(rendezVous, pointCourbe);
		parcoureListForPoids(vermifuges, pointCourbe);
		
		for(CourbePoidsPoint p : poidsPoints) {
			// Curve points hold a month offset, not a date. Whole years are converted at
			// 3.1556926e10 ms each and leftover months at 2.62974383e9 ms each, both counted from
			// birthday.
			long date = birthday
					+ 
					Double.valueOf((p.mois / 12)*3.1556926*Math.pow(10, 10)).longValue()
					+
					Double.valueOf((p.mois % 12)*2.62974383*Math.pow(10, 9)).longValue();
			
			if(date > pointCourbe.date) {
				pointCourbe.date = date;
				pointCourbe.poids = p.poids;
			}
		}
		
		return pointCourbe.poids;
	}
	
	/**
	 * Updates the shared accumulator in place for each entry dated strictly later than it.
	 */
	private void parcoureListForPoids(List<? extends PointCourbe> list, PointCourbe pointCourbe) {
		for(PointCourbe p : list) {
			if(p.date > pointCourbe.date) {
				pointCourbe.date = p.date;
				pointCourbe.poids = p.poids;
			}
		}
	}
	
	public Animal() {
		super();
	}
	
	/**
	 * Shallow copy: the map, the lists and the coordinates end up shared with a, so later edits
	 * through either object affect both. Returns this so calls can be chained.
	 */
	public Animal initWithAnimal(Animal a) {
		this.name = a.name;
		this.nickname = a.nickname;
		this.photo = a.photo;
		this.birthday = a.birthday;
		this.sex = a.sex;
		this.sterilized = a.sterilized;
		this.dateSterilization = a.dateSterilization;
		this.espece = a.espece;
		this.especeAutre = a.especeAutre;
		this.race = a.race;
		this.robe = a.robe;
		this.signes_particuliers = a.signes_particuliers;
		this.pedigree = a.pedigree;
		this.allergies = a.allergies;
		this.tatouage = a.tatouage;
		this.puce = a.puce;
		this.others_item = a.others_item;
		this.traitements = a.traitements;
		this.poidsPoints = a.poidsPoints;
		this.interventions = a.interventions;
		this.vaccins = a.vaccins;
		this.rendezVous = a.rendezVous;
		this.vermifuges = a.vermifuges;
		this.factures = a.factures;
		this.coordonnees = a.coordonnees;
		
		return this;
	}
}
