/*
 * Shows the vaccinations of one animal, chosen by the "position" argument, as a list that the user
 * can add to, edit or delete from. The nested Adapter reads the vaccin list from the Animals
 * singleton on every count and item request, so any change made there shows up after
 * notifyDataSetChanged. Adding and editing both open FragmentVaccinsAdd with this fragment as
 * target and request code 23; an edit also passes "list_position". Deleting asks for confirmation,
 * removes the entry, saves Animals and refreshes the list.
 */
package com.selranor.carnetveto;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;

public class FragmentVaccins extends CarnetVetoFragment implements AdapterView.OnItemLongClickListener{
	/**
	 * Shared long-style date formatter for the date line of every row, in the default locale.
	 */
	private final static DateFormat dfLong = DateFormat.getDateInstance(DateFormat.LONG);
	
	/**
	 * Index of the animal in Animals; stays 0 when the "position" argument is absent.
	 */
	private int _position;
	private ListView listView;
	private BaseAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_global = inflater.inflate(R.layout.vaccins, container, false);
		
		if(getArguments()!=null && getArguments().containsKey("position"))
			_position = getArguments().getInt("position");
		
		// listView must be assigned before the adapter is set, because Adapter.getCount changes
		// its visibility.
		listView = (ListView) _global.findViewById(R.id.vaccins_listView1);
		adapter = new Adapter(_position);
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(this);
		
