/*
 * Shows a weight curve for one animal, picked by its index in the Animals singleton, and lets the
 * user add and remove manually entered weight points. updateGraph merges weights recorded on
 * interventions, treatments, vaccines, appointments and dewormings with the manual
 * CourbePoidsPoint list into one CourbePoidsView. The add dialog turns an age (from a picked date
 * minus the birthday, or from typed years and months) plus a weight into a point, then sorts,
 * saves and redraws. The manage dialog lists a snapshot of the manual points and collects hidden
 * row indices in listToRemove. On OK it rebuilds the list without those indices and redraws.
 */
package com.selranor.carnetveto;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selranor.carnetveto.CourbePoidsView.CourbePoidsViewItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class FragmentCourbePoids extends CarnetVetoFragment {

	/**
	 * Index of the animal in Animals, read from the "position" argument; stays 0 when the argument
	 * is absent.
	 */
	private int _position;
	/**
	 * The button listeners reach the dialogs through these fields, so each is assigned by create()
	 * before the posted show() runs.
	 */
	private AlertDialog adAdd, adManage;
	/**
	 * Set by the date picker listener; chooses whether the OK button derives the age from the
	 * picked date or from the typed year and month fields.
	 */
	private boolean hasDateChanged = false;
	
	/**
	 * Row positions hidden in the manage dialog. They match indices in the animal's poidsPoints
	 * because the adapter copies that same list when the dialog is built.
	 */
	private List<Integer> listToRemove = new ArrayList<Integer>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_global = inflater.inflate(R.layout.courbepoids, container, false);
		
		if(getArguments() != null && getArguments().containsKey("position")) {
			_position = getArguments().getInt("position");
		}
		
		_global.findViewById(R.id.courbepoids_add).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addPoint();
			}
		});
		
		_global.findViewById(R.id.courbepoids_manage).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				managePoints();
			}
		});
		
		// Draws at once so the screen reflects stored data before any dialog is used.
		updateGraph();
		
		return _global;
	}
	
	private void addPoint() {
		// Each new add dialog starts in typed-age mode until the picker is touched.
		hasDateChanged = false;
		
		Builder builder = new AlertDialog.Builder(getActivity());
		View view = getLayoutInflater(getArguments()).inflate(R.layout.courbepoids_add, null, false);
		builder.setView(view);
		
		Animal animal = Animals.getInstance(getActivity()).getItem(_position);
		
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.courbepoids_add_datePicker);
		
		// A birthday of 0 means none is known; the date-based zone is shown only when a birthday
		// exists, since that path subtracts it.
		if(animal != null && animal.birthday != 0) {
			view.findViewById(R.id.courbepoids_add_birthdayzone).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.courbepoids_add_birthdayzone).setVisibility(View.GONE);
		}
		
		Calendar time = Calendar.getInstance();
		// The picker starts at today; any change flips hasDateChanged, even if the user later
		// returns to today's date.
		datePicker.init(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH), new OnDateChangedListener() {
			
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				hasDateChanged = true;
			}
		});
		
		final EditText years = (EditText) view.findViewById(R.id.courbepoids_add_year);
		// Clears a field holding 0 on focus so the user types over it; non-numeric text is left as
		// is because the parse failure is swallowed.
		years.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					try {
						int _years = Integer.parseInt(years.getText().toString());
						if(_years == 0) {
							years.setText("");
						}
					} catch (Exception e) {
					}
				}
			}
		});
		
		final EditText month = (EditText) view.findViewById(R.id.courbepoids_add_month);
		month.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					try {
						int _month = Integer.parseInt(month.getText().toString());
						if(_month == 0) {
							month.setText("");
						}
					} catch (Exception e) {
					}
				}
			}
		});
		
		final EditText poids = (EditText) view.findViewById(R.id.courbepoids_add_poids);
		poids.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					try {
						float _poids = Float.parseFloat(poids.getText().toString());
						if(_poids == 0) {
							poids.setText("");
						}
					} catch (Exception e) {
					}
				}
			}
		});
		
		// The keyboard is hidden before cancelling; a failure is only printed and the cancel still
		// happens.
		view.findViewById(R.id.courbepoids_add_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				adAdd.cancel();
				
			}
		});
		
		view.findViewById(R.id.courbepoids_add_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Animal a = Animals.getInstance(getActivity()).getItem(_position);
				if(a != null) {
					int mois = 0;
					int _years = 0;
					// Date path: a yearMonthDay Period from the birthday to the picked date at
					// midnight, leftover days dropped. A birthday 1 year, 2 months and 20 days
					// earlier gives _years 1, mois 2. A date 3 months before the birthday gives
					// years 0, months -3, which the month check rejects.
					if(hasDateChanged) {
						int year = datePicker.getYear();
						int _month = datePicker.getMonth()+1;
						int day = datePicker.getDayOfMonth();
						
						DateTime now = new DateTime(year, _month, day, 0, 0);
						DateTime dob = new DateTime(a.birthday);
						
						Period period = new Period(dob,now,PeriodType.yearMonthDay());
						
						mois = period.getMonths();
						_years = period.getYears();
					} else {
						// Typed path: an empty or unparsable field leaves 0, so a blank year with
						// month 5 means five months old.
						try {
							_years = Integer.parseInt(years.getText().toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						try {
							mois = Integer.parseInt(month.getText().toString());
						} catch (Exception e) {
						}
					}
					
					// Checked in order: years not negative, months in 0..11, then weight strictly
					// positive. An empty weight parses to nothing, stays 0 and is rejected.
					if(_years < 0) {
						toast(getString(R.string.Yearnotvalid));
					} else if(mois < 0 || mois >= 12) {
						toast(getString(R.string.Monthnotvalid));
					} else {
						float _poids = 0f;
						
						try {
							_poids = Float.parseFloat(poids.getText().toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						if(_poids <= 0f) {
							toast(getString(R.string.Poidsnotvalid));
						} else {
							CourbePoidsPoint cpp = new CourbePoidsPoint();
							// Ages are stored as total months: 2 years and 3 months gives 27.
							cpp.mois = (_years * 12) + mois;
							cpp.poids = _poids;
							
							// Only one manual point per month; a duplicate shows a toast and
							// returns. Neither this nor success closes the dialog, so several
							// points can be entered in a row.
							for(CourbePoidsPoint cppTemp : a.poidsPoints) {
								if(cpp.mois == cppTemp.mois) {
									toast(getString(R.string.Pointalreadyexist));
									
									return;
								}
							}
							
							a.poidsPoints.add(cpp);
							// Sorting uses CourbePoidsPoint's natural ordering, and the manage
							// dialog's row indices follow this stored order.
							Collections.sort(a.poidsPoints);
							
							// Persisted before redrawing so the stored list and the curve agree.
							Animals.getInstance(getActivity()).save(getActivity());
							
							updateGraph();
							
							hasDateChanged = false;
						}
					}
				}
			}
		});
		
		builder.setCancelable(true);
		adAdd = builder.create();
		// The window feature must be requested before the dialog is shown.
		adAdd.requestWindowFeature(Window.FEATURE_NO_TITLE);
		adAdd.setCancelable(true);
		adAdd.setCanceledOnTouchOutside(true);
		// Cancel and dismiss both hide the keyboard, covering back press, outside touch and the
		// cancel button.
		adAdd.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				try {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		adAdd.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				try {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adAdd.show();
			}
		});
	}
	
	private void managePoints() {
		Builder builder = new AlertDialog.Builder(getActivity());
		View view = getLayoutInflater(getArguments()).inflate(R.layout.courbepoids_manage, null, false);
		builder.setView(view);
		
		ListView listView = (ListView) view.findViewById(R.id.courbepoids_manage_listView);
		View empty = view.findViewById(android.R.id.empty);
		listView.setEmptyView(empty);
		
		// Cleared so indices from an earlier session cannot remove points from the fresh snapshot
		// the new adapter takes.
		listToRemove.clear();
		listView.setAdapter(new AdapterManage());
		
		view.findViewById(R.id.courbepoids_manage_cancel).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancelling discards every pending removal.
				adManage.cancel();
				listToRemove.clear();
			}
		});
		
		view.findViewById(R.id.courbepoids_manage_ok).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Keeps every index not listed. With 4 points and listToRemove holding 1 and 3,
				// points 0 and 2 survive. The int is boxed for contains, so matching is by value,
				// and a position added twice is harmless.
				adManage.dismiss();
				
				Animal a = Animals.getInstance(getActivity()).getItem(_position);
				if(a != null) {
					List<CourbePoidsPoint> oldList = new ArrayList<CourbePoidsPoint>(a.poidsPoints);
					List<CourbePoidsPoint> newList = new ArrayList<CourbePoidsPoint>();
					
					for(int i=0; i<oldList.size(); i++) {
						if(!listToRemove.contains(i)) {
							newList.add(oldList.get(i));
						}
					}
					
					// The filtered list replaces the animal's list; updateGraph then reads this
					// new list.
					a.poidsPoints = newList;
					
					updateGraph();
				}
			}
		});
		
		adManage = builder.create();
		adManage.requestWindowFeature(Window.FEATURE_NO_TITLE);
		adManage.setCancelable(true);
		adManage.setCanceledOnTouchOutside(true);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adManage.show();
			}
		});
	}
	
	/**
	 * Rebuilds the whole curve on the UI thread each time. If CourbePoidsViewItem's ordering
	 * treats two items as equal, TreeSet keeps the first one added, so event weights take
	 * precedence over manual points added later.
	 */
	private void updateGraph() {
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Animal a = Animals.getInstance(getActivity()).getItem(_position);
				if(a != null) {
					TextView title = (TextView) _global.findViewById(R.id.courbepoids_title);
					title.setText(a.name);
					
					TreeSet<CourbePoidsViewItem> set = new TreeSet<CourbePoidsView.CourbePoidsViewItem>();
					
					for(Intervention i : a.interventions) {
						// Event weights are plotted only when positive and when a birthday is
						// known, because their age comes from Utils.getYMfromBirthday. They are
						// marked not fixe, unlike manual points.
						if(i.poids > 0f && a.birthday != 0) {
							log(i.date+";"+i.poids);
							set.add(new CourbePoidsViewItem(Utils.getYMfromBirthday(a.birthday, i.date), i.poids, false));
						}
					}
					
					for(Traitement t : a.traitements) {
						if(t.poids > 0f && a.birthday != 0) {
							log(t.date+";"+t.poids);
							set.add(new CourbePoidsViewItem(Utils.getYMfromBirthday(a.birthday, t.date), t.poids, false));
						}
					}
					
					for(Vaccin v : a.vaccins) {
						if(v.poids > 0f && a.birthday != 0) {
							log(v.date+";"+v.poids);
							set.add(new CourbePoidsViewItem(Utils.getYMfromBirthday(a.birthday, v.date), v.poids, false));
						}
					}
					
					for(RendezVous r : a.rendezVous) {
						if(r.poids > 0f && a.birthday != 0) {
							log(r.date+";"+r.poids);
							set.add(new CourbePoidsViewItem(Utils.getYMfromBirthday(a.birthday, r.date), r.poids, false));
						}
					}
					
					for(Vermifuge v : a.vermifuges) {
						if(v.poids > 0f && a.birthday != 0) {
							log(v.date+";"+v.poids);
							set.add(new CourbePoidsViewItem(Utils.getYMfromBirthday(a.birthday, v.date), v.poids, false));
						}
					}
					
					// Manual points use their stored month count directly, so they need no
					// birthday and are flagged fixe.
					for(CourbePoidsPoint cpp : a.poidsPoints) {
						log(cpp.mois+";"+cpp.poids);
						set.add(new CourbePoidsViewItem(cpp.mois, cpp.poids, true));
					}
					
					for(CourbePoidsViewItem cpvi : set) {
						log(cpvi.mois+";"+cpvi.poids+";"+cpvi.fixe);
					}
					
					ViewGroup group = (ViewGroup) _global.findViewById(R.id.courbepoids_container);
					// The old curve view is removed so the container only ever holds the latest
					// one.
					group.removeAllViews();
					
					CourbePoidsView cpv = new CourbePoidsView(getActivity(), set);
					
					group.addView(cpv);
				}
			}
		});
	}
	
	/**
	 * Serves rows from a copy of poidsPoints taken at construction, so adapter positions are
	 * indices into that snapshot.
	 */
	private class AdapterManage extends BaseAdapter {

		private List<CourbePoidsPoint> internalList = new ArrayList<CourbePoidsPoint>();
		
		public AdapterManage() {
			Animal animal = Animals.getInstance(getActivity()).getItem(_position);
			if(animal != null) {
				internalList = new ArrayList<CourbePoidsPoint>(animal.poidsPoints);
			}
		}
		
		@Override
		public int getCount() {
			return internalList.size();
		}

		@Override
		public Object getItem(int position) {
			return internalList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final CourbePoidsPoint cpp = (CourbePoidsPoint) getItem(position);
			if(cpp != null) {
				final ViewHolderManage holder;
				if(convertView == null) {
					convertView = getLayoutInflater(getArguments()).inflate(R.layout.courbepoids_manage_line, parent, false);
					
					holder = new ViewHolderManage();
					holder.month = (TextView) convertView.findViewById(R.id.courbepoids_manage_line_month);
					holder.poids = (TextView) convertView.findViewById(R.id.courbepoids_manage_line_poids);
					holder.remove = convertView.findViewById(R.id.courbepoids_manage_line_remove);
					holder.year = (TextView) convertView.findViewById(R.id.courbepoids_manage_line_year);
					holder.container = convertView.findViewById(R.id.courbepoids_manage_line_container);
					
					convertView.setTag(holder);
				} else {
					holder = (ViewHolderManage) convertView.getTag();
				}
				
				// Splits the month count for display: 27 shows "2 years" and "3 months", 24 shows
				// only the year, 5 only the months.
				if((cpp.mois / 12) > 0) {
					holder.year.setVisibility(View.VISIBLE);
					holder.year.setText((cpp.mois / 12) + " " + getString(R.string.years));
				} else {
					holder.year.setVisibility(View.GONE);
				}
				
				if((cpp.mois % 12) > 0) {
					holder.month.setVisibility(View.VISIBLE);
					holder.month.setText((cpp.mois % 12) + " " + getString(R.string.months));
				} else {
					holder.month.setVisibility(View.GONE);
				}
				
				// A point at month 0 would otherwise show neither label, so "0 months" is forced
				// visible.
				if(cpp.mois == 0) {
					holder.month.setVisibility(View.VISIBLE);
					holder.month.setText(cpp.mois + " " + getString(R.string.months));
				}
				
				holder.poids.setText(cpp.poids + " " + getString(R.string.Kilogrammes));
				// Recycled rows re-derive visibility from listToRemove, so hidden rows stay hidden
				// after scrolling.
				holder.container.setVisibility(listToRemove.contains(position) ? View.GONE : View.VISIBLE);
				
				// Rebound on every getView so the listener captures the row's current position
				// rather than one from a recycled view.
				holder.remove.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						holder.container.setVisibility(View.GONE);
						
						listToRemove.add(position);
					}
				});
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Caches a row's child views in the row's tag so recycled rows skip repeated findViewById
	 * lookups.
	 */
	private static class ViewHolderManage {
		public TextView year;
		public TextView month;
		public TextView poids;
		public View remove;
		public View container;
	}
}
