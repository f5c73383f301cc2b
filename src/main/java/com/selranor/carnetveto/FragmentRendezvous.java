/*
 * Lists one animal's appointments (the rendezVous list) and lets the user add, edit or delete
 * them. The animal comes from the "position" argument, and the adapter reads the list from the
 * Animals singleton on each count and item call, so notifyDataSetChanged from onResume,
 * onActivityResult or a delete shows the current data. The add button and each row's edit button
 * open a FragmentRendezvousAdd dialog targeted at this fragment under request code 23; edit also
 * passes the row index as "list_position". Delete asks for confirmation, removes the row's index
 * and saves through Animals.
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

public class FragmentRendezvous extends CarnetVetoFragment
implements AdapterView.OnItemLongClickListener {
	/**
	 * Index of the shown animal in Animals; it defaults to 0 without a "position" argument.
	 */
	private int _position;
	private BaseAdapter adapter;
	private ListView listView;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	_global = inflater.inflate(R.layout.rendez_vous, container, false);
    	if (getArguments() != null && getArguments().containsKey("position"))
    		_position = getArguments().getInt("position");
    	listView = (ListView) _global.findViewById(R.id.rendez_vous_listView1);
    	// Building the adapter sorts the animal's rendezVous list in place, which fixes the row
    	// order that edit and delete indexes refer to.
    	adapter = new Adapter(_position);
    	listView.setAdapter(adapter);
    	listView.setOnItemLongClickListener(this);
    	_global.findViewById(R.id.rendez_vous_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFragment df = new FragmentRendezvousAdd();
				Bundle data = new Bundle();
				data.putInt("position", _position);
				df.setArguments(data);
				// Request code 23 is the only code onActivityResult reacts to, whatever the result
				// code.
				df.setTargetFragment(FragmentRendezvous.this, 23);
				df.show(getFragmentManager(), "rendez_vous_add");
			}
		});
    	return _global;
    }
	
	 @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 switch (requestCode) {
		case 23:
			if (adapter != null)
				adapter.notifyDataSetChanged();
			break;

		default:
			break;
		}
	 }

	 @Override
	 public void onResume() {
		 super.onResume();
		 // Refreshes on resume so that changes made while this screen was hidden appear.
		 if (adapter != null)
				adapter.notifyDataSetChanged();
	 }
	 
	/**
	 * Holds a row's child views in its tag so that rebinding a recycled row avoids lookups.
	 */
	private static class ViewHolder {
        public TextView titre;
        public TextView date;
        public View delete;
        public View options;
        public View edit;
    }
	
	private static final DateFormat dfLong = DateFormat.getDateInstance(DateFormat.LONG);
	
	private class Adapter extends BaseAdapter {
		/**
		 * Used only for the birthday when formatting ages; the list itself is always read fresh
		 * from Animals.
		 */
		private final Animal animal;
		private int iAnimal;

		public Adapter(int pAnimal) {
			iAnimal = pAnimal;
			animal = Animals.getInstance(getActivity()).getItem(iAnimal);
			Collections.sort(animal.rendezVous);
		}

		@Override
		public int getCount() {
			// Also collapses the ListView with GONE when there are no appointments and shows it
			// again once there is at least one.
			int size = Animals.getInstance(getActivity()).getItem(iAnimal).rendezVous.size();
			if (size > 0)
				listView.setVisibility(View.VISIBLE);
			else
				listView.setVisibility(View.GONE);
			return size;
		}

		@Override
		public Object getItem(int position) {
			return Animals.getInstance(getActivity()).getItem(iAnimal).rendezVous.get(position);
		}

		@Override
		public long getItemId(int position) {
			// A constant id of 0 for all rows, so position alone identifies a row.
			return 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final RendezVous rendezvous = (RendezVous) getItem(position);
			if (rendezvous != null) {
				ViewHolder vh;
				if (convertView == null) {
					convertView = getLayoutInflater(getArguments()).inflate(R.layout.rendez_vous_line, parent, false);
					vh = new ViewHolder();
					vh.titre = (TextView) convertView.findViewById(R.id.rendez_vous_line_titre);
					vh.date = (TextView) convertView.findViewById(R.id.rendez_vous_line_date);
					vh.delete = convertView.findViewById(R.id.rendez_vous_line_delete);
					vh.options = convertView.findViewById(R.id.rendez_vous_line_options);
					vh.edit = convertView.findViewById(R.id.rendez_vous_line_edit);
					convertView.setTag(vh);
				} else {
                    vh = (ViewHolder) convertView.getTag();
                }
				// The weight is appended only when positive. For example, titre "Rappel" with
				// poids 12.0 shows "Rappel - 12.0" followed by the kg string.
				String sTitre = rendezvous.titre;
				if (rendezvous.poids > 0.0f)
            		sTitre += " - "+rendezvous.poids+getString(R.string.kg);
				vh.titre.setText(sTitre);
				String date = dfLong.format(new Date(rendezvous.date));
	            // The age at the appointment date is added only when the birthday is not 0.
	            if (animal.birthday != 0)
	            	date += " ("+Utils.formatAge(animal.birthday, rendezvous.date, getActivity())+")";
	            vh.date.setText(date);
	            // Options are made visible for every bound row.
	            vh.options.setVisibility(View.VISIBLE);
	            vh.delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setPositiveButton(getString(android.R.string.ok),
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// Uses the position captured when the row was bound, so it
									// matches the list only while that list keeps its order. Any
									// exception becomes an error toast.
									Animals.getInstance(getActivity()).getItem(_position).rendezVous.remove(position);
	        						Animals.getInstance(getActivity()).save(getActivity());
	        						adapter.notifyDataSetChanged();
	        					} catch (Exception e) {
	        						// Error occured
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
						// The confirmation dialog is shown through runOnUiThread.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ad.show();
							}
						});
					}
	            });
	            vh.edit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogFragment df = new FragmentRendezvousAdd();
						Bundle data = new Bundle();
						data.putInt("position", _position);
						// Passing the row index puts the dialog in edit mode for that appointment.
						data.putInt("list_position", position);
						df.setArguments(data);
						df.setTargetFragment(FragmentRendezvous.this, 23);
						df.show(getFragmentManager(), "rendez_vous_add");
					}
				});
			}
			return convertView;
		}
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Rebinds the pressed row, shows its options when it has a delete button, and returns true
		// so the long press goes no further.
		View v = adapter.getView(position, view, parent);
		if (v != null) {
			if (v.findViewById(R.id.rendez_vous_line_delete) != null)
				v.findViewById(R.id.rendez_vous_line_options).setVisibility(View.VISIBLE);
		}
		return true;
	}
}
