/*
 * Lists the treatments (Traitement) of the animal at the "position" argument of the Animals
 * singleton, with add, edit and delete actions. The adapter reads the list from the singleton on
 * each call, so changes made elsewhere appear once notifyDataSetChanged runs. That refresh happens
 * in onResume and when a FragmentTraitementsAdd dialog, opened with request code 23, reports back
 * through onActivityResult. Delete asks for confirmation, removes the entry, saves the singleton
 * and refreshes; edit reopens the add dialog with the row index as "list_position".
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

public class FragmentTraitements extends CarnetVetoFragment
implements AdapterView.OnItemLongClickListener {

	/**
	 * One shared long-style formatter for the start and end dates on every row.
	 */
	private static final DateFormat dfLong =
				DateFormat.getDateInstance(DateFormat.LONG);

	private ListView listView;
	private BaseAdapter adapter;
	private int _position;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_global = inflater.inflate(R.layout.traitements, container,
				false);
		if (getArguments() != null && getArguments().containsKey("position"))
			_position = getArguments().getInt("position");

		listView =
				(ListView) _global.findViewById(R.id.traitements_listView1);
		adapter = new Adapter(_position);
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(this);

		_global.findViewById(R.id.traitements_add).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogFragment add = new FragmentTraitementsAdd();
						Bundle b = new Bundle();
						b.putInt("position", _position);
						add.setArguments(b);
						// Request code 23 links this dialog to the refresh branch of
						// onActivityResult.
						add.setTargetFragment(FragmentTraitements.this, 23);
						add.show(getFragmentManager(), "traitements_add");
					}
				});

		return _global;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only code 23 is handled; any other code falls through without a refresh.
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
	 * Rebinds the pressed row by passing it as convertView to getView, then shows its options area
	 * when the row has a delete button. Returning true consumes the long press.
	 */
	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		final View v = adapter.getView(position, view, parent);

		if (v != null && v.findViewById(R.id.traitements_line_delete) != null) {
			v.findViewById(R.id.traitements_line_options).setVisibility(View.VISIBLE);
		}

		return (true);
	}

	/**
	 * Row adapter over one animal's treatments, indexed by that animal's position in Animals.
	 */
	private class Adapter extends BaseAdapter {
		public Adapter(int iAnimal) {
			super();
			this.iAnimal = iAnimal;
			// The animal is looked up once here and used only for its birthday. Rows come from
			// getItem, which looks up the list again on each call.
			this.animal = Animals.getInstance(FragmentTraitements.this.getActivity()).getItem(iAnimal);
			// Sorting happens once, when the adapter is built; later additions are sorted by the
			// add dialog itself.
			Collections.sort(animal.traitements);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Traitement tCurrent = (Traitement) getItem(position);

			if (tCurrent == null) {
				return convertView;
			} else {
				ViewHolder holder;

				// A recycled row already carries its ViewHolder as tag, so the child views are
				// looked up only when a row is first inflated.
				if (convertView == null) {
					convertView = getLayoutInflater(getArguments()).inflate(
							R.layout.traitements_line, parent, false);

					holder = new ViewHolder();
					holder.commentaire =
							(TextView) convertView
									.findViewById(R.id.traitements_line_commentaires);
					holder.date = (TextView) convertView
							.findViewById(R.id.traitements_line_date);
					holder.periodicite =
							(TextView) convertView
									.findViewById(R.id.traitements_line_periodicite);
					holder.produitsinterneexterne =
							(TextView) convertView
									.findViewById(R.id.traitements_line_produitsinterneexterne);
					holder.delete = convertView.findViewById(R.id.traitements_line_delete);
					holder.options = convertView.findViewById(R.id.traitements_line_options);
					holder.edit = convertView.findViewById(R.id.traitements_line_edit);

					convertView.setTag(holder);
				}
				else {
					holder = (ViewHolder) convertView.getTag();
				}

				if (tCurrent.commentaire != null) {
					holder.commentaire.setText(tCurrent.commentaire);
				} else {
					holder.commentaire.setText("");
				}

				// Example: products "X", internal, weight 4.5 gives "X (" + the Interne label + ")
				// - 4.5" followed by the kg label. A weight of 0 omits the weight part.
				String lineProduitsInternePoids = tCurrent.produits + " (" +
						(tCurrent.interne ? getString(R.string.Interne) : getString(
								R.string.Externe)) + ")";
				if (tCurrent.poids > 0) {
					lineProduitsInternePoids += " - " + tCurrent.poids + getString(R.string.kg);
				}

				holder.produitsinterneexterne.setText(lineProduitsInternePoids);

				if (tCurrent.periodicite != null) {
					holder.periodicite.setText(tCurrent.periodicite);
				} else {
					holder.periodicite.setText("");
				}

				String sDate;

				// An endDate of 0 means no end, so only the start date is shown; otherwise the row
				// reads "from <start> to <end>" with localized words.
				if (tCurrent.endDate != 0) {
					sDate = getString(R.string.from)+" "+dfLong.format(new Date(tCurrent.date))+" "+
					getString(R.string.to)+" "+dfLong.format(new Date(tCurrent.endDate));
				}
				else {
					sDate = dfLong.format(new Date(tCurrent.date));
				}

				// The age is added only when a birthday is known, and is computed at the start
				// date of the treatment.
				if (animal.birthday != 0) {
					sDate += " ("+ Utils.formatAge(animal.birthday, tCurrent.date, getActivity())+")";
				}

				holder.date.setText(sDate);

				holder.options.setVisibility(View.VISIBLE);

				// Listeners are set again on each bind, so a recycled row always acts on the index
				// it currently shows. The removal uses that captured index when OK is pressed.
				holder.delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder adb =
								new AlertDialog.Builder(getActivity());
						adb.setPositiveButton(getString(android.R.string.ok),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Any failure while removing or saving, such as an index
										// no longer in range, is shown as a toast instead of
										// propagating.
										try {
											Animals.getInstance(getActivity())
													.getItem(_position).traitements.remove(position);
											Animals.getInstance(getActivity()).save(getActivity());
											adapter.notifyDataSetChanged();
										} catch (Exception e) {
											toast(getString(R.string.Anerroroccured));
										}
									}
								});
						adb.setNegativeButton(getString(R.string.Cancel), null);
						adb.setMessage(getString(R.string.Deletetraitementconfirmation));
						adb.setCancelable(true);

						final AlertDialog alertDialog = adb.create();
						alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						alertDialog.setCancelable(true);
						alertDialog.setCanceledOnTouchOutside(true);

						getActivity().runOnUiThread(new Runnable() {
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
						DialogFragment add = new FragmentTraitementsAdd();
						Bundle b = new Bundle();
						b.putInt("position", _position);
						// list_position tells the add dialog to prefill from this entry and to
						// replace it on save.
						b.putInt("list_position", position);
						add.setArguments(b);
						add.setTargetFragment(FragmentTraitements.this, 23);
						add.show(getFragmentManager(), "traitements_add");
					}
				});
			}

			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return Animals.getInstance(getActivity()).getItem(iAnimal)
					.traitements.get(position);
		}

		@Override
		public int getCount() {
			int l = Animals.getInstance(getActivity()).getItem(iAnimal)
					.traitements.size();
			// getCount also hides the ListView when the animal has no treatments and shows it
			// otherwise, so visibility follows each refresh.
			if (l > 0) {
				listView.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.GONE);
			}
			return l;
		}

		private int iAnimal;
		private final Animal animal;
	}

	/**
	 * Holds a row's child views, stored as the row's tag, so getView avoids repeated findViewById
	 * calls.
	 */
	private static class ViewHolder {
		public TextView commentaire, date, periodicite, produitsinterneexterne;
		public View delete, options, edit;
	}
}
