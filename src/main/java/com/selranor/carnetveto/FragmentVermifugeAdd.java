/*
 * Dialog form that creates or edits one entry in the vermifuges list of the animal given by the
 * "position" argument. A non-negative "list_position" argument prefills the fields from that entry
 * and makes saving overwrite it; otherwise saving appends. The OK button runs checkEnd, which
 * validates the input, writes the entry into the shared Animals data and re-sorts the list. It
 * then records a reminder and may open the system calendar's insert screen, before hiding the
 * keyboard and dismissing. Cancel only hides the keyboard and dismisses.
 */
package com.selranor.carnetveto;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Collections;

public class FragmentVermifugeAdd extends CarnetVetoDialogFragment {
	
	private View _global;
	
	private int _position;
	
	/**
	 * -1 marks a new entry; otherwise this is the index of the entry being edited.
	 */
	private int _list_position = -1;
	
	private DatePicker datePicker;
	
	private EditText titre;
	
	private EditText poids;
	
	private RadioGroup comprimeLiquide;
	
	/**
	 * Read from the "hasToPutInCalendar" argument; when true, the calendar screen is offered even
	 * for past dates.
	 */
	private boolean hasToPutInCalendar = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_global = inflater.inflate(R.layout.vermifuge_add, container, false);
		
		if (getArguments() != null && getArguments().containsKey("position"))
			_position = getArguments().getInt("position");
		
		_global.findViewById(R.id.vermifuge_add_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				dismiss();
			}
		});
		
		_global.findViewById(R.id.vermifuge_add_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				checkEnd();
			}
		});
		
		titre = (EditText)_global.findViewById(R.id.vermifuge_add_titre);
		datePicker = (DatePicker)_global.findViewById(R.id.vermifuge_add_datePicker1);
		poids = (EditText)_global.findViewById(R.id.vermifuge_add_poids);
		comprimeLiquide = (RadioGroup)_global.findViewById(R.id.vermifuge_add_comprimeliquide);
		
		if (getArguments() != null && getArguments().containsKey("list_position")) {
			_list_position = getArguments().getInt("list_position", -1);
			// A null title, a zero date or a non-positive weight leave those widgets at their
			// defaults; the liquid button is checked only for liquid entries, otherwise the
			// layout's own selection stays.
			if (_list_position >= 0) {
				Vermifuge v = Animals.getInstance(getActivity()).getItem(_position).vermifuges.get(_list_position);
				
				if (v.titre != null)
					titre.setText(v.titre);
				
				if (v.date != 0) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(v.date);
					// Calendar.MONTH is zero-based, which is what DatePicker.updateDate expects.
					datePicker.updateDate(calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH));
				}
				
				if (v.poids > 0) {
					// For example, 2.5 is shown as "2.5".
					poids.setText(Float.valueOf(v.poids).toString());
				}
				
				if (v.liquide) {
					comprimeLiquide.check(R.id.vermifuge_add_liquide);
				}
			}
		}
		
		if (getArguments() != null && getArguments().containsKey("hasToPutInCalendar"))
			hasToPutInCalendar = getArguments().getBoolean("hasToPutInCalendar", false);
		
		
		return _global;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			// Resizes the dialog when the keyboard opens so the fields stay visible.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void checkEnd() { 
		
		String sTitre = titre.getText().toString();
		
		if (sTitre != null && !sTitre.isEmpty()) {
			
			float p = 0;
			
			try {
				// An empty or unparsable weight throws and leaves p at 0, meaning no weight; "-1"
				// parses and is rejected below.
				p = Float.parseFloat(poids.getText().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (p < 0) {
				toast(getString(R.string.Poidsnotvalid));
			} else {
				
				int year = datePicker.getYear();
				int month = datePicker.getMonth();
				int day = datePicker.getDayOfMonth();
				
				Calendar time = Calendar.getInstance();
				// Only year, month and day are set, so the stored time keeps the time of day at
				// which the entry was saved.
				time.set(year, month, day);
				
				Vermifuge v = new Vermifuge();
				// A weight of 0 is not assigned, leaving the entry's default.
				if (p > 0)
					v.poids = p;
				v.date = time.getTimeInMillis();
				v.titre = sTitre;
				v.liquide = comprimeLiquide.getCheckedRadioButtonId() == R.id.vermifuge_add_liquide;
				
				Animal animal = Animals.getInstance(getActivity()).getItem(_position);
				
				// Dates before the birthday are refused; with a birthday of 0, any date after the
				// epoch passes.
				if (time.getTimeInMillis() < animal.birthday) {
					toast(getString(R.string.Datenotvalid));
				} else {
					if (animal != null) {
						if (_list_position < 0)
							animal.vermifuges.add(v);
						else
							animal.vermifuges.set(_list_position, v);
						// Sorting after the add or replace keeps the list in the order the list
						// screen shows and that row positions refer to.
						Collections.sort(animal.vermifuges);
					}
					addEventToRemember(5, animal.name, v.date);
					
					// The calendar insert screen is offered only for a future date or when the
					// argument forces it, and only on API 14 or later, where CalendarContract
					// exists; older devices get a toast instead.
					if (time.getTimeInMillis() > Calendar.getInstance().getTimeInMillis() || hasToPutInCalendar) {
						//Add to calendar
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							if (time.getTimeInMillis()>System.currentTimeMillis() || hasToPutInCalendar) {
								// Builds an all-day event at the chosen date, marked free, titled
								// with the vermifuge string, the separator string and the entered
								// title.
								Intent intent = new Intent(Intent.ACTION_INSERT)
								        .setData(Events.CONTENT_URI)
								        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, time.getTimeInMillis())
								        .putExtra(Events.ALL_DAY, true)
								        .putExtra(Events.TITLE, getString(R.string.vermifuge)+getString(R.string.CVdeuxpoints)+sTitre)
								        .putExtra(Events.AVAILABILITY, Events.AVAILABILITY_FREE);
								        try {
								        	// If no app handles the insert, startActivity throws
								        	// and the toast explains it.
								        	startActivity(intent);
								        } catch (Exception e) {
								        	Toast.makeText(getActivity(), getString(R.string.Calendarrequireupdatedandroid), Toast.LENGTH_LONG).show();
								        	e.printStackTrace();
								        }
							}
						} else {
							Toast.makeText(getActivity(), getString(R.string.Calendarrequireupdatedandroid), Toast.LENGTH_LONG).show();
						}
					}
					
					 try {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
					 
					dismiss();
				}
			}
			
		} else {
			// An empty title only shows a toast and leaves the dialog open.
			Toast.makeText(getActivity(), getString(R.string.Titleisempty), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = super.onCreateDialog(savedInstanceState);
		// The title bar is dropped here, when the dialog is created, because requestWindowFeature
		// must run before any content is set.
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return d;
	}

}
