/*
 * Shows a dialog form that creates or edits one appointment (RendezVous) in the list of the animal
 * at the "position" argument of the Animals singleton. A "list_position" argument of zero or more
 * switches the form to edit mode: onCreateView prefills the title, date and weight from that
 * entry, and checkEnd then replaces the entry at that index instead of appending a new one.
 * checkEnd validates the form, writes the entry into the animal's list and sorts it, and records a
 * reminder. For a future date it then opens the system calendar insert screen, before hiding the
 * keyboard and dismissing.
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

public class FragmentRendezvousAdd
extends CarnetVetoDialogFragment {

	private View _global;
	private int _position;
	/**
	 * Stays -1 unless a non-negative "list_position" argument is given; any negative value means
	 * checkEnd appends a new entry.
	 */
	private int _list_position = -1;

	private EditText titre;
	private DatePicker datePicker;
	private EditText poids;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_global = inflater.inflate(R.layout.rendez_vous_add,
				container, false);
		if (getArguments() != null && getArguments().containsKey("position"))
			_position = getArguments().getInt("position");

		_global.findViewById(R.id.rendez_vous_add_cancel)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							InputMethodManager imm = (InputMethodManager) getActivity()
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									getView().getWindowToken(), 0);
						} catch (Exception e) {
							e.printStackTrace();
						}

						FragmentRendezvousAdd.this.dismiss();
					}
				});

		_global.findViewById(R.id.rendez_vous_add_ok)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						checkEnd();
					}
				});

		titre = (EditText) _global.findViewById(R.id.rendez_vous_add_titre);
		datePicker =
				(DatePicker) _global.findViewById(R.id.rendez_vous_add_datePicker1);
		poids =
				(EditText) _global.findViewById(R.id.rendez_vous_add_poids);

		// Edit mode reads the entry straight from the singleton, so the index must still be valid
		// for that animal's current list.
		if (getArguments() != null && getArguments().containsKey("list_position")) {
			_list_position = getArguments().getInt("list_position", -1);
			if (_list_position >= 0) {
				RendezVous rendezVous = Animals.getInstance(getActivity()).getItem(_position).rendezVous.get(_list_position);

				if (rendezVous.titre != null) {
					titre.setText(rendezVous.titre);
				}

				// A date of 0 is treated as unset, so the picker keeps its default date.
				if (rendezVous.date != 0) {
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(rendezVous.date);
					datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				}

				// A weight of 0 means no weight was recorded, so the field is left empty.
				if (rendezVous.poids > 0) {
					poids.setText(Float.valueOf(rendezVous.poids).toString());
				}
			}
		}

		return _global;
	}

	/**
	 * Resize mode makes the dialog window shrink above the soft keyboard instead of being covered
	 * by it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null)
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void checkEnd() {
		String sTitre = titre.getText().toString();
		if (sTitre == null || sTitre.isEmpty()) {
			Toast.makeText(getActivity(), getString(R.string.Titleisempty),
					Toast.LENGTH_SHORT).show();
		}
		else {
			// Stays 0 when the field is blank or unparsable, for example "abc", so such input is
			// saved as no weight rather than rejected; only a parsed negative value fails the
			// check below.
			float poidsValue = 0;

			try {
				poidsValue = Float.parseFloat(poids.getText().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (poidsValue < 0) {
				toast(getString(R.string.Poidsnotvalid));
			}
			else {
				int y = datePicker.getYear();
				int m = datePicker.getMonth();
				int d = datePicker.getDayOfMonth();
				// Calendar.getInstance() starts at the current moment and set(y, m, d) changes
				// only the date, so the stored time keeps the current time of day. Picking today
				// at 14:30 gives today at 14:30, which the future check below does not count as
				// future.
				Calendar time = Calendar.getInstance();
				time.set(y, m, d);

				RendezVous rendezVous = new RendezVous();
				if (poidsValue > 0) {
					rendezVous.poids = poidsValue;
				}
				rendezVous.date = time.getTimeInMillis();
				rendezVous.titre = sTitre;

				Animal animal = Animals.getInstance(getActivity()).getItem(_position);

				// A birthday of 0 lets any date after the epoch pass.
				if (time.getTimeInMillis() < animal.birthday) {
					toast(getString(R.string.Datenotvalid));
				}
				else {
					if (animal != null) {
						// After set() the sort can move the edited entry, so index _list_position
						// no longer necessarily points to it.
						if (_list_position < 0) {
							animal.rendezVous.add(rendezVous);
						}
						else {
							animal.rendezVous.set(_list_position, rendezVous);
						}
						Collections.sort(animal.rendezVous);
					}

					// Appointments pass 4 here, while the treatment form passes 1 to the same
					// call.
					addEventToRemember(4, animal.name, rendezVous.date);

					if (time.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) { // in future
						// trigger add calendar event
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							if (time.getTimeInMillis() > System.currentTimeMillis()) {
								// The insert screen lets the user confirm an all-day event marked
								// as free time. If no app can handle it, startActivity throws and
								// the toast is shown instead.
								Intent intent = new Intent(Intent.ACTION_INSERT)
										.setData(CalendarContract.Events.CONTENT_URI)
										.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, time.getTimeInMillis())
										.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)
										.putExtra(CalendarContract.Events.TITLE, getString(R.string.Rendez_vous) + getString(R.string.CVdeuxpoints) + sTitre)
										.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE)
										;

								try {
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

					// hide soft keyboard
					try {
						InputMethodManager imm = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Reached only after a successful save; each validation failure above leaves
					// the dialog open with the user's input.
					dismiss();
				}
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}
}
