/*
 * Exercises MainActivity, the app's start screen, through Robolectric. start() adds names to the
 * Animals store, saves it and launches the activity. saved() reloads the store from the prefs to
 * check what was persisted; names come back each followed by ';'. Dialogs, toasts and started
 * intents are read from Robolectric shadows. Pickers, the ad and an HTTP server are simulated in
 * the test.
 */
package com.selranor.carnetveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity, the launcher: the animal list, import, export, sharing, about, server message, rating prompt and ads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	/**
	 * Holds the .vhr files made by vhr() and the folder the message server serves.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Context ctx;
	/**
	 * Set only by serverMessageShownAtStart; tearDown stops it so later tests do not see it.
	 */
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		ctx = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		if (server != null)
			TestSupport.stopServer(server);
	}

	@Test
	public void firstStartAsksForTheFirstName() throws Exception {
		// With no animals the first dialog cannot be cancelled and hides its cancel button.
		MainActivity a = start(null);
		Dialog d = dialog();
		assertFalse(shadowOf(d).isCancelable());
		assertEquals(View.GONE, d.findViewById(R.id.add_animal_cancel).getVisibility());
		click(d, R.id.add_animal_ok);
		// An empty name gives a toast and keeps the dialog open.
		assertEquals(s(R.string.Incorrectname), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		((EditText) d.findViewById(R.id.add_animal_name)).setText(" Rex ");
		click(d, R.id.add_animal_ok);
		assertFalse(d.isShowing());
		assertEquals("Rex", text(row(a, 0), R.id.name));
		assertEquals("Rex;", saved());
	}

	@Test
	public void listShowsNameAgeWeightAndAvatar() throws Exception {
		animals().add("Rex");
		animals().add("Mia");
		Animal rex = animals().getItem(0);
		rex.nickname = "Rexou";
		// A birthday 400 days ago, so the row shows an age.
		rex.birthday = System.currentTimeMillis() - 400L * 86400000;
		Traitement t = new Traitement();
		// A treatment dated after the birthday, weighing 12.5, appears in the row as "12.5 kg".
		t.date = rex.birthday + 1000;
		t.poids = 12.5f;
		rex.traitements.add(t);
		rexAvatarFile(8);
		MainActivity a = start(null);
		View r = row(a, 0);
		// The photo is checked only after the looper has run the work that sets it.
		idle();
		// A nickname is shown in parentheses after the name.
		assertEquals("Rex (Rexou)", text(r, R.id.name));
		assertEquals(Utils.formatYMJ(rex.birthday, ctx), text(r, R.id.birthday));
		assertEquals("12.5 kg", text(r, R.id.poids));
		ImageView photo = r.findViewById(R.id.photo);
		assertEquals(8, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
		View m = row(a, 1);
		assertEquals("Mia", text(m, R.id.name));
		// Mia has no birthday and no treatment, so both lines are hidden.
		assertEquals(View.GONE, m.findViewById(R.id.birthday).getVisibility());
		assertEquals(View.GONE, m.findViewById(R.id.poids).getVisibility());
		assertEquals(R.drawable.ic_unknown, shadowOf(((ImageView) m.findViewById(R.id.photo)).getDrawable()).getCreatedFromResId());
		// a removed photo: the reused row shows the placeholder again
		CacheAvatar.eraseAvatar(ctx, "Rex");
		// Passing r as the old view reuses the row; with the avatar erased, the placeholder must
		// replace the old bitmap.
		list(a).getAdapter().getView(0, r, list(a));
		idle();
		assertEquals(R.drawable.ic_unknown, shadowOf(photo.getDrawable()).getCreatedFromResId());
	}

	/** The free version keeps one animal: the add button offers premium instead. */
	@Test
	public void addAnimalBehindPremiumGate() throws Exception {
		MainActivity a = start(null, "Rex");
		a.findViewById(R.id.main_add).performClick();
		Dialog d = dialog();
		click(d, R.id.only_for_premium_ok);
		assertFalse(d.isShowing());
		// Confirming opens Premium and adds no animal.
		assertEquals(Premium.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, animals().size());
		TestSupport.setPremium(ctx, "order1");
		a.findViewById(R.id.main_add).performClick();
		d = dialog();
		// With premium the add dialog can be cancelled.
		assertTrue(shadowOf(d).isCancelable());
		EditText name = d.findViewById(R.id.add_animal_name);
		// "REX" matches "Rex" ignoring case and is rejected.
		name.setText("REX");
		click(d, R.id.add_animal_ok);
		assertEquals(s(R.string.Alreadypresentname), ShadowToast.getTextOfLatestToast());
		name.setText("Mia");
		click(d, R.id.add_animal_ok);
		assertFalse(d.isShowing());
		assertEquals("Mia", text(row(a, 1), R.id.name));
		assertEquals("Rex;Mia;", saved());
	}

	@Test
	public void renameFromTheRow() throws Exception {
		MainActivity a = start(null, "Rex", "Mia");
		row(a, 0).findViewById(R.id.main_list_element_edit).performClick();
		Dialog d = dialog();
		EditText name = d.findViewById(R.id.edit_animal_name);
		assertEquals("Rex", name.getText().toString());
		name.setText("Mia");
		click(d, R.id.edit_animal_ok);
		// Renaming to a name already in the list is refused with the same toast.
		assertEquals(s(R.string.Alreadypresentname), ShadowToast.getTextOfLatestToast());
		name.setText("Max");
		click(d, R.id.edit_animal_ok);
		assertFalse(d.isShowing());
		assertEquals("Max", text(row(a, 0), R.id.name));
		assertEquals("Max;Mia;", saved());
	}

	/** Deleting the last animal asks for a new first one. */
	@Test
	public void deleteAfterConfirmation() throws Exception {
		MainActivity a = start(null, "Rex", "Mia");
		row(a, 1).findViewById(R.id.main_list_element_remove).performClick();
		// The message ends with the confirmation text for the chosen name.
		assertTrue(shadowOf((AlertDialog) dialog()).getMessage().toString()
				.endsWith(s(R.string.Deleteprofilconfirmation, "Mia")));
		ok();
		assertEquals(1, list(a).getCount());
		row(a, 0).findViewById(R.id.main_list_element_remove).performClick();
		ok();
		// With no animal left, the dialog that cannot be cancelled asks for a first name.
		assertFalse(shadowOf(dialog()).isCancelable());
		assertTrue(dialog().findViewById(R.id.add_animal_name).isShown());
		assertEquals("", saved());
	}

	@Test
	public void exportToVhrFileThenShare() throws Exception {
		MainActivity a = start(null, "Rex");
		// An avatar held only as its file, as after a restart, is exported too.
		rexAvatarFile(4);
		a.findViewById(R.id.main_export).performClick();
		Intent send = chooser(a);
		File f = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The file is written to the root of external storage with a .vhr extension, and the toast
		// gives its path.
		assertEquals(Environment.getExternalStorageDirectory(), f.getParentFile());
		assertTrue(f.getName().endsWith(".vhr"));
		assertEquals(s(R.string.confirmationexport, f.getPath()), ShadowToast.getTextOfLatestToast());
		// Rex is removed and imported back from the file: name and photo return, so the export
		// carried the avatar read from its file.
		animals().remove(0);
		assertTrue(animals().importJson(ctx, new String(Files.readAllBytes(f.toPath()))));
		assertEquals("Rex;", animals().getNames());
		assertNotNull(animals().getItem(0).photo);
	}

	/** Merged by name ignoring case: a match is replaced, the others appended. */
	@Test
	public void importPickedFileMergesByName() throws Exception {
		MainActivity a = start(null, "Rex", "Mia");
		// "REX" replaces Rex's entry at index 0, taking its spelling, and Tom is appended.
		pick(a, vhr("{\"list\":[{\"name\":\"REX\",\"nickname\":\"new\"},{\"name\":\"Tom\"}]}"));
		assertEquals("new", animals().getItem(0).nickname);
		assertEquals("Tom", text(row(a, 2), R.id.name));
		assertEquals("REX;Mia;Tom;", saved());
	}

	@Test
	public void importOpenedVhrFile() throws Exception {
		start(new Intent(Intent.ACTION_VIEW, vhr("{\"list\":[{\"name\":\"Tom\"}]}")), "Rex");
		// A viewed .vhr file asks for confirmation before importing.
		assertEquals(s(R.string.confirmationimport), shadowOf((AlertDialog) dialog()).getMessage().toString());
		ok();
		assertEquals("Rex;Tom;", saved());
		// Opened from a mail app: a content URI, with a two-byte letter across the 1024-byte read.
		String head = "{\"list\":[{\"name\":\"Zoé\",\"nickname\":\"";
		// Worked: head plus the 'a's make 1023 bytes, so é's two UTF-8 bytes fall at offsets 1023
		// and 1024, across the 1024-byte boundary; the assertion checks the letter comes back
		// whole.
		String nick = "a".repeat(1023 - head.getBytes("UTF-8").length) + "é";
		Uri mail = Uri.parse("content://mail/attachment/1");
		shadowOf(ctx.getContentResolver()).registerInputStream(mail, new ByteArrayInputStream((head + nick + "\"}]}").getBytes("UTF-8")));
		// Opened with no names added: the store already holds Rex and Tom, so Zoé lands at index
		// 2.
		start(new Intent(Intent.ACTION_VIEW, mail));
		ok();
		assertEquals(nick, animals().getItem(2).nickname);
		assertEquals("Rex;Tom;Zoé;", saved());
	}

	@Test
	public void importRefusesBadJsonAndFilesInsideAppData() throws Exception {
		// Truncated JSON gives the error toast.
		pick(start(null, "Rex"), vhr("{\"list\":[{\"name\":"));
		assertEquals(s(R.string.Anerroroccured), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		File own = new File(ctx.getFilesDir(), "own.vhr");
		Files.write(own.toPath(), "{\"list\":[{\"name\":\"Tom\"}]}".getBytes());
		// A file inside the app's own files directory is refused after confirmation, and the list
		// stays unchanged.
		start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(own)));
		ok();
		assertEquals(s(R.string.Anerroroccured), ShadowToast.getTextOfLatestToast());
		assertEquals("Rex;", saved());
	}

	@Test
	public void shareTheApp() {
		MainActivity a = start(null, "Rex");
		a.findViewById(R.id.main_share).performClick();
		Intent send = chooser(a);
		assertEquals("text/plain", send.getType());
		assertEquals(s(R.string.sharetext_start) + " " + s(R.string.sharetext_android),
				send.getStringExtra(Intent.EXTRA_TEXT));
		// Another installer package swaps the text's suffix, checked at the next share.
		ctx.getPackageManager().setInstallerPackageName(ctx.getPackageName(), "com.amazon.venezia");
		a.findViewById(R.id.main_share).performClick();
		assertTrue(chooser(a).getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + s(R.string.sharetext_amazon)));
	}

	@Test
	public void aboutShowsTheVersion() {
		MainActivity a = start(null, "Rex");
		a.findViewById(R.id.main_about).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(About.class.getName(), i.getComponent().getClassName());
		About about = Robolectric.buildActivity(About.class, i).setup().get();
		// The test build reports version "1.0".
		assertEquals(s(R.string.Version, "1.0"), text(about.getWindow().getDecorView(), R.id.about_version));
	}

	@Test
	public void serverMessageShownAtStart() throws Exception {
		File dir = tmp.newFolder();
		// The message file is looked up by the default locale's language code.
		File msg = new File(dir, "messages_" + Locale.getDefault().getLanguage() + ".txt");
		Files.write(msg.toPath(), "Vaccination day".getBytes());
		server = TestSupport.startServer(dir);
		start(null, "Rex");
		assertEquals("Vaccination day", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		assertTrue(msg.delete());
		start(null);
		// Once the file is gone, a start shows no toast at all.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/** The prompt itself shows at random (time % 5): its dialog is reached through reflection. */
	@Test
	public void launchCountAndStoreRatingPrompt() {
		start(null, "Rex");
		start(null);
		MainActivity a = start(null);
		// Each start counts one launch: three starts give 3.
		assertEquals(3, prefs().getInt("launchCount", 0));
		vote(a, R.id.vote_playstore_notnow);
		assertFalse(prefs().getBoolean("neverRememberVotePlayStore", false));
		vote(a, R.id.vote_playstore_never);
		assertTrue(prefs().getBoolean("neverRememberVotePlayStore", false));
		vote(a, R.id.vote_playstore_ok);
		Intent market = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.selranor.carnetveto", market.getDataString());
	}

	@Test
	public void adHiddenAfterFailedLoadAndAtOnceForPremium() {
		// Only created: the view starts visible, and once the looper runs the failed load hides
		// it.
		View ad = Robolectric.buildActivity(MainActivity.class).create().get().findViewById(R.id.adView);
		assertEquals(View.VISIBLE, ad.getVisibility());
		idle();
		assertEquals(View.GONE, ad.getVisibility());
		TestSupport.setPremium(ctx, "order1");
		ad = Robolectric.buildActivity(MainActivity.class).create().get().findViewById(R.id.adView);
		// With premium it is hidden at creation, before any idle.
		assertEquals(View.GONE, ad.getVisibility());
	}

	@Test
	public void backAsksBeforeExit() {
		MainActivity a = start(null, "Rex");
		a.onBackPressed();
		AlertDialog d = (AlertDialog) dialog();
		assertEquals(s(R.string.areyousuretoexit), shadowOf(d).getMessage().toString());
		// The negative button keeps the activity open; the positive one finishes it.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(a.isFinishing());
		a.onBackPressed();
		ok();
		assertTrue(a.isFinishing());
	}

	/**
	 * Names are added to whatever the store already holds; start(null) with no names simply
	 * reopens the screen.
	 */
	private MainActivity start(Intent intent, String... names) {
		for (String n : names)
			animals().add(n);
		animals().save(ctx);
		MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return a;
	}

	private void rexAvatarFile(int size) throws Exception {
		// A size-by-size PNG stored as Rex's avatar file only.
		try (FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), "Rex"))) {
			Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private Animals animals() {
		return Animals.getInstance(ctx);
	}

	/** The names once the store is read again from the prefs, as after a restart. */
	private String saved() throws Exception {
		// Drops the in-memory store so getNames reads what was saved in the prefs.
		TestSupport.reset();
		return animals().getNames();
	}

	private SharedPreferences prefs() {
		return ctx.getSharedPreferences("prefs", 0);
	}

	private String s(int id, Object... args) {
		return ctx.getString(id, args);
	}

	private static void idle() {
		// Runs every task due now on the paused main looper, without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		idle();
	}

	private static void ok() {
		// Idles first so a dialog posted by the click is showing before its button is fetched.
		idle();
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static ListView list(Activity a) {
		return a.findViewById(R.id.main_listView1);
	}

	private static View row(Activity a, int pos) {
		// A null old view builds a new row on each call, separate from the rows on screen.
		return list(a).getAdapter().getView(pos, null, list(a));
	}

	/** The ACTION_SEND intent inside the started chooser. */
	private static Intent chooser(Activity a) {
		Intent c = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, c.getAction());
		Intent send = c.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	private Uri vhr(String json) throws Exception {
		// Always named a.vhr, so a test can call it only once: newFile refuses a name that exists.
		File f = tmp.newFile("a.vhr");
		Files.write(f.toPath(), json.getBytes());
		return Uri.fromFile(f);
	}

	/** Import button, confirmation, then the picker (request 20) answers with the file. */
	private void pick(MainActivity a, Uri file) {
		ResolveInfo picker = new ResolveInfo();
		picker.activityInfo = new ActivityInfo();
		picker.activityInfo.packageName = "picker";
		picker.activityInfo.name = "picker.Pick";
		// Without an activity for GET_CONTENT with any type, the picker intent would not resolve.
		shadowOf(a.getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), picker);
		a.findViewById(R.id.main_import).performClick();
		ok();
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, r.intent.getAction());
		// Compared unmasked, as the request comes from the activity itself.
		assertEquals(20, r.requestCode);
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(file));
		idle();
	}

	private void vote(MainActivity a, int button) {
		// Calling the method directly shows the dialog whatever the time-based chance would pick.
		ReflectionHelpers.callInstanceMethod(a, "votePlayStore");
		idle();
		Dialog d = dialog();
		click(d, button);
		assertFalse(d.isShowing());
	}
}
