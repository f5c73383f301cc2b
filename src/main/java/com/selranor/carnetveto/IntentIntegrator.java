package com.selranor.carnetveto;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.Toast;

/**
 * Asks a barcode scanner app (ZXing's scan intent) for a scan on behalf of a fragment, and reads
 * its answer back in the fragment's onActivityResult.
 */
public class IntentIntegrator {
	/**
	 * Fits in 16 bits, as the support library requires for a fragment's request code.
	 */
	public static final int REQUEST_CODE = 0x0000c0de;

	private final Fragment fragment;

	public IntentIntegrator(Fragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Tells the user when no scanner app is installed.
	 */
	public void initiateScan() {
		Intent intentScan = new Intent("com.google.zxing.client.android.SCAN");
		if (intentScan.resolveActivity(fragment.getActivity().getPackageManager()) == null) {
			Toast.makeText(fragment.getActivity(), fragment.getString(R.string.Noscanner), Toast.LENGTH_LONG).show();
			return;
		}
		fragment.startActivityForResult(intentScan, REQUEST_CODE);
	}

	/**
	 * Null for another request code; contents null when the scan was cancelled.
	 */
	public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK && intent != null) {
				return new IntentResult(intent.getStringExtra("SCAN_RESULT"));
			}
			return new IntentResult(null);
		}
		return null;
	}
}
