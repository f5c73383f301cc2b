/*
 * Dialog form that creates a vaccin for the animal given by "position", or edits one when
 * "list_position" is at least 0. onCreateView fills fields and, in edit mode, copies the stored
 * vaccin into the widgets. checkEnd reads the widgets back into a new Vaccin and checks weight,
 * content and date. It then appends or replaces the entry in the animal's list and sorts that
 * list. For future dates it also opens the calendar insert screen, then hides the keyboard and
 * dismisses.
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
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class FragmentVaccinsAdd extends CarnetVetoDialogFragment {
	
	private CheckBox chlamydiose, coryza, leucose, typhus;

	private CheckBox rage, carre, hepatite, parvovirose, parainfluenza, leptospiroses;
	
	/**
	 * One EditText per free-text vaccine name, in display order; read back by checkEnd.
	 */
	private List<EditText> listAutres = new ArrayList<EditText>();
	private ViewGroup groupAutres; 
	
	private EditText commentaires, poids;
	private RadioGroup primorappel;
	
	private DatePicker datePicker;

	private int _position;
	/**
	 * -1 means creating a new vaccin; 0 or more is the index of the vaccin being edited.
	 */
	private int _list_position = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_global = inflater.inflate(R.layout.vaccins_add, container, false);
		
		if(getArguments()!=null)
			if(getArguments().containsKey("position"))
				_position = getArguments().getInt("position");
		
		Animal animal = Animals.getInstance(getActivity()).getItem(_position);
		
		// espece 2: cat, espece 1: dog
		if(animal.espece==2)
			_global.findViewById(R.id.vaccins_add_zonechat).setVisibility(View.VISIBLE);
		
		else if(animal.espece==1)
			_global.findViewById(R.id.vaccins_add_zonechien).setVisibility(View.VISIBLE);
		
		_global.findViewById(R.id.vaccins_add_cancel).setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			try{
    				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    			}
    			catch (Exception e){e.printStackTrace();}
    			FragmentVaccinsAdd.this.dismiss();
            }
		});
		
		_global.findViewById(R.id.vaccins_add_ok).setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
            	checkEnd();
            }
		});
		
		_global.findViewById(R.id.vaccins_add_addline).setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			addAutre();
            }
		});
		commentaires = ((EditText) _global.findViewById(R.id.vaccins_add_commentaires));
		poids = ((EditText) _global.findViewById(R.id.vaccins_add_poids));
		
		typhus = ((CheckBox) _global.findViewById(R.id.vaccins_add_typhus));
		coryza = ((CheckBox) _global.findViewById(R.id.vaccins_add_coryza));
		chlamydiose = ((CheckBox) _global.findViewById(R.id.vaccins_add_chlamydiose));
		leucose = ((CheckBox) _global.findViewById(R.id.vaccins_add_leucose));
		rage = ((CheckBox) _global.findViewById(R.id.vaccins_add_rage));
		
		carre = ((CheckBox) _global.findViewById(R.id.vaccins_add_carre));
		hepatite = ((CheckBox) _global.findViewById(R.id.vaccins_add_hepatite));
		parvovirose = ((CheckBox) _global.findViewById(R.id.vaccins_add_parvovirose));
		parainfluenza = ((CheckBox) _global.findViewById(R.id.vaccins_add_parainfluenza));
		leptospiroses = ((CheckBox) _global.findViewById(R.id.vaccins_add_leptospiroses));

		groupAutres = (ViewGroup) _global.findViewById(R.id.vaccins_add_lines);
		
		datePicker = ((DatePicker) _global.findViewById(R.id.vaccins_add_datePickerStart));
		primorappel = ((RadioGroup) _global.findViewById(R.id.vaccins_add_primorappel));
		
		if(getArguments()!=null)
			if(getArguments().containsKey("list_position")){
				_list_position = getArguments().getInt("list_position", -1);
				if(_list_position>=0){
					// Edit mode: each widget is set from the stored vaccin, so an unchanged
					// confirm writes back the same flags.
					Vaccin v = animal.vaccins.get(_list_position);
					 
					typhus.setChecked(v.chatTyphus);
					coryza.setChecked(v.chatCoryza);
					chlamydiose.setChecked(v.chatChlamydiose);
					leucose.setChecked(v.chatLeucose);
					rage.setChecked(v.rage);
					
					carre.setChecked(v.chienCarre);
					hepatite.setChecked(v.chienHepatite);
					parvovirose.setChecked(v.chienParvovirose);
					parainfluenza.setChecked(v.chienParainfluenza);
					leptospiroses.setChecked(v.chienLeptospiroses);
					
					if(v.commentaire!=null)
						commentaires.setText(v.commentaire);
					
					if(v.rappel)
						primorappel.check(R.id.vaccins_add_rappel);
					
					// A zero date leaves the picker on its default date.
					if(v.date!=0){
						java.util.Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(v.date);
						datePicker.updateDate(calendar.get(java.util.Calendar.YEAR), calendar.get(java.util.Calendar.MONTH), calendar.get(java.util.Calendar.DAY_OF_MONTH));
					}
					
					if(v.poids>0)
						poids.setText(((Float)v.poids).toString());
					
					// One extra field is added per stored name and filled in the same order.
					int index=0;
					for(String s : v.autres){
						addAutre();
						listAutres.get(index).setText(s);
						index++;
					}
				}
			}
		
		// Ensures at least one empty free-text field exists in create mode or when no names are
		// stored.
		if(listAutres.size()==0)
			addAutre();
		
		return _global;
	}
	
	private void addAutre(){
		// Caps the free-text fields at 10: sizes 0 to 9 add one more, size 10 adds nothing.
		if(listAutres.size()<=9){
			EditText editText = (EditText) getActivity().getLayoutInflater().inflate(R.layout.vaccins_add_autre, null , false);
			groupAutres.addView(editText);
			listAutres.add(editText);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (getDialog() != null){
			// Resizes the dialog window when the keyboard opens, so that fields are not hidden
			// under it.
			getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void checkEnd() {
		float p=0; 
		// Empty or unparsable weight leaves p at 0 and counts as no weight. For example, "abc" is
		// accepted without a weight, while "-2" is rejected.
		try{p = Float.parseFloat(poids.getText().toString());}catch(Exception e){e.printStackTrace();}

		if(!(p<0)){
	    	int year = datePicker.getYear();
	    	int month = datePicker.getMonth();
	    	int day = datePicker.getDayOfMonth();
	    	
	        java.util.Calendar timeStart = Calendar.getInstance();
	        // Only the date fields are set, so the stored time keeps the hour and minute of this
	        // call.
	        timeStart.set(year, month, day);
	        
	        String sComm = commentaires.getText().toString();
	        if(sComm==null||sComm.isEmpty())
	        	sComm = "";

	    	Vaccin v = new Vaccin();
	    	v.chatChlamydiose = chlamydiose.isChecked();
			v.chatCoryza = coryza.isChecked();
			v.chatLeucose = leucose.isChecked();
			v.chatTyphus = typhus.isChecked();
			
			v.chienCarre = carre.isChecked();
			v.chienHepatite = hepatite.isChecked();
			v.chienLeptospiroses = leptospiroses.isChecked();
			v.chienParainfluenza = parainfluenza.isChecked();
			v.chienParvovirose = parvovirose.isChecked();
			
			v.rage = rage.isChecked();
			boolean hasAnother = false;
			// Trimmed, non-empty names only; blank fields are dropped and do not count as content.
			for(EditText et : listAutres){
				String s = et.getText().toString();
				if(s!=null && !s.trim().isEmpty()){
					v.autres.add(s.trim());
					hasAnother = true;
				}
			}
	    	
			// At least one disease box or one free-text name is required, otherwise the form stays
			// open.
			if(!isSomethingTrue(v.rage, v.chatChlamydiose, v.chatCoryza, v.chatLeucose, v.chatTyphus,
					v.chienCarre, v.chienHepatite, v.chienLeptospiroses, v.chienLeptospiroses, v.chienParainfluenza, v.chienParvovirose, hasAnother )){
				toast(getString(R.string.Youmustfill));
				return;
			}
			
			// Weight is stored only when positive, keeping the field's default otherwise.
			if(p>0)
				v.poids = p;
			
			v.date = timeStart.getTimeInMillis();
			v.commentaire = sComm;
			v.rappel = (primorappel.getCheckedRadioButtonId()==R.id.vaccins_add_rappel);
			
			Animal animal = Animals.getInstance(getActivity()).getItem(_position);

	        // Rejects dates before the birthday; a birthday of 0 lets any date after the epoch
	        // pass.
	        if(timeStart.getTimeInMillis()<animal.birthday){
				toast(getString(R.string.Datenotvalid));
        		return;
        	}

			if(animal !=null){
				// Create mode appends and edit mode overwrites in place, and both then re-sort so
				// that the list keeps its order.
				if(_list_position<0)
					animal.vaccins.add(v);
				else
					animal.vaccins.set(_list_position, v);
				
				Collections.sort(animal.vaccins);
			}
			
			addEventToRemember(3, animal.name, v.date); 

	        // Only dates later than now create a calendar entry. Since timeStart was built earlier
	        // in this call, a date of today is not later than now.
	        if(timeStart.getTimeInMillis()>Calendar.getInstance().getTimeInMillis()){
	        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			        Intent intent = new Intent(Intent.ACTION_INSERT)
			        		.setData(Events.CONTENT_URI)
			        		.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, timeStart.getTimeInMillis())
			        		.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)
			        		.putExtra(Events.TITLE, getString(R.string.Vaccins)+" "+animal.name)
			        		.putExtra(Events.DESCRIPTION, commentaires.getText().toString())
			        		.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_FREE);
		        	// Any failure to start the calendar screen is reported with a long toast and
		        	// the save still completes.
		        	try{
		        		startActivity(intent);
		        	}catch(Exception e){
		        		Toast.makeText(getActivity(), getString(R.string.Calendarrequireupdatedandroid), Toast.LENGTH_LONG).show();
		        		e.printStackTrace();
		        	}
	        	}
	        	else
	        		Toast.makeText(getActivity(), getString(R.string.Calendarrequireupdatedandroid), Toast.LENGTH_LONG).show();
	        }
	        
			try{
				// The keyboard is hidden before dismissing; errors here are printed and ignored.
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			}
			catch (Exception e){e.printStackTrace();}
			dismiss();
		}
		else
			toast(getString(R.string.Poidsnotvalid));
	}
	
	/**
	 * True when any argument is true; false for no arguments.
	 */
	private boolean isSomethingTrue(boolean... values){
		boolean isSomethingTrue = false;
		for(boolean value : values)
			if(isSomethingTrue || value)
				isSomethingTrue = true;
		
		return isSomethingTrue;
	}
	
	/**
	 * The system calls this only when creating the layout in a dialog.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Removes the dialog title; the superclass must be called to get the Dialog.
	    Dialog d = super.onCreateDialog(savedInstanceState);
	    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    return d;
	}
}
