/*
 * Exercises EditActivity for one stored animal, "Rex", at position 0, and the PrintAnimal sheet it
 * opens. open() builds the activity with Robolectric, and the looper is advanced by hand, so
 * delayed toasts, dialogs and fragment changes show only after idle. Edits reach the Animal only
 * when the controller pauses, so assertions on rex() come after ctl.pause(). The avatar and print
 * tests swap real services for a content provider and a PrintHelper shadow declared here, then
 * check the pixels of the resulting bitmaps.
 */
package com.selranor.carnetveto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.print.PrintHelper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The animal record: drawer, General section, avatar, chip scan and print sheet. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditActivityTest {
	/**
	 * Gives each test a fresh file for the PNG fed to the gallery path; JUnit deletes it
	 * afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Replaced by open() and by the restart in generalFieldsAndDatesAreSavedOnPause; a always
	 * follows the controller's current activity.
	 */
	private ActivityController<EditActivity> ctl;
	private EditActivity a;

	@Before
	public void setUp() throws Exception {
		// Each test starts from an emptied store holding "Rex" at index 0, which the "position"
		// extra 0 in open() selects and rex() reads back.
		TestSupport.reset();
		Animals.getInstance(ctx).add("Rex");
	}

	private void open() {
		// setup() runs create, start and resume; idle(0) then runs only tasks already due, so the
		// hint's delayed toast is still pending.
		ctl = Robolectric.buildActivity(EditActivity.class, new Intent(ctx, EditActivity.class).putExtra("position", 0)).setup();
		idle(0);
		a = ctl.get();
	}

	/**
	 * idleFor moves the paused main looper's clock forward by ms and runs everything due by then;
	 * idle(0) only drains tasks due now.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private <T extends View> T v(int id) {
		return a.findViewById(id);
	}

	private static String text(View t) {
		return ((TextView) t).getText().toString();
	}

	private Animal rex() {
		return Animals.getInstance(ctx).getItem(0);
	}

	private void species(int pos) {
		((Spinner) v(R.id.general_racespinner)).setSelection(pos);
		// The selection listener runs from the looper, so the especeautre field's visibility
		// changes only after this idle.
		idle(0);
	}

	/** Sets the date in the DatePickerDialog fragment just shown and confirms it. */
	private void pickDate(int y, int m, int d) {
		// The picker fragment is added by a transaction run on the looper; without this idle
		// findFragmentByTag returns null.
		idle(0);
		DatePickerDialog dlg = (DatePickerDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
		dlg.updateDate(y, m, d);
		// updateDate alone only moves the picker; the positive button is what delivers the date to
		// the activity.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	private static void assertDate(int y, int m, int d, long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		// Packs date and expectation into one int each so a mismatch shows all three parts; e.g.
		// 2019, 4, 12 gives 20190412, and since Calendar.MONTH is zero-based, that is 12 May.
		assertEquals(y * 10000 + m * 100 + d, c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void drawerSwapsSectionsHeaderGoesBackFooterClosesAndHintShowsOnce() throws Exception {
		open();
		// The tutorial flag is already set right after opening, yet the toast appears only once
		// 500 ms of looper time pass.
		assertTrue(ctx.getSharedPreferences("prefs", 0).getBoolean("hasShownTutoEdit", false));
		assertNull(ShadowToast.getTextOfLatestToast());
		idle(500);
		assertEquals(a.getString(R.string.HintMenuagauche), ShadowToast.getTextOfLatestToast());
		// the drawer slides in as the window is drawn
		idle(1000);
		a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
		idle(0);
		ListView list = v(R.id.left_drawer);
		assertTrue(((DrawerLayout) v(R.id.drawer_layout)).isDrawerOpen(list));

		Class<?>[] sections = { FragmentGeneral.class, FragmentTraitements.class, FragmentInterventions.class,
				FragmentVaccins.class, FragmentRendezvous.class, FragmentVermifuge.class, FragmentCourbePoids.class,
				FragmentFactures.class, FragmentCoordonnees.class };
		// Eleven rows: the header at 0, the nine sections at 1 to 9 in the order of sections, the
		// footer at 10.
		assertEquals(11, list.getAdapter().getCount());
		for (int i = 1; i <= 9; i++) {
			list.performItemClick(null, i, 0);
			idle(0);
			assertEquals(sections[i - 1], a.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
			// The action bar subtitle takes the clicked drawer row's own label.
			assertEquals(list.getAdapter().getItem(i), a.getSupportActionBar().getSubtitle());
		}
		// A freshly built header row; clicking its avatar brings back the General section.
		list.getAdapter().getView(0, null, list).findViewById(R.id.header_avatar).performClick();
		idle(0);
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentGeneral);
		assertEquals(a.getString(R.string.General), a.getSupportActionBar().getSubtitle());
		// The footer row's container finishes the activity.
		list.getAdapter().getView(10, null, list).findViewById(R.id.edit_list_footer_container).performClick();
		assertTrue(a.isFinishing());

		ShadowToast.reset();
		// The flag is now set, so this second opening shows no hint even after a full second.
		open();
		idle(1000);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void generalFieldsAndDatesAreSavedOnPause() {
		open();
		// The order of ids matches the fields gathered in got below.
		int[] ids = { R.id.general_nickname, R.id.general_race, R.id.general_robe, R.id.general_pedigree,
				R.id.general_signesparticuliers, R.id.general_allergies, R.id.general_tatouage, R.id.general_especeautre };
		for (int id : ids)
			((EditText) v(id)).setText("t" + id);
		// The second sex button is stored as sex 2.
		v(R.id.general_sex2).performClick();
		// Species 7 makes the free-text species field visible.
		species(7);
		assertEquals(View.VISIBLE, v(R.id.general_especeautre).getVisibility());
		v(R.id.general_birthdayedit2).performClick();
		pickDate(2019, 4, 12);
		// ticking "sterilized" with no date asks for one
		v(R.id.general_sterilized).performClick();
		// The picker opened by the tick stores its date as dateSterilization and reveals the
		// sterilization date line.
		pickDate(2020, 1, 3);
		assertEquals(View.VISIBLE, v(R.id.general_datesterilization).getVisibility());
		// Nothing is written to the Animal before pause, so all reads of x follow it.
		ctl.pause();
		Animal x = rex();
		String[] got = { x.nickname, x.race, x.robe, x.pedigree, x.signes_particuliers, x.allergies, x.tatouage, x.especeAutre };
		for (int i = 0; i < ids.length; i++)
			assertEquals("t" + ids[i], got[i]);
		assertEquals(2, x.sex);
		assertEquals(7, x.espece);
		assertTrue(x.sterilized);
		assertDate(2019, 4, 12, x.birthday);
		assertDate(2020, 1, 3, x.dateSterilization);
		// The chosen birthday is shown as a LONG-style date of the default locale.
		assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(new Date(x.birthday)), text(v(R.id.general_birthday)));
		// an open picker is recreated with the activity and answers the new screen
		ctl.resume();
		v(R.id.general_birthdayedit2).performClick();
		idle(0);
		Bundle state = new Bundle();
		// State is saved while the picker is open; the new activity built from the same intent
		// restores the fragment, so pickDate finds it under "datePicker" and the date reaches the
		// new screen and the store.
		ctl.pause().saveInstanceState(state).stop().destroy();
		ctl = Robolectric.buildActivity(EditActivity.class, a.getIntent()).setup(state);
		a = ctl.get();
		pickDate(2018, 6, 1);
		ctl.pause();
		assertDate(2018, 6, 1, rex().birthday);
		assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(new Date(rex().birthday)), text(v(R.id.general_birthday)));
	}

	@Test
	public void speciesFreeTextShownOnlyForEspeceAutre() {
		// Species 8 with stored text: the free-text field is shown and filled as soon as the
		// screen opens.
		rex().espece = 8;
		rex().especeAutre = "Gecko";
		open();
		View autre = v(R.id.general_especeautre);
		assertEquals(View.VISIBLE, autre.getVisibility());
		assertEquals("Gecko", text(autre));
		// Species 5 hides the field and species 6 shows it again.
		species(5);
		assertEquals(View.GONE, autre.getVisibility());
		species(6);
		assertEquals(View.VISIBLE, autre.getVisibility());
	}

	/** The device's media provider, as far as a camera intent with a file output asks it: scan_file gives the file's Uri. */
	public static class Media extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * The arg is taken as a file path and returned as a file Uri under EXTRA_STREAM; method
		 * and extras are ignored.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}

		/**
		 * The remaining operations answer nothing: null cursors, types and Uris, zero rows.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/**
	 * Picks a picture through the avatar dialog: the gallery answers uri, or the camera writes
	 * shot; then runs the crop it asks for and hands its result back. Returns the crop's result code.
	 */
	private int pickAvatar(Uri uri, byte[] shot) throws Exception {
		v(R.id.general_photo).performClick();
		idle(0);
		// The library choice when no shot is given, the camera choice otherwise.
		ShadowDialog.getLatestDialog().findViewById(shot == null ? R.id.changeavatar_library : R.id.changeavatar_camera).performClick();
		ShadowActivity sa = shadowOf(a);
		ShadowActivity.IntentForResult req = sa.getNextStartedActivityForResult();
		if (shot == null) {
			// The mask keeps the low 16 bits, where a support-library fragment leaves the code it
			// passed; 18 is the gallery, 17 the camera and 19 the crop.
			assertEquals(18, req.requestCode & 0xffff);
			assertEquals(Intent.ACTION_GET_CONTENT, req.intent.getAction());
			assertEquals("image/*", req.intent.getType());
			sa.receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(uri));
		} else {
			assertEquals(17, req.requestCode & 0xffff);
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.getAction());
			// The camera result carries no data: the picture is the file at EXTRA_OUTPUT, written
			// here before success is reported.
			Uri out = req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			try (FileOutputStream o = new FileOutputStream(out.getPath())) {
				o.write(shot);
			}
			sa.receiveResult(req.intent, Activity.RESULT_OK, null);
		}
		ShadowActivity.IntentForResult crop = sa.getNextStartedActivityForResult();
		assertEquals(19, crop.requestCode & 0xffff);
		// The crop runs as a real CropImage activity; its result code and intent are handed back
		// to EditActivity as the crop's answer.
		CropImage c = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
		sa.receiveResult(crop.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		idle(0);
		// RESULT_OK when the crop produced a picture, RESULT_CANCELED when it could not read one.
		return shadowOf(c).getResultCode();
	}

	@Test
	public void avatarFromGalleryIsCroppedSquareStoredKeptOnUnreadableShotAndRemoved() throws Exception {
		open();
		// 400x200: red | blue | green, the centred square being the blue part
		Bitmap src = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.BLUE);
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 100; x++) {
				src.setPixel(x, y, Color.RED);
				src.setPixel(399 - x, y, Color.GREEN);
			}
		File png = tmp.newFile();
		try (FileOutputStream o = new FileOutputStream(png)) {
			src.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// The supplier opens a new stream on each request, so the picture can be read more than
		// once.
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new FileInputStream(png);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// A null shot takes the gallery path.
		assertEquals(Activity.RESULT_OK, pickAvatar(uri, null));
		// no camera on this device: its choice was hidden
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.changeavatar_camera).getVisibility());
		// The avatar is stored in the files directory under the animal's name.
		File avatar = new File(a.getFilesDir(), "Rex");
		Bitmap stored = null;
		// Waits up to 5 seconds, 100 tries of 50 ms, since decodeFile returns null until the file
		// is written and readable.
		for (int i = 0; i < 100 && stored == null; i++) {
			Thread.sleep(50);
			stored = BitmapFactory.decodeFile(avatar.getPath());
		}
		assertEquals(256, stored.getWidth());
		assertEquals(256, stored.getHeight());
		// A centred 200-pixel crop scaled to 256 is blue even 3 pixels from its left edge; an
		// off-centre crop would put red there. The thresholds allow for blur from scaling.
		int px = stored.getPixel(3, 128);
		assertTrue(Color.blue(px) > 200 && Color.red(px) < 60 && Color.green(px) < 60);
		ImageView photo = v(R.id.general_photo);
		Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		assertEquals(256, shown.getHeight());

		// a camera whose shot cannot be read: the crop cancels and the avatar stays
		shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		assertEquals(Activity.RESULT_CANCELED, pickAvatar(null, "not a picture".getBytes()));
		// assertSame shows the ImageView kept the same bitmap, and the stored file is still 256
		// wide.
		assertSame(shown, ((BitmapDrawable) photo.getDrawable()).getBitmap());
		assertEquals(256, BitmapFactory.decodeFile(avatar.getPath()).getWidth());

		v(R.id.general_photo).performClick();
		idle(0);
		// Removing deletes the file and shows the placeholder drawable.
		ShadowDialog.getLatestDialog().findViewById(R.id.changeavatar_remove).performClick();
		assertFalse(avatar.exists());
		assertEquals(R.drawable.ic_unknown, shadowOf(photo.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void chipScanNeedsScannerThenFillsBarcodeAndIsSaved() throws Exception {
		open();
		v(R.id.general_scan1).performClick();
		// With no activity for the scan intent, a toast replaces the launch and nothing is
		// started.
		assertEquals(a.getString(R.string.Noscanner), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivityForResult());

		Intent scan = new Intent("com.google.zxing.client.android.SCAN");
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.google.zxing.client.android";
		ri.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		// The SCAN intent now resolves to a capture activity, so the click starts it.
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(scan, ri);
		String chip = "250269801234567";
		// Pass 0 answers RESULT_CANCELED, pass 1 RESULT_OK, both with the same chip in the result.
		for (int ok = 0; ok < 2; ok++) {
			v(R.id.general_scan1).performClick();
			ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(scan.getAction(), req.intent.getAction());
			assertEquals(IntentIntegrator.REQUEST_CODE, req.requestCode & 0xffff);
			// a cancelled scan first, which changes nothing
			shadowOf(a).receiveResult(req.intent, ok == 1 ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
					new Intent().putExtra("SCAN_RESULT", chip));
			// The cancelled pass leaves the field empty even though its result intent carries the
			// chip.
			assertEquals(ok == 1 ? chip : "", text(v(R.id.general_barcode)));
		}
		Bitmap b = ((BitmapDrawable) ((ImageView) v(R.id.general_barcodeimage)).getDrawable()).getBitmap();
		int w = b.getWidth(), h = b.getHeight();
		int[] px = new int[w * h];
		b.getPixels(px, 0, w, 0, 0, w, h);
		// Decoding the drawn image with ZXing proves the barcode itself was rendered, as CODE_128
		// holding the same digits.
		Result r = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))));
		assertEquals(BarcodeFormat.CODE_128, r.getBarcodeFormat());
		assertEquals(chip, r.getText());
		ctl.pause();
		// The scanned number is saved as puce when the activity pauses.
		assertEquals(chip, rex().puce);
	}

	private PrintAnimal print(Intent i) {
		PrintAnimal p = Robolectric.buildActivity(PrintAnimal.class, i).setup().get();
		// Runs the layout work PrintAnimal posts after setup.
		idle(0);
		return p;
	}

	@Implements(PrintHelper.class)
	public static class ShadowPrintHelper {
		/**
		 * Static so the test can read the last printed bitmap; each print replaces it.
		 */
		static Bitmap printed;

		@Implementation
		protected void printBitmap(String jobName, Bitmap bitmap) {
			printed = bitmap;
		}
	}

	@Test
	@Config(shadows = ShadowPrintHelper.class)
	public void printSheetShowsFilledFieldsAndPrints() throws Exception {
		open();
		((EditText) v(R.id.general_race)).setText("Labrador");
		((EditText) v(R.id.general_especeautre)).setText("Hamster");
		// The free text is typed first, then species 7 is chosen; the sheet shows "Rodent" and the
		// text.
		species(7);
		v(R.id.general_printscreen).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(PrintAnimal.class.getName(), i.getComponent().getClassName());
		assertEquals(0, i.getIntExtra("position", -1));
		PrintAnimal p = print(i);
		assertEquals(View.VISIBLE, p.findViewById(R.id.print_racezone).getVisibility());
		assertEquals("Labrador", text(p.findViewById(R.id.print_race)));
		// An empty pedigree hides its whole zone.
		assertEquals(View.GONE, p.findViewById(R.id.print_pedigreezone).getVisibility());
		assertEquals("Rodent", text(p.findViewById(R.id.print_espece)));
		assertEquals(View.VISIBLE, p.findViewById(R.id.print_especeautre).getVisibility());
		assertEquals("Hamster", text(p.findViewById(R.id.print_especeautre)));
		p.findViewById(R.id.print_button).performClick();
		assertEquals(View.VISIBLE, p.findViewById(R.id.print_button).getVisibility());
		// the printed bitmap holds the drawn sheet, not a blank page
		Bitmap b = ShadowPrintHelper.printed;
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		int drawn = 0;
		for (int c : px)
			if (Color.alpha(c) != 0)
				drawn++;
		// Counts non-transparent pixels; more than 1000 means the sheet's content was drawn into
		// the bitmap.
		assertTrue(drawn > 1000);
		// after the print the sheet is laid out again, and prints again at the same size
		idle(0);
		View sheet = p.findViewById(R.id.print_container);
		// After printing, the sheet is measured again to the printed bitmap's size.
		assertEquals(b.getWidth(), sheet.getWidth());
		assertEquals(b.getHeight(), sheet.getHeight());
		p.findViewById(R.id.print_button).performClick();
		// Each print makes a new bitmap, here of the same height.
		assertNotSame(b, ShadowPrintHelper.printed);
		assertEquals(b.getHeight(), ShadowPrintHelper.printed.getHeight());
	}

	@Test
	public void printSheetHidesEmptyFieldsAndFreeTextOfListedSpecies() {
		Animal x = rex();
		// A race of only spaces counts as empty.
		x.race = "  ";
		x.espece = 2;
		x.especeAutre = "Gecko";
		x.sex = 1;
		x.puce = "";
		// Without a position extra the sheet still shows Rex, the only animal.
		PrintAnimal p = print(new Intent(ctx, PrintAnimal.class));
		assertEquals(View.GONE, p.findViewById(R.id.print_racezone).getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.print_barcodezone).getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.print_birthdayzone).getVisibility());
		assertEquals("Cat", text(p.findViewById(R.id.print_espece)));
		assertEquals(View.GONE, p.findViewById(R.id.print_especeautre).getVisibility());
		assertEquals(View.VISIBLE, p.findViewById(R.id.print_sexzone).getVisibility());
		assertEquals(ctx.getString(R.string.Sex1), text(p.findViewById(R.id.print_sex)));
		// x is the object held by the store, so this change reaches the next sheet; species 0
		// hides the species line.
		x.espece = 0;
		assertEquals(View.GONE, print(new Intent(ctx, PrintAnimal.class)).findViewById(R.id.print_espece).getVisibility());
	}
}
