/*
 * Dialog form that creates or edits an intervention for one animal. The "position" argument picks
 * the animal, and an optional non-negative "list_position" picks an existing entry whose nature,
 * comment, date and weight prefill the fields. On OK, checkEnd validates the input, writes a new
 * Intervention into the animal's list by appending or replacing, re-sorts the list, and calls
 * addEventToRemember. For a later day it also opens the system calendar's insert screen. It then
 * hides the keyboard and dismisses; cancel only hides the keyboard and dismisses.
 */
package com.selranor.carnetveto;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Collections;

public class FragmentInterventionsAdd extends CarnetVetoDialogFragment {
	private View _global;
	private EditText nature;
	private EditText commentaires;
	private DatePicker datePicker;
	private EditText poids;
	private int _position;
	/**
	 * -1 means add mode; any index of 0 or more means the entry at that index is replaced.
	 */
	private int _list_position = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_global = inflater.inflate(R.layout.interventions_add, container, false);
		if (getArguments() != null && getArguments().containsKey("position"))
			_position = getArguments().getInt("position");
		_global.findViewById(R.id.interventions_add_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Hides the soft keyboard before dismissing; a failure here, such as a missing
					// view, is only logged.
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				dismiss();
			}
		});
		_global.findViewById(R.id.interventions_add_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkEnd();
			}
		});
		nature = (EditText) _global.findViewById(R.id.interventions_add_nature);
		commentaires = (EditText) _global.findViewById(R.id.interventions_add_commentaires);
		datePicker = (DatePicker) _global.findViewById(R.id.interventions_add_datePicker1);
		poids = (EditText) _global.findViewById(R.id.interventions_add_poids);
		
		if (getArguments() != null && getArguments().containsKey("list_position")) {
			// Only a non-negative value loads an entry; the default of -1 keeps add mode with
			// empty fields.
			_list_position = getArguments().getInt("list_position", -1);
			if (_list_position >= 0) {
				Intervention intervention = Animals.getInstance(getActivity()).getItem(_position).interventions.get(_list_position);
				if (intervention.nature != null)
					nature.setText(intervention.nature);
				if (intervention.commentaire != null)
					commentaires.setText(intervention.commentaire);
				// A date of 0 leaves the picker on its own initial date.
				if (intervention.date != 0) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(intervention.date);
					datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				}
				// A weight of 0 or less leaves the weight field empty, which checkEnd then reads
				// back as 0.
				if (intervention.poids > 0)
					poids.setText(Float.valueOf(intervention.poids).toString());
			}
		}
		return _global;
	}

	@Override
	public void onStart() {
		super.onStart();

		Dialog dialog = getDialog();
		if (dialog != null) {
			// ADJUST_RESIZE makes the dialog window shrink to fit above the soft keyboard instead
			// of being covered by it.
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void checkEnd() {
		String sNature = nature.getText().toString();
		if (sNature != null && !sNature.isEmpty()) {
			// A blank or unparsable weight stays 0, meaning no weight. For example, "abc" saves
			// with no weight, while "-2" parses and is rejected below.
			float weight = 0;
			try {
				weight = Float.parseFloat(poids.getText().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (weight < 0) {
				toast(getString(R.string.Poidsnotvalid));
			} else {
				int year = datePicker.getYear();
				int month = datePicker.getMonth();
				int day = datePicker.getDayOfMonth();
				Calendar time = Calendar.getInstance();
				// Only year, month and day are set, so the time of day stays the current clock
				// time. A date of today therefore ends up just before the "now" taken at the
				// future check and opens no calendar insert; only later days do.
				time.set(year, month, day);
				String sComm = commentaires.getText().toString();
				if (sComm == null || sComm.isEmpty()) {
					sComm = "";
				}
				Intervention in = new Intervention();
				// With weight 0 the poids field is left at its default.
				if (weight > 0)
					in.poids = weight;
				in.date = time.getTimeInMillis();
				in.commentaire = sComm;
				in.nature = sNature;
				Animal animal = Animals.getInstance(getActivity()).getItem(_position);
				// A date before the birthday is rejected with a toast and the dialog stays open;
				// with a birthday of 0, any date after the epoch passes.
				if (time.getTimeInMillis() < animal.birthday) {
					toast(getString(R.string.Datenotvalid));
				} else {
					if (animal != null) {
						if (_list_position < 0)
							animal.interventions.add(in);
						else
							animal.interventions.set(_list_position, in);
						// Sorting after each add or replace keeps the list in the order the list
						// screen's row indexes assume.
						Collections.sort(animal.interventions);
					}
					// Runs for every accepted save, past and future dates alike.
					addEventToRemember(2, animal.name, in.date);
					if (time.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
						// CalendarContract needs API 14. The insert screen gets an all-day event
						// marked free, titled with the intervention label and the nature, with the
						// comment as its description.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							Intent intent = new Intent(Intent.ACTION_INSERT)
							        .setData(CalendarContract.Events.CONTENT_URI)
							        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, time.getTimeInMillis())
							        .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)
							        .putExtra(CalendarContract.Events.TITLE, getString(R.string.Intervention)+getString(R.string.CVdeuxpoints)+sNature)
							        .putExtra(CalendarContract.Events.DESCRIPTION, commentaires.getText().toString())
							        .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);
							try {
								startActivity(intent);
							} catch (Exception e) {
								Toast.makeText(getActivity(), getString(R.string.Calendarrequireupdatedandroid), Toast.LENGTH_LONG).show();
								e.printStackTrace();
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
			Toast.makeText(getActivity(), getString(R.string.Natureisempty), Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = super.onCreateDialog(savedInstanceState);
		// The title bar is removed on the freshly created dialog, before it is shown.
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return d;
	}
}
