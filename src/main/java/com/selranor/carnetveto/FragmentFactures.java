/*
 * Lists the invoices of one animal, chosen by the "position" argument from the shared Animals
 * store, and shows below the list their total cost minus refunds. The inner adapter builds each
 * row and reads the invoice list afresh from the store on every call, so changes made elsewhere
 * appear after notifyDataSetChanged. Adding and editing both open FragmentFacturesAdd with this
 * fragment as target and request code 23. The list and summary are refreshed when a result arrives
 * for that code and on every resume. Deleting goes through a confirmation dialog and then saves
 * the store.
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
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Date;

public class FragmentFactures extends CarnetVetoFragment implements AdapterView.OnItemLongClickListener{
	/**
	 * Index of the animal in Animals; stays 0 when the arguments carry no "position".
	 */
	private int _position;
	private ListView listView;
	private TextView details;
	private BaseAdapter adapter;
	/**
	 * Built once when the class loads, so it uses the locale in effect at that moment.
	 */
	private static final DateFormat dfLong = DateFormat.getDateInstance(DateFormat.LONG);
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_global = inflater.inflate(R.layout.factures, container, false);
		
		if(getArguments() != null && getArguments().containsKey("position")){
			_position = getArguments().getInt("position");
		}
		
		listView = (ListView)_global.findViewById(R.id.factures_listView1);
		details = (TextView)_global.findViewById(R.id.factures_details);
		
		// The adapter captures _position here, so it must already be read from the arguments.
		adapter = new Adapter(_position);
		listView.setAdapter(adapter);
		
		listView.setOnItemLongClickListener(this);
		
		_global.findViewById(R.id.factures_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFragment addFragment = new FragmentFacturesAdd();
				Bundle data = new Bundle();
				data.putInt("position", _position);
				addFragment.setArguments(data );
				// Request code 23 is the one onActivityResult checks before refreshing.
				addFragment.setTargetFragment(FragmentFactures.this, 23);
				addFragment.show(getFragmentManager(), "factures_add");
			}
		});
		
		return _global;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 23 triggers a refresh; other codes go to the superclass only.
		switch(requestCode){
		case 23:
			if(adapter != null)
				adapter.notifyDataSetChanged();
			updateDetails();
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(adapter != null)
			adapter.notifyDataSetChanged();
		// Refreshing here too keeps the list and totals current whenever the fragment comes back
		// into view.
		updateDetails();
	}
	
	/**
	 * Sums price and refund over the animal's invoices. With prices totalling 80 and refunds 30,
	 * it shows the Total label with the net 50 and a Details line "80 - 30". With no refunds only
	 * the net total appears, and with both sums at zero the view is hidden.
	 */
	private void updateDetails(){
		float facts = 0;
		float remb = 0;
		// A missing animal or a null invoice list leaves both sums at zero, which hides the
		// summary.
		Animal animal = Animals.getInstance(getActivity()).getItem(_position);
		if(animal != null && animal.factures != null){
			for (Facture facture : animal.factures) {
				facts += facture.prix;
				remb += facture.remboursement;
			}
		}
		if(facts > 0 || remb > 0){
			details.setVisibility(View.VISIBLE);
			if(remb > 0)
				details.setText(getString(R.string.Total)+getString(R.string.CVdeuxpoints)+format(facts - remb)+"\n"+getString(R.string.Details)+getString(R.string.CVdeuxpoints)+format(facts)+" - "+format(remb));
			else
				details.setText(getString(R.string.Total)+getString(R.string.CVdeuxpoints)+format(facts - remb));
		}else
			details.setVisibility(View.GONE);
	}
	
	/**
	 * Uses the default locale's currency format, fetched anew on each call.
	 */
	private String format(float value) {
		NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
		return currencyFormat.format(value);
	}
	
	/**
	 * Keeps the animal index rather than the list, so getItem and getCount always see the store's
	 * current invoice list.
	 */
	private class Adapter extends BaseAdapter{
		private final Animal animal;
		private int iAnimal;
		
		public Adapter(int position) {
			iAnimal = position;
			animal = Animals.getInstance(getActivity()).getItem(iAnimal);
			// Sorts in place by Facture's natural order; row positions are indices into this
			// sorted list, and delete and edit rely on that.
			Collections.sort(animal.factures);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Facture f = (Facture) getItem(position);
			// A null entry in the list leaves the recycled view as it was.
			if(f == null)
				return convertView;
			// Child views are looked up once per inflated row; recycled rows reuse the holder
			// stored in the tag.
			if(convertView == null){
				convertView = getLayoutInflater(getArguments()).inflate(R.layout.factures_line, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.commentaire = (TextView)convertView.findViewById(R.id.factures_line_commentaires);
				holder.date = (TextView)convertView.findViewById(R.id.factures_line_date);
				holder.prix = (TextView)convertView.findViewById(R.id.factures_line_prix);
				holder.delete = convertView.findViewById(R.id.factures_line_delete);
				holder.options = convertView.findViewById(R.id.factures_line_options);
				holder.edit = convertView.findViewById(R.id.factures_line_edit);
				
				convertView.setTag(holder);
			}
			final ViewHolder holder = (ViewHolder)convertView.getTag();
			
			String comm = "";
			// With a refund, the user's comment is preceded by the gross price and refund, e.g.
			// "80 - 30 ".
			if(f.remboursement > 0)
				comm += getString(R.string.Details)+getString(R.string.CVdeuxpoints)+format(f.prix)+" - "+format(f.remboursement)+" ";
			if(f.commentaires != null)
				comm += f.commentaires;
			holder.commentaire.setText(comm);
			
			// The amount shown is net of the refund, e.g. 80 - 30 shows 50.
			String price = format(f.prix - f.remboursement);
			holder.prix.setText(price);
			
			String date = dfLong.format(new Date(f.date));
			// A birthday of 0 is treated as unknown, so no age is added.
			if(animal.birthday != 0)
				date += " ("+Utils.formatAge(animal.birthday, f.date, getActivity())+")";
			holder.date.setText(date);
			
			// Options are always made visible here, so the long click only repeats this.
			holder.options.setVisibility(View.VISIBLE);
			
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{
								// Removes by the row's index in the sorted list; any exception
								// from the removal or the save is reported with a toast.
								Animals.getInstance(getActivity()).getItem(_position).factures.remove(position);
								Animals.getInstance(getActivity()).save(getActivity());
								adapter.notifyDataSetChanged();
								updateDetails();
							}catch(Exception e){
								toast(getString(R.string.Anerroroccured));
							}
						}
					});
					alert.setNegativeButton(getString(R.string.Cancel), null);
					alert.setMessage(getString(R.string.Deletefactureconfirmation));
					alert.setCancelable(true);
					final AlertDialog alertDialog = alert.create();
					alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					alertDialog.setCancelable(true);
					alertDialog.setCanceledOnTouchOutside(true);
					// Showing is posted to the UI thread through the activity.
					getActivity().runOnUiThread( new Runnable() {
						@Override
						public void run() {
							alertDialog.show();
						}
					});
				}
			});
			
			holder.edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogFragment addFragment = new FragmentFacturesAdd();
					Bundle data = new Bundle();
					data.putInt("position", _position);
					// "list_position" makes the dialog replace this invoice instead of appending a
					// new one.
					data.putInt("list_position", position);
					addFragment.setArguments(data );
					addFragment.setTargetFragment(FragmentFactures.this, 23);
					addFragment.show(getFragmentManager(), "factures_add");
				}
			});
			
			return convertView;
		}

		@Override
		public Object getItem(int position) {
			return Animals.getInstance(getActivity()).getItem(iAnimal).factures.get(position);
		}

		@Override
		public int getCount() {
			// Each count query also hides the list when it is empty.
			int size = Animals.getInstance(getActivity()).getItem(iAnimal).factures.size();
			if(size > 0)
        		listView.setVisibility(View.VISIBLE);
        	else
        		listView.setVisibility(View.GONE);
			return size;
		}
	}
	
	private static class ViewHolder{
		public TextView commentaire;
		public TextView date;
		public TextView prix;
		public View delete;
		public View options;
		public View edit;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Rebinds the pressed row through the adapter and shows its options; returning true marks
		// the long click as handled.
		View v = adapter.getView(position, view, parent);
		if(v != null && v.findViewById(R.id.factures_line_delete) != null)
			v.findViewById(R.id.factures_line_options).setVisibility(View.VISIBLE);
		return true;
	}

}
