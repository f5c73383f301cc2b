/*
 * Lists the entries in the vermifuges list of one animal, taken from the shared Animals singleton.
 * Each row shows the title, the weight, the liquid or tablet form, a long-format date and, when a
 * birthday is set, the age at that date. The add button and each row's edit button open
 * FragmentVermifugeAdd as a dialog, with this fragment as target under request code 23; they pass
 * the animal index and, for edits, the row index. The adapter rereads the list from Animals on
 * every call, so notifyDataSetChanged in onActivityResult or onResume is enough to show changes
 * made to that shared list. Deleting a row asks for confirmation, removes the entry, saves Animals
 * and refreshes.
 */
package com.selranor.carnetveto;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;

public class FragmentVermifuge extends CarnetVetoFragment implements OnItemLongClickListener {
	
	/**
	 * Index of the animal inside Animals; stays 0 when the "position" argument is absent.
	 */
	private int _position;
	
	private BaseAdapter adapter;
	
	private ListView listView;
	
	/**
	 * Shared long-style date formatter for row dates; being static, every instance uses the
	 * default locale in effect when the class was loaded.
	 */
	private static final DateFormat dfLong =
			DateFormat.getDateInstance(DateFormat.LONG);
	
	/**
	 * Row subviews cached in the row's tag so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder {
		public TextView titre;
		public TextView date;
		public View options;
		public View delete;
		public View edit;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_global = inflater.inflate(R.layout.vermifuge, container, false);
		
		if (getArguments() != null && getArguments().containsKey("position"))
			_position = getArguments().getInt("position");
		
		listView = (ListView)_global.findViewById(R.id.vermifuge_listView1);
		adapter = new Adapter(_position);
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(this);
		
		
		_global.findViewById(R.id.vermifuge_add).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFragment df = new FragmentVermifugeAdd();
				Bundle data = new Bundle();
				data.putInt("position", _position);
				df.setArguments(data);
				df.setTargetFragment(FragmentVermifuge.this, 23);
				df.show(getFragmentManager(), "vermifuge_add");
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
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	/**
	 * Count and items are read from Animals at each call rather than from the cached animal, which
	 * is kept only for its birthday.
	 */
	private class Adapter extends BaseAdapter {

		private int iAnimal;
		private final Animal animal;
		
		public Adapter(int i) {
			iAnimal = i;
			
			// Sorts the list in place once at creation, by the element type's natural order.
			animal = Animals.getInstance(getActivity()).getItem(iAnimal);
			Collections.sort(animal.vermifuges);
		}
		
		
		@Override
		public long getItemId(int position) {
			// Every row reports id 0; rows are identified here by position only.
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return Animals.getInstance(getActivity()).getItem(iAnimal).vermifuges.get(position);
		}

		@Override
		public int getCount() {
			// As a side effect of each count query, the list view is hidden when there are no
			// entries and shown otherwise.
			int size = Animals.getInstance(getActivity()).getItem(iAnimal).vermifuges.size();
			if (size > 0)
				listView.setVisibility(View.VISIBLE);
			else
				listView.setVisibility(View.GONE);
			return size;
		}
		
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Vermifuge v = (Vermifuge)getItem(position);
			
			if (v != null) {
			
				ViewHolder vh;
				
				if (convertView == null) {
					convertView = getLayoutInflater(getArguments()).inflate(R.layout.vermifuge_line, parent, false);
					vh = new ViewHolder();
					vh.titre = (TextView)convertView.findViewById(R.id.vermifuge_line_titre);
					vh.date = (TextView)convertView.findViewById(R.id.vermifuge_line_date);
					vh.delete = convertView.findViewById(R.id.vermifuge_line_delete);
					vh.options = convertView.findViewById(R.id.vermifuge_line_options);
					vh.edit = convertView.findViewById(R.id.vermifuge_line_edit);
					convertView.setTag(vh);
				} else {
					vh = (ViewHolder)convertView.getTag();
				}
				
				// Example: title "A", poids 2.5, not liquid gives "A - 2.5", then the kg string,
				// then " (" + the tablet string + ")"; the weight part is left out when poids is 0
				// or less.
				String sTitre = v.titre;
				
				if (v.poids > 0) {
					sTitre += " - " + v.poids + getString(R.string.kg);
				}
				
				if (v.liquide) {
					sTitre += " (" + getString(R.string.Liquide) + ")"; 
				} else {
					sTitre += " (" + getString(R.string.Comprime) + ")";
				}
				
				vh.titre.setText(sTitre);
				
				String date = dfLong.format(new Date(v.date));
				
				// A birthday of 0 means unset, so no age is appended.
				if (animal.birthday != 0) {
					date += " ("+Utils.formatAge(animal.birthday, v.date, getActivity())+")";
				}
				
				vh.date.setText(date);
				
				vh.options.setVisibility(View.VISIBLE);
				
				// Listeners are set again on every bind, so the captured position matches the
				// current row after recycling or reordering.
				vh.delete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// Removes by the row position captured at bind time from the
									// animal at _position, then persists; any exception, such as
									// an index no longer in range, only shows an error toast.
									Animals.getInstance(getActivity()).getItem(_position).vermifuges.remove(position);
									Animals.getInstance(getActivity()).save(getActivity());
									adapter.notifyDataSetChanged();
								} catch (Exception e) {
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
						// runOnUiThread runs the show at once when already on the UI thread, as in
						// this click handler.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ad.show();
							}
						});
					}
				});
				
				vh.edit.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogFragment df = new FragmentVermifugeAdd();
						Bundle data = new Bundle();
						data.putInt("position", _position);
						// list_position makes the dialog prefill from this entry and overwrite it
						// instead of appending.
						data.putInt("list_position", position);
						df.setArguments(data);
						df.setTargetFragment(FragmentVermifuge.this, 23);
						df.show(getFragmentManager(), "vermifuge_add");
					}
				});
			}
			
			return convertView;
		}
		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Rebinds the long-pressed row through getView and makes its options visible; returning
		// true consumes the long click, so no normal click follows.
		View v = adapter.getView(position, view, parent);
		if (v != null && v.findViewById(R.id.vermifuge_line_delete) != null) {
			v.findViewById(R.id.vermifuge_line_options).setVisibility(View.VISIBLE);
		}
		return true;
	}
	
}
