/*
 * Robolectric tests for the weight curve, the contacts section and the rules behind them, all
 * working on one animal, Rex. setUp resets shared state, adds Rex at index 0 and marks the edit
 * tutorial as shown. The helpers open EditActivity on Rex, switch drawer sections, press buttons,
 * fill the weight dialog, and read the curve's drawn points by reflection. The last test checks
 * getLastPoids and Utils' age strings directly, with Joda's clock frozen.
 */
package com.selranor.carnetveto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.selranor.carnetveto.CourbePoidsView.CourbePoidsViewItem;

import java.io.File;
import java.time.Duration;
import java.util.Locale;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Weight curve, contacts, and the rules under them: getLastPoids, Utils' ages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CourbePoidsTest {
	/**
	 * Every test and the activity go through Animals.getInstance on this context, which is why
	 * later assertions on rex see changes made through the UI.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	private Animal rex;

	@Before
	public void setUp() throws Exception {
		// Rex must end up at index 0, because open() always passes position 0 to EditActivity.
		TestSupport.reset();
		Animals.getInstance(ctx).add("Rex");
		rex = Animals.getInstance(ctx).getItem(0);
		// no first-time drawer hint over the pictures
		ctx.getSharedPreferences("prefs", 0).edit().putBoolean("hasShownTutoEdit", true).commit();
	}

	private static long day(int y, int m, int d) {
		// Local midnight of the given day in Joda's default zone. Months run 1 to 12 here, unlike
		// DatePicker.updateDate, where 2 means March.
		return new DateTime(y, m, d, 0, 0).getMillis();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets frames run, then saves a picture of the screen. */
	private static void look(Activity a, String name) throws Exception {
		// One second of looper time lets posted frames run before the picture is drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AppLauncher.save(a, new File("/tmp/" + name + ".png"));
	}

	/** Opens the record, then the drawer row at list position pos (the header is row 0). */
	private Activity open(int pos) {
		Activity a = Robolectric.buildActivity(EditActivity.class,
				new Intent(ctx, EditActivity.class).putExtra("position", 0)).setup().get();
		section(a, pos);
		return a;
	}

	private static void section(Activity a, int pos) {
		((ListView) a.findViewById(R.id.left_drawer)).performItemClick(null, pos, 0);
		idle();
	}

	private static Dialog click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
		// The latest dialog is the one this click opened, when the click opens one.
		return ShadowDialog.getLatestDialog();
	}

	/** Fills the add dialog and presses ok; returns the latest toast. */
	private static String ok(Dialog d, String years, String months, String poids) {
		// Reset first, so a null return means no toast was shown and the point was accepted.
		ShadowToast.reset();
		((EditText) d.findViewById(R.id.courbepoids_add_year)).setText(years);
		((EditText) d.findViewById(R.id.courbepoids_add_month)).setText(months);
		((EditText) d.findViewById(R.id.courbepoids_add_poids)).setText(poids);
		d.findViewById(R.id.courbepoids_add_ok).performClick();
		idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/** The drawn set, as "months:kg" with m for a manual point, r for a record's. */
	private static String drawn(Activity a) {
		View v = ((ViewGroup) a.findViewById(R.id.courbepoids_container)).getChildAt(0);
		// Reads the view's private TreeSet; its age order makes the string ascend by months.
		TreeSet<CourbePoidsViewItem> items = ReflectionHelpers.getField(v, "items");
		StringBuilder b = new StringBuilder();
		for (CourbePoidsViewItem i : items)
			b.append(i.mois).append(':').append(i.poids).append(i.fixe ? "m " : "r ");
		return b.toString().trim();
	}

	@Test
	public void weightCurve() throws Exception {
		// The vaccine carries a weight of 8 but has no age until Rex has a birthday.
		Vaccin v = new Vaccin();
		v.date = day(2021, 6, 10);
		v.poids = 8f;
		rex.vaccins.add(v);
		Activity a = open(7);
		assertEquals("Rex", ((android.widget.TextView) a.findViewById(R.id.courbepoids_title)).getText().toString());
		assertEquals("no birthday: the record cannot be placed", "", drawn(a));

		Dialog d = click(a, R.id.courbepoids_add);
		assertEquals(View.GONE, d.findViewById(R.id.courbepoids_add_birthdayzone).getVisibility());
		// Rejected inputs are negative years, months outside 0 to 11, and a weight of 0 or empty;
		// 0 years 6 months at 4.5 is accepted.
		assertEquals(ctx.getString(R.string.Yearnotvalid), ok(d, "-1", "0", "4"));
		assertEquals(ctx.getString(R.string.Monthnotvalid), ok(d, "0", "12", "4"));
		assertEquals(ctx.getString(R.string.Monthnotvalid), ok(d, "0", "-1", "4"));
		assertEquals(ctx.getString(R.string.Poidsnotvalid), ok(d, "0", "6", "0"));
		assertEquals(ctx.getString(R.string.Poidsnotvalid), ok(d, "0", "6", ""));
		assertNull(ok(d, "0", "6", "4.5"));
		assertEquals("6:4.5m", drawn(a));
		// The accepted point is already persisted in the dataModel JSON as mois 6.
		assertTrue(ctx.getSharedPreferences("prefs", 0).getString("dataModel", "").contains("\"mois\":6"));

		// With a birthday the dialog shows the date zone, and the vaccine of 10 Jun 2021 gets an
		// age: 12 months to Jan 2021 plus 5 gives 17.
		rex.birthday = day(2020, 1, 10);
		d = click(a, R.id.courbepoids_add);
		assertEquals(View.VISIBLE, d.findViewById(R.id.courbepoids_add_birthdayzone).getVisibility());
		((DatePicker) d.findViewById(R.id.courbepoids_add_datePicker)).updateDate(2021, 2, 25);
		// by date: 10 Jan 2020 -> 25 Mar 2021 is 1 year 2 months; the typed fields are ignored
		assertNull(ok(d, "5", "5", "7"));
		// same total months as the date's point
		assertEquals(ctx.getString(R.string.Pointalreadyexist), ok(d, "1", "2", "9"));
		// 14 is 1 year times 12 plus 2 months; the second attempt at 14 was refused, so only the
		// 7.0 point exists.
		assertEquals("6:4.5m 14:7.0m 17:8.0r", drawn(a));
		d.dismiss();
		look(a, "courbepoids");

		// Removing row 0 of the manage list, the 6-month point, and confirming leaves the 14-month
		// manual point and the vaccine's point.
		d = click(a, R.id.courbepoids_manage);
		ListView list = (ListView) d.findViewById(R.id.courbepoids_manage_listView);
		list.getAdapter().getView(0, null, list).findViewById(R.id.courbepoids_manage_line_remove).performClick();
		d.findViewById(R.id.courbepoids_manage_ok).performClick();
		idle();
		assertEquals("14:7.0m 17:8.0r", drawn(a));
		assertEquals(1, rex.poidsPoints.size());
		assertEquals(14, rex.poidsPoints.get(0).mois);
	}

	@Test
	public void contacts() throws Exception {
		// The default locale is put back in finally, so later tests don't run under France.
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(Locale.US);
			Activity a = open(9);
			// The French-only zone follows the default locale when the section is built, so
			// re-entering the section under France shows it.
			assertEquals(View.GONE, a.findViewById(R.id.coordonnees_frenchzone).getVisibility());
			Locale.setDefault(Locale.FRANCE);
			section(a, 9);
			assertEquals(View.VISIBLE, a.findViewById(R.id.coordonnees_frenchzone).getVisibility());

			((EditText) a.findViewById(R.id.coordonnees_eleveur_address)).setText("1 rue des Lilas");
			((EditText) a.findViewById(R.id.coordonnees_eleveur_phone)).setText("0102030405");
			((EditText) a.findViewById(R.id.coordonnees_veto_phone)).setText("0607080910");
			((EditText) a.findViewById(R.id.coordonnees_urgence_phone)).setText(" ");
			((EditText) a.findViewById(R.id.coordonnees_pension_address)).setText("Pension du Parc");
			look(a, "coordonnees");
			a.findViewById(R.id.coordonnees_veto_call).performClick();
			assertNull("no dialer app", shadowOf(a).getNextStartedActivity());

			ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
			String[][] apps = {{Intent.ACTION_DIAL, "tel"}, {Intent.ACTION_VIEW, "geo"}};
			for (String[] app : apps) {
				ComponentName cn = new ComponentName("other.app", app[1]);
				pm.addActivityIfNotPresent(cn);
				IntentFilter f = new IntentFilter(app[0]);
				f.addCategory(Intent.CATEGORY_DEFAULT);
				f.addDataScheme(app[1]);
				pm.addIntentFilterForActivity(cn, f);
			}
			// The urgence phone is a single space and the vet address was never filled, so neither
			// button starts anything.
			a.findViewById(R.id.coordonnees_urgence_call).performClick();
			a.findViewById(R.id.coordonnees_veto_goto).performClick();
			assertNull("blank text", shadowOf(a).getNextStartedActivity());
			a.findViewById(R.id.coordonnees_veto_call).performClick();
			Intent i = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_DIAL, i.getAction());
			assertEquals("tel:0607080910", i.getDataString());
			a.findViewById(R.id.coordonnees_pension_goto).performClick();
			i = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			// The address becomes the geo query, with its spaces encoded as %20.
			assertEquals("geo:0,0?q=Pension%20du%20Parc", i.getDataString());

			section(a, 1); // leaving the section saves
			assertEquals("0102030405", rex.coordonnees.eleveurPhone);
			assertEquals("1 rue des Lilas", rex.coordonnees.eleveurAddress);
			assertTrue(ctx.getSharedPreferences("prefs", 0).getString("dataModel", "").contains("Pension du Parc"));
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void lastWeightAndAges() {
		rex.birthday = day(2020, 1, 10);
		// No records or manual points yet, so the last weight is 0.
		assertEquals(0f, rex.getLastPoids(), 0);
		Traitement t = new Traitement();
		t.date = day(2021, 3, 1);
		t.poids = 5;
		Vaccin v = new Vaccin();
		v.date = day(2021, 3, 25);
		v.poids = 6;
		Vermifuge w = new Vermifuge();
		w.date = v.date; // same date, scanned after vaccines: not strictly later
		w.poids = 9;
		rex.vermifuges.add(w);
		rex.vaccins.add(v);
		rex.traitements.add(t);
		CourbePoidsPoint p = new CourbePoidsPoint();
		p.mois = 13; // about 10 Feb 2021
		p.poids = 7;
		rex.poidsPoints.add(p);
		// The 25 Mar vaccine weight 6 is the latest: the 1 Mar treatment and the 13-month manual
		// point (about 10 Feb) are earlier, and the vermifuge ties on date.
		assertEquals(6f, rex.getLastPoids(), 0);
		p.mois = 15; // about 10 Apr 2021
		// At 15 months the manual point falls after 25 Mar, so its 7 becomes the last weight.
		assertEquals(7f, rex.getLastPoids(), 0);

		// 10 Jan 2020 to 25 Mar 2021 is 14 whole months; the extra 15 days are dropped.
		assertEquals(14, Utils.getYMfromBirthday(rex.birthday, v.date));
		assertEquals("1 years 2 months", Utils.formatAge(rex.birthday, v.date, ctx));
		assertEquals("2 years", Utils.formatAge(rex.birthday, day(2022, 1, 10), ctx));
		// 9 Feb is a day short of one month, so both parts are zero and the result falls back to
		// "0 months".
		assertEquals("0 months", Utils.formatAge(rex.birthday, day(2020, 2, 9), ctx));
		// Freezing Joda's clock at 25 Mar 2021 fixes the "now" that formatYMJ uses; finally
		// restores the system clock.
		DateTimeUtils.setCurrentMillisFixed(v.date);
		try {
			assertEquals("1 years 2 months 15 days", Utils.formatYMJ(rex.birthday, ctx));
			// 20 Mar 2020 to 25 Mar 2021 is 1 year, 0 months and 5 days, so the zero months part
			// is left out.
			assertEquals("1 years 5 days", Utils.formatYMJ(day(2020, 3, 20), ctx));
			assertEquals("0 days", Utils.formatYMJ(v.date, ctx));
		} finally {
			DateTimeUtils.setCurrentMillisSystem();
		}
	}
}
