/*
 * Shows the about layout and fills its version field with the installed package's version name,
 * read from the package manager.
 */
package com.selranor.carnetveto;

import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.widget.TextView;

/**
 * About screen: the app's name and its version.
 */
public class About extends CarnetVetoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		try {
			// Flags 0 asks for no extra package details, since only versionName is read.
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.about_version)).setText(getString(R.string.Version, versionName));
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
