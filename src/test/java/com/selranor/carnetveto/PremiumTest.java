/*
 * Drives the Premium screen under Robolectric against the local HTTP and TLS servers that
 * TestSupport starts on a fresh temporary folder for each test. Each test opens Premium the way
 * the main screen's button does and presses its buttons through click. It then checks the stored
 * preferences, the latest toast and the files the server wrote or served. Network work completes
 * inside the click, because TestSupport makes AsyncTasks run at once and click then drains the
 * main looper.
 */
package com.selranor.carnetveto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Started in setUp and stopped in tearDown; stopping also points both proxy ports at port 1,
	 * so any later connection fails.
	 */
	private HttpServer server;
	private Application ctx;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// Runs before the app is touched, so the Animals and avatar-cache statics left by the
		// previous test are dropped.
		TestSupport.reset();
		ctx = RuntimeEnvironment.getApplication();
		// Mode 0 is private; this is the file the tests read the paid flag, the order id and the
		// client id from.
		prefs = ctx.getSharedPreferences("prefs", 0);
		// The server keeps its files in this test's temporary folder, which is why later asserts
		// read cloud_ and lines_ files from tmp.getRoot().
		server = TestSupport.startServer(tmp.getRoot());
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.stopServer(server);
	}

	/** Premium as the main screen's premium button starts it. */
	private Premium premium() {
		// setup() takes MainActivity through create, start and resume, so its button can be
		// clicked.
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.main_premium).performClick();
		// The started intent is reused rather than rebuilt, so Premium receives exactly what
		// MainActivity sent.
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(Premium.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(Premium.class, i).setup().get();
	}

	private void click(Premium p, int id, boolean ok) {
		p.findViewById(id).performClick();
		// Pass ok only for actions that ask for confirmation first; with no dialog shown,
		// getLatestAlertDialog gives null and this line throws.
		if (ok)
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Drains the main looper, so results posted there by the finished tasks reach the toasts
		// and views before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void animals(String... names) {
		for (String n : names)
			Animals.getInstance(ctx).add(n);
		// Saves once, after all the names have been added.
		Animals.getInstance(ctx).save(ctx);
	}

	private void assertToast(int id) {
		assertEquals(ctx.getString(id), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void buyFailsOnGoogleAndOnAmazon() throws Exception {
		Premium p = premium();
		click(p, R.id.premium_becomepremiumbutton, false);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error purchasing: "));

		// Naming a different installer sends Buy down its other purchase path, which ends in the
		// generic error toast instead of the "Error purchasing: " text.
		ctx.getPackageManager().setInstallerPackageName(ctx.getPackageName(), "com.amazon.venezia");
		p = premium();
		click(p, R.id.premium_becomepremiumbutton, false);
		assertToast(R.string.Anerroroccured);
		// Neither failure may record the paid state, and the not-premium zone stays visible.
		assertFalse(prefs.getBoolean("isPremium", false));
		assertEquals(View.VISIBLE, p.findViewById(R.id.premium_zoneNOTpremium).getVisibility());
	}

	@Test
	public void paidStoresSavesToCloudHidesAdsAndAllowsMoreAnimals() throws Exception {
		animals("Rex");
		Premium p = premium();
		// Calls the purchase callback directly with an order id, as a successful purchase would,
		// bypassing the store.
		p.hasBecomingPremium("order-1");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean("isPremium", false));
		assertEquals("order-1", prefs.getString("premiumOrderId", null));
		assertEquals(View.VISIBLE, p.findViewById(R.id.premium_zonepremium).getVisibility());
		// The upload is filed under the order id, so cloud_order-1.json must hold the animal that
		// was saved before the purchase.
		assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "cloud_order-1.json").toPath())).contains("\"Rex\""));

		// create() alone is enough to check that the ad view is gone for a paid user.
		MainActivity m = Robolectric.buildActivity(MainActivity.class).create().get();
		assertEquals(View.GONE, m.findViewById(R.id.adView).getVisibility());
		m.findViewById(R.id.main_add).performClick();
		// Rex already exists, so the name dialog opening shows that a paid user may add a further
		// animal.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.add_animal_name));
	}

	@Test
	public void saveToCloudThenRestore() throws Exception {
		// Writes the paid state directly, without going through Buy.
		TestSupport.setPremium(ctx, "order-2");
		animals("Mia");
		Animals.getInstance(ctx).getItem(0).nickname = "Mimi";
		Premium p = premium();
		// the order id and the records travel over TLS only: plain HTTP leads nowhere here
		System.setProperty("http.proxyPort", "1");
		click(p, R.id.premium_saveToCloud, true);
		assertToast(R.string.savetocloudsuccess);

		// Erasing local data first means the restored nickname can only come from what the server
		// kept.
		Animals.getInstance(ctx).eraseAll(ctx);
		click(p, R.id.premium_restoreFromCloud, true);
		assertToast(R.string.restorefromcloudsuccess);
		assertEquals(1, Animals.getInstance(ctx).size());
		assertEquals("Mimi", Animals.getInstance(ctx).getItem(0).nickname);
	}

	@Test
	public void clientIdFetchedShownAndKept() throws Exception {
		TestSupport.setPremium(ctx, "order-3");
		Premium p = premium();
		TextView tv = p.findViewById(R.id.premium_clientID);
		// No client id is known before the first server call.
		assertEquals("", tv.getText().toString());
		click(p, R.id.premium_saveToCloud, true);
		String id = prefs.getString("premiumClientId", "");
		assertFalse(id.isEmpty());
		assertEquals(id, tv.getText().toString());
		// A second save must reuse the stored id rather than fetch a new one.
		click(p, R.id.premium_saveToCloud, true);
		assertEquals(id, prefs.getString("premiumClientId", ""));
		assertEquals(id, tv.getText().toString());
	}

	@Test
	public void forceRefreshAddsServerLinesToTheirAnimals() throws Exception {
		TestSupport.setPremium(ctx, "order-4");
		// The client id selects which lines_ file the server answers with, here lines_c1.json.
		prefs.edit().putString("premiumClientId", "c1").commit();
		animals("Rex", "Mia");
		// The lines are written with single quotes, which replace turns into JSON. name is the
		// animal's index in the store. type picks the record kind, as the asserts below show: 1
		// treatment, 2 intervention, 3 vaccine, 4 appointment, 5 dewormer.
		Files.write(new File(tmp.getRoot(), "lines_c1.json").toPath(), ("["
				+ "{'line':{'type':3,'name':1,'datestart':'2024-05-02','titre':'Lepto','rage':true,'poids':4.2}},"
				+ "{'line':{'type':1,'name':0,'datestart':'2024-05-01','dateend':'2024-05-09','titre':'Drontal','interne':true}},"
				+ "{'line':{'type':5,'name':0,'datestart':'2024-05-03','titre':'Milbemax','liquide':true}},"
				+ "{'line':{'type':2,'name':1,'datestart':'2024-05-04','titre':'Dents'}},"
				+ "{'line':{'type':4,'name':1,'datestart':'2024-05-05','titre':'Visite'}},"
				+ "{'line':{'type':3,'name':7,'datestart':'2024-05-02'}}]").replace('\'', '"').getBytes());
		// Refresh asks for no confirmation, and a successful refresh leaves no toast.
		click(premium(), R.id.premium_forcerefresh, false);
		assertNull(ShadowToast.getTextOfLatestToast());

		TestSupport.reset(); // read back what was saved
		Animal rex = Animals.getInstance(ctx).getItem(0), mia = Animals.getInstance(ctx).getItem(1);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		assertEquals(1, mia.vaccins.size());
		Vaccin v = mia.vaccins.get(0);
		assertTrue(v.rage);
		assertFalse(v.chienLeptospiroses);
		// The vaccine's titre goes into the free-text list, not into a disease flag such as
		// chienLeptospiroses.
		assertEquals(Arrays.asList("Lepto"), v.autres);
		assertEquals(4.2f, v.poids, 0);
		assertEquals(f.parse("2024-05-02").getTime(), v.date);
		Traitement t = rex.traitements.get(0);
		assertEquals("Drontal", t.produits);
		assertTrue(t.interne);
		assertEquals(f.parse("2024-05-09").getTime(), t.endDate);
		assertEquals("Milbemax", rex.vermifuges.get(0).titre);
		assertTrue(rex.vermifuges.get(0).liquide);
		assertEquals("Dents", mia.interventions.get(0).nature);
		assertEquals("Visite", mia.rendezVous.get(0).titre);
		assertTrue(rex.vaccins.isEmpty() && mia.traitements.isEmpty() && rex.interventions.isEmpty());
		// Index 7 is past the two animals, so that line adds neither a record nor an animal.
		assertEquals(2, Animals.getInstance(ctx).size()); // the line for animal 7 is skipped
	}

	@Test
	public void serverTasksShowAnErrorOnBadAnswers() throws Exception {
		animals("Rex");
		Premium p = premium();
		click(p, R.id.premium_saveToCloud, false); // no order id
		// Without an order id, the action stops before its confirmation dialog appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertToast(R.string.Anerroroccured);
		// Clears the last toast, so each assert sees only the message of the action just taken.
		ShadowToast.reset();
		click(p, R.id.premium_restoreFromCloud, false);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertToast(R.string.Anerroroccured);

		TestSupport.setPremium(ctx, "never-saved");
		prefs.edit().putString("premiumClientId", "c2").commit();
		ShadowToast.reset();
		click(p, R.id.premium_restoreFromCloud, true); // nothing stored for the order
		assertToast(R.string.Anerroroccured);
		// A failed restore leaves the local animals untouched.
		assertEquals("Rex", Animals.getInstance(ctx).getItem(0).name);

		// Malformed JSON served for client c2 must make the refresh fail.
		Files.write(new File(tmp.getRoot(), "lines_c2.json").toPath(), "{oops".getBytes());
		ShadowToast.reset();
		click(p, R.id.premium_forcerefresh, false);
		assertToast(R.string.Anerroroccured);

		TestSupport.stopServer(server); // server unreachable
		ShadowToast.reset();
		click(p, R.id.premium_saveToCloud, true);
		assertToast(R.string.Anerroroccured);
	}

	@Test
	public void simpleCryptoIsAesCbcInHex() throws Exception {
		String data = "Rex;vaccin;2024";
		// One key is shorter and one longer than 16 bytes: copyOf pads the first with zero bytes
		// and cuts the second to 16, giving the AES-128 key the expected value is built from.
		for (String pass : new String[] { "key", "a password longer than 16" }) {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(pass.getBytes(), 16), "AES"),
					new IvParameterSpec("0123456789123456".getBytes()));
			String hex = HexFormat.of().formatHex(c.doFinal(data.getBytes()));
			assertEquals(hex, SimpleCrypto.crypt(data, pass));
			// The IV is fixed, so encryption is deterministic and a second call returns the same
			// hex.
			assertEquals(hex, SimpleCrypto.crypt(data, pass));
		}
	}
}
