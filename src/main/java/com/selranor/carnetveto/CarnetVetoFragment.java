/*
 * Base fragment that saves the shared animal store each time it stops, and gives subclasses toast
 * and parent helpers.
 */
package com.selranor.carnetveto;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

public class CarnetVetoFragment extends Fragment {
	protected View _global;
	
	protected void log(String s) {
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		Animals.getInstance(getActivity()).save(getActivity());
	}
	
	protected void toast(String s) {
		if(s == null)
			return;
		Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
	}
	
	protected CarnetVetoActivity getParent() {
		// Unchecked cast, so the host activity must be a CarnetVetoActivity.
		return getActivity() != null ? (CarnetVetoActivity) getActivity() : null;
	}
}
