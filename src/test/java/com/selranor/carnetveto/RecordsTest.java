/*
 * Drives EditActivity for one animal, Rex, born 15 January 2020, through its record sections:
 * treatments, interventions, vaccines, appointments, dewormers and invoices. Each test opens a
 * section from the drawer, fills the add dialog found by its fragment tag, and confirms it. It
 * then checks the stored records, the list rows, the calendar intents and the alarms. The helpers
 * share an order: add opens a dialog and remembers it in shown, ok confirms it and checks that it
 * closed, and delete confirms the alert. Only records dated in the future start a calendar insert
 * and schedule an alarm.
 */
package com.selranor.carnetveto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The records of EditActivity, their add dialogs, invoices and reminders. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
	private Context ctx;
	private EditActivity act;
	/**
	 * The store's own object, so tests read its lists directly after each dialog.
	 */
	private Animal rex;
	/**
	 * Set by dialog and read by ok, which asserts that this same dialog is no longer showing.
	 */
	private Dialog shown;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		ctx = RuntimeEnvironment.getApplication();
		Animals.getInstance(ctx).add("Rex");
		rex = Animals.getInstance(ctx).getItem(0);
		// Month 0 is January; row ages and the birthday check count from this date.
		rex.birthday = new GregorianCalendar(2020, 0, 15).getTimeInMillis();
		// Species 1 makes the vaccine dialog show vaccins_add_zonechien and hide
		// vaccins_add_zonechat.
		rex.espece = 1;
		// Position 0 selects Rex; setup() runs the activity through resume, so the drawer and
		// fragments exist.
		act = Robolectric.buildActivity(EditActivity.class, new Intent(ctx, EditActivity.class).putExtra("position", 0)).setup().get();
	}

	@Test
	public void treatmentsListAddEditDelete() throws Exception {
		Fragment f = open(1);
		View d = add(f, R.id.traitements_add, "traitements_add");
		put(d, R.id.traitements_add_produits, "Amoxi");
		put(d, R.id.traitements_add_poids, "12.5");
		((RadioGroup) d.findViewById(R.id.traitements_add_interneorexterne)).check(R.id.traitements_add_interne);
		date(d, R.id.traitements_add_datePickerStart, new GregorianCalendar(2021, 2, 20));
		ok(d, R.id.traitements_add_ok, "traitements_add");
		d = add(f, R.id.traitements_add, "traitements_add");
		put(d, R.id.traitements_add_produits, "Vermox");
		date(d, R.id.traitements_add_datePickerStart, new GregorianCalendar(2020, 5, 1));
		ok(d, R.id.traitements_add_ok, "traitements_add");
		// Both dates are in the past, so no calendar insert was started and no alarm was set.
		assertNull(shadowOf(act).getNextStartedActivity());
		assertTrue(shadowOf(am()).getScheduledAlarms().isEmpty());

		// sorted by date, the age at that date after it
		List<Traitement> t = rex.traitements;
		// Vermox has the earlier date, so it sorts first even though it was added second.
		assertEquals("Vermox", t.get(0).produits);
		// From 15 January to 1 June 2020 is 4 months and 17 days; only whole months are shown.
		assertEquals("June 1, 2020 (4 months)", text(row(f, R.id.traitements_listView1, 0), R.id.traitements_line_date));
		View r = row(f, R.id.traitements_listView1, 1);
		// 20 March 2021 is 14 whole months after the birthday, shown as 1 year and 2 months.
		assertEquals("March 20, 2021 (1 years 2 months)", text(r, R.id.traitements_line_date));
		assertEquals("Amoxi (Internal) - 12.5kg", text(r, R.id.traitements_line_produitsinterneexterne));

		r.findViewById(R.id.traitements_line_edit).performClick();
		// Edit reopens the same tagged dialog, filled in from the record.
		View d2 = dialog("traitements_add");
		assertEquals("12.5", get(d2, R.id.traitements_add_poids));
		put(d2, R.id.traitements_add_produits, "77");
		ok(d2, R.id.traitements_add_ok, "traitements_add");
		// The edit replaces the record in place: there are still two entries, and the untouched
		// weight and internal flag survive.
		assertEquals(2, t.size());
		assertEquals("77", t.get(1).produits);
		assertTrue(t.get(1).interne && t.get(1).poids == 12.5f);

		// Row 0 is Vermox, so the saved dataModel must then hold the edited product and no Vermox.
		delete(row(f, R.id.traitements_listView1, 0), R.id.traitements_line_delete);
		assertEquals(1, t.size());
		String saved = ctx.getSharedPreferences("prefs", 0).getString("dataModel", "");
		assertTrue(saved.contains("\"77\"") && !saved.contains("Vermox"));

		// a future treatment with an end: one calendar event for its end, one for its course
		d = add(f, R.id.traitements_add, "traitements_add");
		put(d, R.id.traitements_add_produits, "Cortisone");
		date(d, R.id.traitements_add_datePickerStart, future(5));
		((CheckBox) d.findViewById(R.id.traitements_add_hasEnd)).setChecked(true);
		date(d, R.id.traitements_add_datePickerEnd, future(9));
		ok(d, R.id.traitements_add_ok, "traitements_add");
		// One record remains after the delete, so the future Cortisone sorts to index 1. calendar
		// pops started intents in order: the start first, then the end.
		calendar("Medication : Cortisone", t.get(1).date);
		calendar("Medication (end) : Cortisone", t.get(1).endDate);
	}

	@Test
	public void interventionsAddEditDelete() {
		Fragment f = open(2);
		View d = add(f, R.id.interventions_add, "interventions_add");
		put(d, R.id.interventions_add_nature, "Castration");
		put(d, R.id.interventions_add_poids, "4.5");
		put(d, R.id.interventions_add_commentaires, "Fasting");
		date(d, R.id.interventions_add_datePicker1, future(3));
		ok(d, R.id.interventions_add_ok, "interventions_add");
		calendar("Intervention : Castration", rex.interventions.get(0).date);
		// The alarm text names the animal, while the calendar title names the intervention.
		assertEquals("Intervention : Rex", alarm(rex.interventions.get(0).date));
		View r = row(f, R.id.interventions_listView1, 0);
		assertEquals("Castration - 4.5kg", text(r, R.id.interventions_line_nature));
		// A record with no comment, as a server line may give, in a reused row shows none.
		rex.interventions.add(new Intervention());
		ListView lv = f.getView().findViewById(R.id.interventions_listView1);
		// Row 0's view still shows the Fasting comment and is handed back as convertView; binding
		// the blank record must overwrite that text with an empty one.
		assertEquals("", text(lv.getAdapter().getView(1, row(f, R.id.interventions_listView1, 0), lv), R.id.interventions_line_commentaires));
		// Removing the blank record leaves a single entry, as edit and deleted expect.
		rex.interventions.remove(1);
		// The weight field shows 4.5 and is set to 77; the nature stays as it was.
		edit(r, R.id.interventions_line_edit, "interventions_add", R.id.interventions_add_poids, "4.5", R.id.interventions_add_ok, rex.interventions);
		assertEquals("Castration", rex.interventions.get(0).nature);
		deleted(f, R.id.interventions_listView1, R.id.interventions_line_delete, rex.interventions);
	}

	@Test
	public void vaccinesAddEditDelete() {
		Fragment f = open(3);
		View d = add(f, R.id.vaccins_add, "vaccins_add");
		assertEquals(View.VISIBLE, d.findViewById(R.id.vaccins_add_zonechien).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.vaccins_add_zonechat).getVisibility());
		((CheckBox) d.findViewById(R.id.vaccins_add_carre)).setChecked(true);
		((EditText) ((ViewGroup) d.findViewById(R.id.vaccins_add_lines)).getChildAt(0)).setText(" Leish ");
		// addline appends a second text field to vaccins_add_lines.
		d.findViewById(R.id.vaccins_add_addline).performClick();
		((EditText) ((ViewGroup) d.findViewById(R.id.vaccins_add_lines)).getChildAt(1)).setText("Lyme");
		((RadioGroup) d.findViewById(R.id.vaccins_add_primorappel)).check(R.id.vaccins_add_rappel);
		date(d, R.id.vaccins_add_datePickerStart, future(3));
		ok(d, R.id.vaccins_add_ok, "vaccins_add");
		Vaccin v = rex.vaccins.get(0);
		assertEquals("[Leish, Lyme]", v.autres.toString());
		calendar("Vaccines Rex", v.date);
		assertEquals("Vaccines : Rex", alarm(v.date));
		View r = row(f, R.id.vaccins_listView1, 0);
		// The ticked vaccins_add_carre box shows as Distemper, followed by the typed vaccines.
		assertEquals("Distemper Leish Lyme", text(r, R.id.vaccins_line_nature));
		assertTrue(text(r, R.id.vaccins_line_date).endsWith("Booster"));
		// The comment field starts empty. After the edit, the ticked flag, the booster choice and
		// both typed vaccines must survive.
		edit(r, R.id.vaccins_line_edit, "vaccins_add", R.id.vaccins_add_commentaires, "", R.id.vaccins_add_ok, rex.vaccins);
		assertTrue(rex.vaccins.get(0).chienCarre && rex.vaccins.get(0).rappel);
		assertEquals("[Leish, Lyme]", rex.vaccins.get(0).autres.toString());
		deleted(f, R.id.vaccins_listView1, R.id.vaccins_line_delete, rex.vaccins);
	}

	@Test
	public void appointmentsAddEditDelete() {
		Fragment f = open(4);
		View d = add(f, R.id.rendez_vous_add, "rendez_vous_add");
		put(d, R.id.rendez_vous_add_titre, "Checkup");
		date(d, R.id.rendez_vous_add_datePicker1, future(3));
		ok(d, R.id.rendez_vous_add_ok, "rendez_vous_add");
		calendar("Appointments : Checkup", rex.rendezVous.get(0).date);
		assertEquals("Appointments : Rex", alarm(rex.rendezVous.get(0).date));
		View r = row(f, R.id.rendez_vous_listView1, 0);
		assertEquals("Checkup", text(r, R.id.rendez_vous_line_titre));
		edit(r, R.id.rendez_vous_line_edit, "rendez_vous_add", R.id.rendez_vous_add_titre, "Checkup", R.id.rendez_vous_add_ok, rex.rendezVous);
		// edit wrote 77 into the title field.
		assertEquals("77", rex.rendezVous.get(0).titre);
		deleted(f, R.id.rendez_vous_listView1, R.id.rendez_vous_line_delete, rex.rendezVous);
	}

	@Test
	public void dewormersAddEditDelete() {
		Fragment f = open(5);
		View d = add(f, R.id.vermifuge_add, "vermifuge_add");
		put(d, R.id.vermifuge_add_titre, "Milbemax");
		((RadioGroup) d.findViewById(R.id.vermifuge_add_comprimeliquide)).check(R.id.vermifuge_add_liquide);
		date(d, R.id.vermifuge_add_datePicker1, future(3));
		ok(d, R.id.vermifuge_add_ok, "vermifuge_add");
		calendar("Dewormers : Milbemax", rex.vermifuges.get(0).date);
		assertEquals("Dewormers : Rex", alarm(rex.vermifuges.get(0).date));
		View r = row(f, R.id.vermifuge_listView1, 0);
		// The liquid choice appears in brackets after the title.
		assertEquals("Milbemax (Liquid)", text(r, R.id.vermifuge_line_titre));
		edit(r, R.id.vermifuge_line_edit, "vermifuge_add", R.id.vermifuge_add_titre, "Milbemax", R.id.vermifuge_add_ok, rex.vermifuges);
		assertTrue(rex.vermifuges.get(0).liquide);
		deleted(f, R.id.vermifuge_listView1, R.id.vermifuge_line_delete, rex.vermifuges);
	}

	@Test
	public void addDialogsRefuseBadInput() {
		View d = add(open(1), R.id.traitements_add, "traitements_add");
		// Checks run in order: product, weight, birthday, then end date. Each refusal toasts the
		// first rule that fails while the dialog stays open.
		refused(d, R.id.traitements_add_ok, "Please enter the product");
		put(d, R.id.traitements_add_produits, "Amoxi");
		put(d, R.id.traitements_add_poids, "-1");
		refused(d, R.id.traitements_add_ok, "The weight is not valid");
		// An empty weight passes, so the next rule is reached.
		put(d, R.id.traitements_add_poids, "");
		// 1 December 2019 falls before the 15 January 2020 birthday.
		date(d, R.id.traitements_add_datePickerStart, new GregorianCalendar(2019, 11, 1));
		refused(d, R.id.traitements_add_ok, "The date cannot be before the birthday");
		date(d, R.id.traitements_add_datePickerStart, new GregorianCalendar(2021, 2, 20));
		((CheckBox) d.findViewById(R.id.traitements_add_hasEnd)).setChecked(true);
		date(d, R.id.traitements_add_datePickerEnd, new GregorianCalendar(2021, 2, 10));
		refused(d, R.id.traitements_add_ok, "The end date must be after the start date");
		// An end equal to the start is refused as well, so the end must be strictly later.
		date(d, R.id.traitements_add_datePickerEnd, new GregorianCalendar(2021, 2, 20));
		refused(d, R.id.traitements_add_ok, "The end date must be after the start date");

		refused(add(open(2), R.id.interventions_add, "interventions_add"), R.id.interventions_add_ok,
				"Please enter the nature of the intervention");
		refused(add(open(3), R.id.vaccins_add, "vaccins_add"), R.id.vaccins_add_ok, "Please tick or type at least one vaccine");
		refused(add(open(4), R.id.rendez_vous_add, "rendez_vous_add"), R.id.rendez_vous_add_ok, "Please enter a title");
		refused(add(open(5), R.id.vermifuge_add, "vermifuge_add"), R.id.vermifuge_add_ok, "Please enter a title");
		d = add(open(7), R.id.factures_add, "factures_add");
		put(d, R.id.factures_add_prix, "-5");
		refused(d, R.id.factures_add_ok, "The price is not valid");
		put(d, R.id.factures_add_prix, "5");
		put(d, R.id.factures_add_remboursement, "-1");
		refused(d, R.id.factures_add_ok, "The refund is not valid");
		// None of the refused dialogs stored anything.
		assertTrue(rex.traitements.isEmpty() && rex.interventions.isEmpty() && rex.vaccins.isEmpty()
				&& rex.rendezVous.isEmpty() && rex.vermifuges.isEmpty() && rex.factures.isEmpty());
	}

	@Test
	public void invoicesAddEditDelete() {
		Fragment f = open(7);
		View d = add(f, R.id.factures_add, "factures_add");
		put(d, R.id.factures_add_prix, "80");
		put(d, R.id.factures_add_remboursement, "20");
		put(d, R.id.factures_add_commentaires, "Shots");
		date(d, R.id.factures_add_datePicker1, new GregorianCalendar(2021, 2, 20));
		ok(d, R.id.factures_add_ok, "factures_add");
		View r = row(f, R.id.factures_listView1, 0);
		// The row amount is the price less the refund: 80 - 20 = 60.
		assertEquals(money(60), text(r, R.id.factures_line_prix));
		assertEquals("Details : " + money(80) + " - " + money(20) + " Shots", text(r, R.id.factures_line_commentaires));
		assertEquals("March 20, 2021 (1 years 2 months)", text(r, R.id.factures_line_date));
		// The price field shows the stored float as 80.0 and becomes 77, while the refund and
		// comment stay.
		edit(r, R.id.factures_line_edit, "factures_add", R.id.factures_add_prix, "80.0", R.id.factures_add_ok, rex.factures);
		assertEquals(20f, rex.factures.get(0).remboursement, 0);
		assertEquals("Shots", rex.factures.get(0).commentaires);
		deleted(f, R.id.factures_listView1, R.id.factures_line_delete, rex.factures);
	}

	@Test
	public void invoiceTotals() {
		Fragment f = open(7);
		TextView details = f.getView().findViewById(R.id.factures_details);
		// Hidden while there are no invoices.
		assertEquals(View.GONE, details.getVisibility());
		invoice(f, "120", "", 10);
		assertEquals(View.VISIBLE, details.getVisibility());
		// An empty refund counts as none, and with no refunds only the total line shows.
		assertEquals("Total : " + money(120), details.getText().toString());
		invoice(f, "30", "10", 20);
		// The total is the price sum less the refund sum: 120 + 30 = 150, minus 10, gives 140. The
		// Details line appears once any refund exists.
		assertEquals("Total : " + money(140) + "\nDetails : " + money(150) + " - " + money(10), details.getText().toString());
		// Rows sort by date, so row 0 is the day-10 invoice of 120; deleting it leaves 30 - 10 =
		// 20.
		delete(row(f, R.id.factures_listView1, 0), R.id.factures_line_delete);
		assertEquals("Total : " + money(20) + "\nDetails : " + money(30) + " - " + money(10), details.getText().toString());
	}

	@Test
	public void futureRecordSetsAlarmThatPostsNotification() {
		Fragment f = open(1);
		treatment(f, new GregorianCalendar(2021, 2, 20));
		assertTrue(shadowOf(am()).getScheduledAlarms().isEmpty());
		treatment(f, future(5));
		treatment(f, future(8));
		List<ScheduledAlarm> alarms = shadowOf(am()).getScheduledAlarms();
		assertEquals(2, alarms.size());
		ScheduledAlarm a = alarms.get(0);
		// Records sort by date, so index 1 is the day-5 treatment, and the first alarm fires
		// exactly at its date.
		assertEquals(rex.traitements.get(1).date, a.getTriggerAtMs());
		assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
		assertEquals("Treatments : Rex", alarm(rex.traitements.get(2).date));
		Intent sent = shadowOf(a.operation).getSavedIntent();
		assertTrue(shadowOf(a.operation).isBroadcast());
		assertEquals(AlarmReceiver.class.getName(), sent.getComponent().getClassName());

		// Delivering the saved intent to the receiver directly, as the alarm would, must post
		// exactly one notification carrying the alarm's text.
		new AlarmReceiver().onReceive(ctx, sent);
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> ns = shadowOf(nm).getAllNotifications();
		assertEquals(1, ns.size());
		assertEquals("Treatments : Rex", shadowOf(ns.get(0)).getContentText().toString());
		Intent open = shadowOf(ns.get(0).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// Tapping the notification starts MainActivity as an activity.
		assertTrue(shadowOf(ns.get(0).contentIntent).isActivity());
	}

	// The shared edit path: the row's dialog opens filled in, its record is replaced.
	private void edit(View r, int edit, String tag, int field, String was, int ok, List<?> records) {
		r.findViewById(edit).performClick();
		View d = dialog(tag);
		// The dialog must open showing the stored value, was.
		assertEquals(was, get(d, field));
		put(d, field, "77");
		ok(d, ok, tag);
		// There is still one record, so the edit replaced it rather than adding a copy.
		assertEquals(1, records.size());
	}

	// The shared delete path: confirmed, the only record goes and the store is saved.
	private void deleted(Fragment f, int list, int del, List<?> records) {
		// Clearing the preferences first means the Rex check below passes only if the delete saved
		// the store again.
		ctx.getSharedPreferences("prefs", 0).edit().clear().commit();
		delete(row(f, list, 0), del);
		assertTrue(records.isEmpty());
		assertTrue(ctx.getSharedPreferences("prefs", 0).getString("dataModel", "").contains("Rex"));
	}

	/**
	 * A treatment with only a product and a start date: no weight and no end.
	 */
	private void treatment(Fragment f, Calendar c) {
		View d = add(f, R.id.traitements_add, "traitements_add");
		put(d, R.id.traitements_add_produits, "Amoxi");
		date(d, R.id.traitements_add_datePickerStart, c);
		ok(d, R.id.traitements_add_ok, "traitements_add");
	}

	private void invoice(Fragment f, String price, String refund, int day) {
		View d = add(f, R.id.factures_add, "factures_add");
		put(d, R.id.factures_add_prix, price);
		put(d, R.id.factures_add_remboursement, refund);
		// All invoices fall in March 2021; day sets their sort order.
		date(d, R.id.factures_add_datePicker1, new GregorianCalendar(2021, 2, day));
		ok(d, R.id.factures_add_ok, "factures_add");
	}

	private Fragment open(int section) {
		((ListView) act.findViewById(R.id.left_drawer)).performItemClick(null, section + 1, 0);
		idle();
		// idle above lets the fragment transaction commit, so content_frame holds the new section.
		return act.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private View add(Fragment f, int button, String tag) {
		f.getView().findViewById(button).performClick();
		return dialog(tag);
	}

	private View dialog(String tag) {
		idle();
		// Dialogs are DialogFragments found by tag once idle has committed the show.
		DialogFragment df = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag);
		shown = df.getDialog();
		assertTrue(shown.isShowing());
		// Returns the fragment's view, where the tests look up the dialog's fields.
		return df.getView();
	}

	private void ok(View d, int ok, String tag) {
		d.findViewById(ok).performClick();
		idle();
		// A confirmed dialog removes its fragment and dismisses the dialog remembered in shown.
		assertNull(act.getSupportFragmentManager().findFragmentByTag(tag));
		assertFalse(shown.isShowing());
	}

	private void refused(View d, int ok, String toast) {
		d.findViewById(ok).performClick();
		idle();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		// A refused entry leaves the dialog on screen for correction.
		assertTrue(d.isShown());
	}

	private void delete(View r, int del) {
		r.findViewById(del).performClick();
		idle();
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		// Deletes ask for confirmation, which the positive button gives.
		a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void calendar(String title, long begin) {
		// Each call consumes the next started activity, so calls must follow the order in which
		// the inserts were started.
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, i.getAction());
		assertEquals(Events.CONTENT_URI, i.getData());
		assertEquals(title, i.getStringExtra(Events.TITLE));
		// beginTime carries the record's date in milliseconds.
		assertEquals(begin, i.getLongExtra("beginTime", 0));
	}

	private String alarm(long at) {
		// Matches by trigger time, so if two alarms share an instant, the first one found is
		// returned.
		for (ScheduledAlarm a : shadowOf(am()).getScheduledAlarms())
			if (a.getTriggerAtMs() == at)
				return ((AlarmObject) shadowOf(a.operation).getSavedIntent().getSerializableExtra(BundleString.alarmObject)).textToDisplay;
		// Null when no alarm is set for that time.
		return null;
	}

	private AlarmManager am() {
		return (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
	}

	private static View row(Fragment f, int list, int pos) {
		ListView lv = f.getView().findViewById(list);
		// A null convertView makes the adapter build a fresh row, free of any earlier binding.
		return lv.getAdapter().getView(pos, null, lv);
	}

	private static void put(View v, int id, String s) {
		((EditText) v.findViewById(id)).setText(s);
	}

	private static String get(View v, int id) {
		return ((EditText) v.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * DatePicker and Calendar both count months from 0, so the month passes through unchanged.
	 */
	private static void date(View v, int id, Calendar c) {
		((DatePicker) v.findViewById(id)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	private static Calendar future(int days) {
		// Keeps the current time of day, so the result lies whole days after now.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return c;
	}

	private static String money(float v) {
		// Uses the default-locale currency format, so expected amounts get the symbol and
		// separators of the JVM's locale.
		return NumberFormat.getCurrencyInstance().format(v);
	}

	private static void idle() {
		// Runs everything posted to the main looper, such as fragment transactions and dialog
		// dismissals.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