		// Without "list_position", FragmentVaccinsAdd appends a new vaccin instead of replacing
		// one.
		_global.findViewById(R.id.vaccins_add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogFragment df = new FragmentVaccinsAdd();
				Bundle data = new Bundle();
		    	data.putInt("position", _position);
		        df.setArguments(data);
		        df.setTargetFragment(FragmentVaccins.this, 23);
	    		df.show(getFragmentManager(), "vaccins_add");
			} 
		});
		return _global;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Results sent back with the request code used by the add and edit dialogs only redraw the
		// list; the data already sits in Animals.
		case 23:
			if(adapter!=null)
				adapter.notifyDataSetChanged();
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes on return so that changes made while this fragment was in the background are
		// shown.
		if(adapter!=null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Rebinds the row by passing the long-pressed view as convertView, then shows its options
	 * panel when the row has a delete button.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		View v = adapter.getView(position, view, parent);
		if(v!=null && v.findViewById(R.id.vaccins_line_delete)!=null){
			v.findViewById(R.id.vaccins_line_options).setVisibility(View.VISIBLE);
		}
		// Returning true consumes the long press, so no normal click follows.
		return true;
	}
	
	private class Adapter extends BaseAdapter{
		private int iAnimal;
		private final Animal animal;
		
		public Adapter(int animalPosition){
			iAnimal = animalPosition;
			// The animal is fetched once to sort its list and to read its birthday, while the
			// count and item methods fetch it again on each call.
			animal = Animals.getInstance(getActivity()).getItem(iAnimal);
			// Sorts in place with Vaccin's own ordering; later additions are sorted again by
			// FragmentVaccinsAdd.
			Collections.sort(animal.vaccins);
		}
		
		public int getCount() {
			// Hides the whole list when the animal has no vaccins, so an empty list takes no
			// space.
			int size = Animals.getInstance(getActivity()).getItem(iAnimal).vaccins.size();
			if(size>0)
				listView.setVisibility(View.VISIBLE);
			else
				listView.setVisibility(View.GONE);
			return size;
		}

		public Object getItem(int position) {
			return Animals.getInstance(getActivity()).getItem(iAnimal).vaccins.get(position);
		}

		public long getItemId(int position) {
			// Every row has id 0; rows are told apart by position only.
			return 0;
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Vaccin v = (Vaccin) getItem(position);
			// A null entry keeps whatever view was given, and that may be null.
			if(v == null)
				return convertView;
			
			ViewHolder vh;
			// Rows are inflated once and their child views cached in a ViewHolder tag, so recycled
			// rows skip the findViewById lookups.
			if (convertView == null) {
				convertView = getLayoutInflater(getArguments()).inflate(R.layout.vaccins_line, parent, false);
				vh = new ViewHolder();
				vh.commentaire = ((TextView) convertView.findViewById(R.id.vaccins_line_commentaires));
				vh.date = ((TextView) convertView.findViewById(R.id.vaccins_line_date));
				vh.nature = ((TextView) convertView.findViewById(R.id.vaccins_line_nature));
				vh.delete = (convertView.findViewById(R.id.vaccins_line_delete));
				vh.options = (convertView.findViewById(R.id.vaccins_line_options));
				vh.edit = (convertView.findViewById(R.id.vaccins_line_edit));
			    convertView.setTag(vh);
			} else vh = (ViewHolder) convertView.getTag();

			if(v.commentaire!=null)
				vh.commentaire.setText(v.commentaire);
			else
				vh.commentaire.setText("");
			
			// Builds one line of labels, each followed by a space. For example, rage set, autres
			// ["X"] and poids 3.5 give the Rage label, " X", then " - 3.5" and the kg label, and
			// trim removes only the ends.
			String nature = "";
			if(v.chatChlamydiose)
				nature += getString(R.string.Chlamydiose)+" ";
			if(v.chatCoryza)
				nature += getString(R.string.Coryza)+" ";
			if(v.chatLeucose)
				nature += getString(R.string.Leucose)+" ";
			if(v.chatTyphus)
				nature += getString(R.string.Typhus)+" ";
			
			if(v.chienCarre)
				nature += getString(R.string.Carre)+" ";
			if(v.chienHepatite)
				nature += getString(R.string.Hepatite)+" ";
			if(v.chienLeptospiroses)
				nature += getString(R.string.Leptospiroses)+" ";
			if(v.chienParainfluenza)
				nature += getString(R.string.Parainfluenza)+" ";
			if(v.chienParvovirose)
				nature += getString(R.string.Parvovirose)+" ";
			
			if(v.rage)
				nature += getString(R.string.Rage)+" ";
			
			for(String s : v.autres)
				nature += s+" ";
			
			// A weight of 0 or less means that none was entered and is left out.
			if(v.poids>0)
				nature += " - "+v.poids+getString(R.string.kg);
			
			if(nature!=null)
				vh.nature.setText(nature.trim());
			
			String date = dfLong.format(new Date(v.date));
			// The age at vaccination is added only when a birthday is set, since 0 means unknown.
			if(animal.birthday!=0)
				date += " ("+Utils.formatAge(animal.birthday, v.date, getActivity()) + ")";
			if(v.rappel)
				date += " "+getString(R.string.Rappel);
			else
				date += " "+getString(R.string.Primo);
			
			vh.date.setText(date);
		    
		    // Rows show their options panel as soon as they are bound, without waiting for a long
		    // press.
		    vh.options.setVisibility(View.VISIBLE);
		    vh.delete.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) { 
		        	final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        	builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	try{
			            		// Removes by the position captured when the row was bound, from
			            		// the animal at _position, then saves. Any exception only shows a
			            		// toast.
			            		Animals.getInstance(getActivity()).getItem(_position).vaccins.remove(position);
			            		Animals.getInstance(getActivity()).save(getActivity());
			            		adapter.notifyDataSetChanged();
			            	}catch(Exception e){
			            		toast(getString(R.string.Anerroroccured));
			            	}
			            }
		        	});
		        	builder.setNegativeButton(getString(R.string.Cancel), null);
		        	
		        	builder.setMessage(getString(R.string.Deletetraitementconfirmation));
		        	builder.setCancelable(true);
		        	final AlertDialog ad = builder.create();
		        	ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        	ad.setCancelable(true);
		        	ad.setCanceledOnTouchOutside(true);
		        	
		        	// Shows the dialog through the activity's UI thread.
		        	getActivity().runOnUiThread(new Runnable() {
		    			public void run() {
		    				ad.show();
		    			}
		        	});
		        }
		    });
		    vh.edit.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) { 
		        	DialogFragment df = new FragmentVaccinsAdd();
		        	Bundle data = new Bundle();
			    	data.putInt("position", _position);
			    	// Passing the row index makes the dialog prefill from that vaccin and replace
			    	// it on confirm.
			    	data.putInt("list_position", position);
			        df.setArguments(data);
			        df.setTargetFragment(FragmentVaccins.this, 23);
		    		df.show(getFragmentManager(), "vaccins_add");
		        }
		    });
		    return convertView;
		}
	}
	
	private static class ViewHolder {
	    public TextView date;
	    public TextView nature;
	    public TextView commentaire;
	    public View delete;
	    public View options;
	    public View edit;
	}
}
