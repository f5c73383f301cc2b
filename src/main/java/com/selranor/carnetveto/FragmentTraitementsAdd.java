/*
 * Shows a dialog form that creates or edits one treatment in the list of the animal at the
 * "position" argument of the Animals singleton. The form covers products, comments, periodicity,
 * internal or external use, weight, a start date and an optional end date. A "list_position" of
 * zero or more makes onCreateView prefill the form from that entry and makes checkEnd replace it.
 * checkEnd validates the input, writes and sorts the animal's list, and records a reminder. For a
 * future start it offers calendar insert screens for the start and, when set, the end, then hides
 * the keyboard and dismisses.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Collections;

public class FragmentTraitementsAdd
extends CarnetVetoDialogFragment {

	private int _position;
	/**
	 * -1 means a new entry is appended; it changes only when a non-negative "list_position"
	 * argument is given.
	 */
	private int _list_position = -1;

	private EditText produits, commentaires, periodicite, poids;
	private DatePicker datePickerStart, datePickerEnd;
	private CheckBox hasEnd;
	private RadioGroup interneorexterne;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_global = inflater.inflate(R.layout.traitements_add,
				container, false);
		if (getArguments() != null && getArguments().containsKey("position"))
			_position = getArguments().getInt("position");

		_global.findViewById(R.id.traitements_add_cancel)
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

						FragmentTraitementsAdd.this.dismiss();
					}
				});

		_global.findViewById(R.id.traitements_add_ok)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						checkEnd();
					}
				});

		produits = (EditText) _global.findViewById(R.id.traitements_add_produits);
		commentaires =
				(EditText) _global.findViewById(R.id.traitements_add_commentaires);
		periodicite =
				(EditText) _global.findViewById(R.id.traitements_add_periodicite);
		datePickerStart =
				(DatePicker) _global
						.findViewById(R.id.traitements_add_datePickerStart);
		datePickerEnd =
				(DatePicker) _global
						.findViewById(R.id.traitements_add_datePickerEnd);
		hasEnd =
				(CheckBox) _global.findViewById(R.id.traitements_add_hasEnd);
		interneorexterne =
				(RadioGroup) _global
						.findViewById(R.id.traitements_add_interneorexterne);
		poids =
				(EditText) _global.findViewById(R.id.traitements_add_poids);

		// The listener is attached before prefilling, so checking hasEnd for an entry with an end
		// date also shows the end picker.
		hasEnd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					datePickerEnd.setVisibility(View.VISIBLE);
				}
				else {
					datePickerEnd.setVisibility(View.GONE);
				}
			}
		});

		if (getArguments() != null && getArguments().containsKey("list_position")) {
			_list_position = getArguments().getInt("list_position", -1);
			if (_list_position >= 0) {
				// The index must still be valid in the animal's current list, since the entry is
				// read directly from the singleton.
				Traitement traitement = Animals.getInstance(getActivity()).getItem(_position).traitements.get(_list_position);

				if (traitement.produits != null) {
					produits.setText(traitement.produits);
				}

				if (traitement.commentaire != null) {
					commentaires.setText(traitement.commentaire);
				}

				if (traitement.periodicite != null) {
					periodicite.setText(traitement.periodicite);
				}

				// Only the internal case is set here; otherwise the radio group keeps the
				// selection given by the layout.
				if (traitement.interne) {
					interneorexterne.check(R.id.traitements_add_interne);
				}

				if (traitement.date != 0) {
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(traitement.date);
					datePickerStart.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				}

				// An endDate of 0 means no end, so hasEnd keeps its layout state and the end
				// picker its default date.
				if (traitement.endDate != 0) {
					hasEnd.setChecked(true);

					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(traitement.endDate);
					datePickerEnd.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				}

				if (traitement.poids > 0) {
					poids.setText(Float.valueOf(traitement.poids).toString());
				}
			}
		}

		return _global;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null)
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	/**
	 * Checks run in this order: products required, weight not negative, end after start, start not
	 * before birthday. Each failure shows a message and leaves both the dialog and the animal's
	 * list unchanged.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void checkEnd() {
		String sProduits = produits.getText().toString();
		if (sProduits == null || sProduits.isEmpty()) {
			Toast.makeText(getActivity(), getString(R.string.Productisempty),
					Toast.LENGTH_SHORT).show();
		}
		else {
			float poidsValue = 0;

			try { // just try to parse and if there's an error, do nothing => no weight
				poidsValue = Float.parseFloat(poids.getText().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Only a parsed negative value is refused; a blank or unparsable weight stays 0 and is
			// saved as no weight.
			if (poidsValue < 0) {
				toast(getString(R.string.Poidsnotvalid));
			}
			else {
				int y = datePickerStart.getYear();
				int m = datePickerStart.getMonth();
				int d = datePickerStart.getDayOfMonth();
				// Only the date fields change, so the start keeps the current time of day.
				Calendar timeStart = Calendar.getInstance();
				timeStart.set(y, m, d);

				String sComm = commentaires.getText().toString();
				if (sComm == null || sComm.isEmpty()) {
					sComm = "";
				}

				Traitement traitement = new Traitement();
				if (poidsValue > 0) {
					traitement.poids = poidsValue;
				}
				traitement.date = timeStart.getTimeInMillis();

				Calendar endTime = (Calendar) timeStart.clone(); // same time of day: a same-day end is refused below

				if (hasEnd.isChecked()) {
					y = datePickerEnd.getYear();
					m = datePickerEnd.getMonth();
					d = datePickerEnd.getDayOfMonth();
					// Example: a start on 3 May at 10:15 with an end on 3 May gives two equal
					// times, which are refused. An end on 4 May gives 4 May at 10:15, one day
					// later, which is accepted.
					endTime.set(y, m, d);

					traitement.endDate = endTime.getTimeInMillis();

					if (traitement.endDate <= traitement.date) {
						Toast.makeText(getActivity(), getString(R.string.TraitementEndDateNotValid), Toast.LENGTH_SHORT).show();
						// Returns before the list is touched, so the form stays open with the
						// user's input.
						return;
					}
				}

				traitement.commentaire = sComm;
				// Any checked button other than the internal one, or none at all, stores false.
				traitement.interne = interneorexterne.getCheckedRadioButtonId() == R.id.traitements_add_interne;
				traitement.periodicite = periodicite.getText().toString();
				traitement.produits = sProduits;

				Animal animal = Animals.getInstance(getActivity()).getItem(_position);

				// A birthday of 0 lets any start after the epoch pass.
				if (timeStart.getTimeInMillis() < animal.birthday) {
					toast(getString(R.string.Datenotvalid));
				}
				else {
					if (animal != null) {
						if (_list_position < 0) {
							animal.traitements.add(traitement);
						}
						else {
							// The sort that follows can move the replaced entry away from
							// _list_position.
							animal.traitements.set(_list_position, traitement);
						}
						Collections.sort(animal.traitements);
					}

					// Treatments pass 1 here, while the appointment form passes 4 to the same
					// call.
					addEventToRemember(1, animal.name, traitement.date);

					// Like the stored time, timeStart carries the current time of day, so a start
					// dated today is not counted as future.
					if (timeStart.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) { // in future
						// trigger add calendar event
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							Intent intent = new Intent(Intent.ACTION_INSERT)
									.setData(CalendarContract.Events.CONTENT_URI)
									.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, timeStart.getTimeInMillis())
									.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)
									.putExtra(CalendarContract.Events.TITLE,
											getString(R.string.Medicaments) + getString(R.string.CVdeuxpoints) + sProduits)
									.putExtra(CalendarContract.Events.DESCRIPTION, commentaires.getText().toString())
									.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE)
									;

							// With an end date, the start event is given the end as its end time,
							// and a second event marks the last day.
							if (traitement.endDate != 0) {
								intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis());

								// separate calendar event marking the end of the treatment
								Intent intentEnd = new Intent(Intent.ACTION_INSERT)
										.setData(CalendarContract.Events.CONTENT_URI)
										.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, endTime.getTimeInMillis())
										.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)
										.putExtra(CalendarContract.Events.TITLE,
												getString(R.string.Medicaments) + " (" + getString(R.string.end) + ")" + getString(R.string.CVdeuxpoints) + sProduits)
										.putExtra(CalendarContract.Events.DESCRIPTION, commentaires.getText().toString())
										.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE)
										;

								try {
									// The end event is launched first and the start event second,
									// so the start's insert screen opens on top. If launching the
									// end event throws, the exception is dropped and the start
									// insert is still tried.
									startActivity(intentEnd);
								} catch (Exception e) {
								}
							}

							try {
								startActivity(intent);
							} catch (Exception e) {
								// Shown when no app can handle the calendar insert.
								Toast.makeText(getActivity(), getString(R.string.Calendarrequireupdatedandroid), Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
						} else {
							Toast.makeText(getActivity(), getString(R.string.Calendarrequireupdatedandroid), Toast.LENGTH_LONG).show();
						}
					}

					// hide soft keyboard
					try {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Reached only after a successful save; every refusal above returns earlier or
					// skips this branch.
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
