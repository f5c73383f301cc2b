/*
 * Lists one animal's interventions and lets the user add, edit or delete them. onCreateView reads
 * the animal index from the "position" argument and attaches an adapter that re-reads the Animals
 * singleton's list on every count and item call, so any call to notifyDataSetChanged shows the
 * current data. The add button opens a FragmentInterventionsAdd dialog with this fragment as
 * target under request code 23, and each row's edit button opens the same dialog with an extra
 * "list_position". Deleting removes the row's index from the live list, saves through Animals and
 * refreshes.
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

public class FragmentInterventions extends CarnetVetoFragment
implements AdapterView.OnItemLongClickListener {
	/**
	 * Index of the shown animal in Animals; it stays 0 when the arguments carry no "position".
	 */
	private int _position;
	private BaseAdapter adapter;
	private ListView listView;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	_global = inflater.inflate(R.layout.interventions, container, false);
    	if (getArguments() != null && getArguments().containsKey("position"))
    		_position = getArguments().getInt("position");
    	listView = (ListView) _global.findViewById(R.id.interventions_listView1);
    	// The Adapter constructor sorts the animal's interventions in place, so row positions
    	// match the sorted list that edit and delete index into.
    	adapter = new Adapter(_position);
    	listView.setAdapter(adapter);
    	listView.setOnItemLongClickListener(this);
    	_global.findViewById(R.id.interventions_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFragment df = new FragmentInterventionsAdd();
				Bundle data = new Bundle();
				data.putInt("position", _position);
				df.setArguments(data);
				// Request code 23 is the value onActivityResult matches before refreshing the
				// list.
				df.setTargetFragment(FragmentInterventions.this, 23);
				df.show(getFragmentManager(), "interventions_add");
			}
		});
    	return _global;
    }
	
	 @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 switch (requestCode) {
		// Any result under code 23 refreshes the list, whatever resultCode says.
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
		 // Refreshing on every resume picks up entries changed while another screen was shown.
		 if (adapter != null)
				adapter.notifyDataSetChanged();
	 }
	 
	/**
	 * Caches a row's child views in the row's tag, so a recycled row skips its findViewById
	 * lookups.
	 */
	private static class ViewHolder {
        public TextView commentaire;
        public TextView date;
        public TextView nature;
        public View delete;
        public View options;
        public View edit;
    }
	
	private static final DateFormat dfLong = DateFormat.getDateInstance(DateFormat.LONG);
	
	private class Adapter extends BaseAdapter {
		/**
		 * Captured once at construction and used only for the birthday in getView; counts and
		 * items are fetched from Animals again on each call.
		 */
		private final Animal animal;
		private int iAnimal;

		public Adapter(int pAnimal) {
			iAnimal = pAnimal;
			animal = Animals.getInstance(getActivity()).getItem(iAnimal);
			Collections.sort(animal.interventions);
		}

		@Override
		public int getCount() {
			// Besides returning the size, this hides the ListView entirely when the list is empty
			// and shows it otherwise, each time the list asks for its count.
			int size = Animals.getInstance(getActivity()).getItem(iAnimal).interventions.size();
			if (size > 0)
				listView.setVisibility(View.VISIBLE);
			else
				listView.setVisibility(View.GONE);
			return size;
		}

		@Override
		public Object getItem(int position) {
			return Animals.getInstance(getActivity()).getItem(iAnimal).interventions.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so rows are told apart only by position.
			return 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Intervention in = (Intervention) getItem(position);
			if (in != null) {
				ViewHolder vh;
				if (convertView == null) {
					convertView = getLayoutInflater(getArguments()).inflate(R.layout.interventions_line, parent, false);
					vh = new ViewHolder();
					vh.commentaire = (TextView) convertView.findViewById(R.id.interventions_line_commentaires);
					vh.date = (TextView) convertView.findViewById(R.id.interventions_line_date);
					vh.nature = (TextView) convertView.findViewById(R.id.interventions_line_nature);
					vh.delete = convertView.findViewById(R.id.interventions_line_delete);
					vh.options = convertView.findViewById(R.id.interventions_line_options);
					vh.edit = convertView.findViewById(R.id.interventions_line_edit);
					convertView.setTag(vh);
				} else {
                    vh = (ViewHolder) convertView.getTag();
                }
				if (in.commentaire != null)
					vh.commentaire.setText(in.commentaire);
				else
					vh.commentaire.setText("");
				// A null nature becomes "", so the text is never null. For example, nature
				// "Vaccin" with poids 4.5 gives "Vaccin - 4.5" followed by the kg string, and with
				// poids 0 it gives just "Vaccin".
				String nature = in.nature != null ? in.nature : "";
				if (in.poids > 0.0f)
	            	nature += " - "+in.poids+getString(R.string.kg);
				if (nature != null)
					vh.nature.setText(nature);
				String date = dfLong.format(new Date(in.date));
	            // A birthday of 0 means no age suffix; otherwise the age at the intervention date
	            // from Utils.formatAge follows in brackets.
	            if (animal.birthday != 0)
	            	date += " ("+Utils.formatAge(animal.birthday, in.date, getActivity())+")";
	            vh.date.setText(date);
	            // The options row is made visible on every row as it is bound.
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
									// Removes by the row index captured when this row was bound,
									// in the animal at _position. Any exception, such as an index
									// that no longer exists, shows an error toast instead of
									// failing.
									Animals.getInstance(getActivity()).getItem(_position).interventions.remove(position);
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
						// The dialog is shown through runOnUiThread, which posts the call when not
						// already on the UI thread.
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
						DialogFragment df = new FragmentInterventionsAdd();
						Bundle data = new Bundle();
						data.putInt("position", _position);
						// "list_position" tells the dialog which existing entry to load and
						// replace instead of appending a new one.
						data.putInt("list_position", position);
						df.setArguments(data);
						df.setTargetFragment(FragmentInterventions.this, 23);
						df.show(getFragmentManager(), "interventions_add");
					}
				});
			}
			return convertView;
		}
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Binds the long-pressed row again through the adapter, reusing its view, and shows its
		// options when the row has a delete button. Returning true consumes the long press.
		View v = adapter.getView(position, view, parent);
		if (v != null) {
			if (v.findViewById(R.id.interventions_line_delete) != null)
				v.findViewById(R.id.interventions_line_options).setVisibility(View.VISIBLE);
		}
		return true;
	}
}
