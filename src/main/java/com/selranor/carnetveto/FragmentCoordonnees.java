/*
 * Edits four pairs of address and phone fields for the animal at the index given in the "position"
 * argument (0 when absent). Fields are filled from animal.coordonnees where a value is non-null.
 * Each address button opens a maps app and each phone button opens the dialer. A French-only block
 * adds one more dial button when the default locale's country is FR. When the fragment stops,
 * every field is written back into the same in-memory Animal object, provided that the animal and
 * its coordonnees exist.
 */
package com.selranor.carnetveto;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Locale;

public class FragmentCoordonnees extends CarnetVetoFragment
{
	private EditText eleveurAddress;
	private EditText eleveurPhone;
	
	private EditText vetoAddress;
	private EditText vetoPhone;
	
	private EditText urgenceAddress;
	private EditText urgencePhone;
	
	private EditText pensionAddress;
	private EditText pensionPhone;
	
	private int _position;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		_global = inflater.inflate(R.layout.coordonnees, container, false);
		
		// Without arguments, _position stays 0, so the first animal is shown.
		if (getArguments() != null && getArguments().containsKey("position"))
		{
			_position = getArguments().getInt("position");
		}
		
		eleveurAddress = (EditText)_global.findViewById(R.id.coordonnees_eleveur_address);
		eleveurPhone = (EditText)_global.findViewById(R.id.coordonnees_eleveur_phone);
		
		vetoAddress = (EditText)_global.findViewById(R.id.coordonnees_veto_address);
		vetoPhone = (EditText)_global.findViewById(R.id.coordonnees_veto_phone);

		urgenceAddress = (EditText)_global.findViewById(R.id.coordonnees_urgence_address);
		urgencePhone = (EditText)_global.findViewById(R.id.coordonnees_urgence_phone);

		pensionAddress = (EditText)_global.findViewById(R.id.coordonnees_pension_address);
		pensionPhone = (EditText)_global.findViewById(R.id.coordonnees_pension_phone);
		
		Animal animal = Animals.getInstance(getActivity()).getItem(_position);
		if (animal != null)
		{
			// Fields whose stored value is null keep the layout's default text.
			if (animal.coordonnees != null)
			{
				if (animal.coordonnees.eleveurAddress != null)
					eleveurAddress.setText(animal.coordonnees.eleveurAddress);
				if (animal.coordonnees.eleveurPhone != null)
					eleveurPhone.setText(animal.coordonnees.eleveurPhone);
				if (animal.coordonnees.vetoAddress != null)
					vetoAddress.setText(animal.coordonnees.vetoAddress);
				if (animal.coordonnees.vetoPhone != null)
					vetoPhone.setText(animal.coordonnees.vetoPhone);
				if (animal.coordonnees.urgenceAddress != null)
					urgenceAddress.setText(animal.coordonnees.urgenceAddress);
				if (animal.coordonnees.urgencePhone != null)
					urgencePhone.setText(animal.coordonnees.urgencePhone);
				if (animal.coordonnees.pensionAddress != null)
					pensionAddress.setText(animal.coordonnees.pensionAddress);
				if (animal.coordonnees.pensionPhone != null)
					pensionPhone.setText(animal.coordonnees.pensionPhone);
			}
		}
		
		// Each button reads its field when clicked, so unsaved edits are used.
		_global.findViewById(R.id.coordonnees_eleveur_goto).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gotoMaps(eleveurAddress.getText().toString());
			}
		});
		_global.findViewById(R.id.coordonnees_eleveur_call).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gotoCall(eleveurPhone.getText().toString());
			}
		});
		_global.findViewById(R.id.coordonnees_veto_goto).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gotoMaps(vetoAddress.getText().toString());
			}
		});
		_global.findViewById(R.id.coordonnees_veto_call).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gotoCall(vetoPhone.getText().toString());
			}
		});
		_global.findViewById(R.id.coordonnees_urgence_goto).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gotoMaps(urgenceAddress.getText().toString());
			}
		});
		_global.findViewById(R.id.coordonnees_urgence_call).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gotoCall(urgencePhone.getText().toString());
			}
		});
		_global.findViewById(R.id.coordonnees_pension_goto).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gotoMaps(pensionAddress.getText().toString());
			}
		});
		_global.findViewById(R.id.coordonnees_pension_call).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gotoCall(pensionPhone.getText().toString());
			}
		});

		// the ICAD section is only shown for France
		if (Locale.getDefault().getCountry().equalsIgnoreCase("fr"))
		{
			_global.findViewById(R.id.coordonnees_frenchzone).setVisibility(View.VISIBLE);

			_global.findViewById(R.id.coordonnees_icad_call).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					EditText icad = (EditText) _global.findViewById(R.id.coordonnees_icad_phone);
					gotoCall(icad.getText().toString());
				}
			});
		} else {
			_global.findViewById(R.id.coordonnees_frenchzone).setVisibility(View.GONE);
		}


		return _global;
	}

	private void gotoMaps(String address)
	{
		// Blank input does nothing. The address is percent-encoded into a geo query: "1 rue X"
		// becomes "geo:0,0?q=1%20rue%20X".
		if (address != null && !address.trim().isEmpty()) {
			Intent i = new Intent(android.content.Intent.ACTION_VIEW);
			i.setData(Uri.parse("geo:0,0?q=" + Uri.encode(address)));
			// The intent starts only if some app can handle it, so devices without a maps app
			// ignore the tap instead of throwing.
			if (i.resolveActivity(getActivity().getPackageManager()) != null)
				startActivity(i);
		}
	}
	private void gotoCall(String phone)
	{
		if (phone != null && !phone.trim().isEmpty()) {
			// ACTION_DIAL only fills in the dialer and places no call. The number goes into the
			// "tel:" URI as typed, without encoding.
			Intent i = new Intent(Intent.ACTION_DIAL);
			i.setData(Uri.parse("tel:" + phone));

			if (i.resolveActivity(getActivity().getPackageManager()) != null)
				startActivity(i);
		}
	}

	@Override
	public void onStop()
	{
		// Saving before super.onStop() runs whenever the fragment is replaced by another section
		// or the screen goes to the background.
		saveAll();
		super.onStop();
	}
	
	private void saveAll()
	{
		Animal animal = Animals.getInstance(getActivity()).getItem(_position);
		if (animal != null)
		{
			// If coordonnees is null, nothing is saved. Otherwise all eight fields are
			// overwritten, blank ones included, as empty strings.
			if (animal.coordonnees != null)
			{
				animal.coordonnees.eleveurAddress = eleveurAddress.getText().toString();
				animal.coordonnees.eleveurPhone = eleveurPhone.getText().toString();
				animal.coordonnees.vetoAddress = vetoAddress.getText().toString();
				animal.coordonnees.vetoPhone = vetoPhone.getText().toString();
				animal.coordonnees.urgenceAddress = urgenceAddress.getText().toString();
				animal.coordonnees.urgencePhone = urgencePhone.getText().toString();
				animal.coordonnees.pensionAddress = pensionAddress.getText().toString();
				animal.coordonnees.pensionPhone = pensionPhone.getText().toString();
			}
		}
	}

}
