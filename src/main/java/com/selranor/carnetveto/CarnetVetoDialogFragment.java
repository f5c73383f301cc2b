/*
 * Base dialog fragment that reports back to its target fragment when dismissed and forwards events
 * to a hosting CarnetVetoActivity.
 */
package com.selranor.carnetveto;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Toast;

public class CarnetVetoDialogFragment extends DialogFragment {
	protected View _global;
	
	protected void toast(String s) {
		if(getActivity() == null || s == null)
			return;
		
		Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void dismiss() {
	    // Sends RESULT_OK with the activity's own intent as data. This is skipped when there is no
	    // target, activity or intent.
	    if(getTargetFragment() != null && getActivity() != null && getActivity().getIntent() != null) {
		    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
	    }
		super.dismiss();
	}
	
	protected void addEventToRemember(int type_server, String name, long date) {
		if(getParent() != null)
			getParent().addEventToRemember(type_server, name, date);
	}
	
	protected CarnetVetoActivity getParent() {
		// Null when hosted by any other activity, which makes addEventToRemember do nothing.
		return getActivity() instanceof CarnetVetoActivity ? (CarnetVetoActivity) getActivity() : null;
	}
}
