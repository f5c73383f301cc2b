/*
 * Dialog that enters a new invoice or edits an existing one for the animal at index "position" in
 * Animals; a non-negative "list_position" picks the invoice to edit and pre-fills the fields from
 * it. On confirmation, checkEnd parses price and refund and rejects negative values and dates
 * before the animal's birthday with a toast, leaving the dialog open. Otherwise it writes the
 * invoice into the animal's list and re-sorts it. It also offers a calendar event for future
 * dates, hides the keyboard and dismisses.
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Collections;

public class FragmentFacturesAdd extends CarnetVetoDialogFragment {
	private View _global;
	private int _position;
	/**
	 * -1 means the invoice is appended; 0 or more is the index of the invoice being replaced.
	 */
	private int _list_position = -1;
	private EditText price;
	private EditText remboursement;
	private EditText commentaires;
	private DatePicker datePicker;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_global = inflater.inflate(R.layout.factures_add, container, false);
		
		if(getArguments() != null && getArguments().containsKey("position")){
			_position = getArguments().getInt("position");
		}
		
		_global.findViewById(R.id.factures_add_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
						      Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
				}catch(Exception e){
					e.printStackTrace();
				}
				dismiss();
			}
		});
		
		_global.findViewById(R.id.factures_add_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkEnd();
			}
		});
		
		price = (EditText)_global.findViewById(R.id.factures_add_prix);
		remboursement = (EditText)_global.findViewById(R.id.factures_add_remboursement);
		commentaires = (EditText)_global.findViewById(R.id.factures_add_commentaires);
		datePicker = (DatePicker)_global.findViewById(R.id.factures_add_datePicker1);
		
		if(getArguments() != null && getArguments().containsKey("list_position")){
			_list_position = getArguments().getInt("list_position", -1);
			if(_list_position >= 0){
				// The index refers to the sorted list that the calling fragment displays.
				Facture f = Animals.getInstance(getActivity()).getItem(_position).factures.get(_list_position);
				if(f.commentaires != null)
					commentaires.setText(f.commentaires);
				// A date of 0 is treated as unset and leaves the picker at its default.
				if(f.date != 0){
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(f.date);				
					datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
				}
				// Zero amounts leave the field empty; other values appear in Float form, e.g. 80
				// becomes "80.0".
				if(f.prix > 0)
					price.setText(Float.valueOf(f.prix).toString());
				if(f.remboursement > 0)
					remboursement.setText(Float.valueOf(f.remboursement).toString());
			}
		}
		
		return _global;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			// The dialog resizes when the keyboard opens, so the fields stay reachable.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);        		
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void checkEnd(){
		float prix = 0;
		// Blank or unparseable text, e.g. "12,5", leaves prix at 0, which passes the check as no
		// price.
		try{
			prix = Float.parseFloat(price.getText().toString());
		}catch(Exception e){
			e.printStackTrace();
		}
		if(prix < 0)
			toast(getString(R.string.pricenotvalid));
		else{
			float remb = 0;
			try{
				remb = Float.parseFloat(remboursement.getText().toString());
			}catch(Exception e){
				e.printStackTrace();
			}
			if(remb < 0)
				toast(getString(R.string.remboursementnotvalid));
			else{
				int year = datePicker.getYear();
				int month = datePicker.getMonth();
				int day = datePicker.getDayOfMonth();
				Calendar time = Calendar.getInstance();
				// set(year, month, day) changes only the date fields, so the current time of day
				// from getInstance is kept; the picker's month is zero-based like Calendar's.
				time.set(year, month, day);
				
				String sComm = commentaires.getText().toString();
				if(sComm == null || sComm.isEmpty())
					sComm = "";
				
				Facture f = new Facture();
				// Zero amounts leave the new Facture's fields at their defaults.
				if(prix > 0)
					f.prix = prix;
				if(remb > 0)
					f.remboursement = remb;
				f.date = time.getTimeInMillis();
				f.commentaires = sComm;
				
				Animal animal = Animals.getInstance(getActivity()).getItem(_position);
				// A date before the birthday is refused, and the dialog stays open so it can be
				// corrected.
				if (time.getTimeInMillis() < animal.birthday)
					toast(getString(R.string.Datenotvalid));
				else{
					if(animal != null){
						if(_list_position < 0)
							animal.factures.add(f);
						else
							animal.factures.set(_list_position, f);
						// Keeps the list in the order the list fragment shows, since its row
						// positions index into it.
						Collections.sort(animal.factures);
					}
					
					// A future invoice is offered as a calendar event
					if(time.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()){
						// The calendar insert needs the CalendarContract API of level 14; older
						// versions only get a toast. The title uses the raw float, e.g. 80 appears
						// as "80.0".
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							Intent intent = new Intent(Intent.ACTION_INSERT)
							.setData(Events.CONTENT_URI)
							.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, time.getTimeInMillis())
							.putExtra(Events.ALL_DAY, true)
							.putExtra(Events.TITLE, getString(R.string.Facture)+getString(R.string.CVdeuxpoints)+" "+prix)
							.putExtra(Events.DESCRIPTION, commentaires.getText().toString())
							.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_FREE);
							try {
								// If no app handles the insert intent, startActivity throws and a
								// toast is shown instead.
								startActivity(intent);
							}catch(Exception e){
								Toast.makeText(getActivity(), getString(R.string.Calendarrequireupdatedandroid), Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
						}else
							Toast.makeText(getActivity(), getString(R.string.Calendarrequireupdatedandroid), Toast.LENGTH_LONG).show();
					}
					
					try{
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
							      Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
					}catch(Exception e){
						e.printStackTrace();
					}
					
					dismiss();
				}
			}
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Done right after creation because a window feature must be requested before the dialog's
		// content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

}
