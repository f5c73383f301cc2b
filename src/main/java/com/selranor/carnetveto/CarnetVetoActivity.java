/*
 * Base activity that holds the billing setup, reminders and the server calls, all sharing the
 * "prefs" shared preferences. onCreate builds the billing helper and starts its asynchronous
 * setup; only a successful setup queries the inventory, whose answer writes isPremium and
 * premiumOrderId. addEventToRemember turns a future record date into an alarm for AlarmReceiver.
 * The two AsyncTasks both go through post(): GetPremiumClientId sends the stored order id and
 * stores the answer as premiumClientId, and GetNewLines sends that client id with the animal names
 * and merges the returned lines into the animals before saving them. GetNewLines therefore depends
 * on a client id that an earlier GetPremiumClientId stored.
 */
package com.selranor.carnetveto;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selranor.carnetveto.util.IabHelper;
import com.selranor.carnetveto.util.IabResult;
import com.selranor.carnetveto.util.Inventory;
import com.selranor.carnetveto.util.Purchase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Base of every activity: toasts, store detection, Google billing setup (premium restored from
 * the inventory), reminders and the premium tasks talking to the cloud server.
 */
public class CarnetVetoActivity extends ActionBarActivity implements IabHelper.QueryInventoryFinishedListener {

	/**
	 * Created in onCreate and set to null in onDestroy; setup finishes asynchronously, so
	 * callbacks test it against null before use.
	 */
	protected IabHelper mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHelper = new IabHelper(this, Animals.PUBLIC_KEY1);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {
				log("Setup finished: " + result);
				// The helper is gone when the activity was destroyed in the meantime.
				if (result.isSuccess() && mHelper != null) {
					// The activity is its own inventory listener, so the answer arrives in
					// onQueryInventoryFinished.
					mHelper.queryInventoryAsync(CarnetVetoActivity.this);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulling the field after dispose is what the setup callback checks, so a setup answer
		// that arrives late never queries a disposed helper.
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
	}

	protected void log(String s) {
	}

	protected void toast(String s) {
		// A null message returns early instead of being passed to Toast.makeText.
		if (s == null)
			return;
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}

	protected void toastlong(String s) {
		if (s == null)
			return;
		Toast.makeText(this, s, Toast.LENGTH_LONG).show();
	}

	/**
	 * True when the app was installed by Amazon's store.
	 */
	protected boolean isFromAmazon() {
		return "com.amazon.venezia".equals(getPackageManager().getInstallerPackageName(getPackageName()));
	}

	/**
	 * The page of this app in the store it came from.
	 */
	protected String getStoreUrl() {
		// A null installer also fails the equals test, so apps with no known installer get the
		// market link.
		if (isFromAmazon()) {
			return "amzn://apps/android?p=" + getPackageName();
		}
		return "market://details?id=" + getPackageName();
	}

	/**
	 * Restores premium when the inventory holds a verified premium purchase.
	 */
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		log("Query inventory finished: " + result);
		// A failed query leaves the stored flags alone; this method can set premium but never
		// clears it.
		if (result.isSuccess()) {
			Purchase premiumPurchase = inventory.getPurchase("com.selranor.carnetveto.premium");
			// The premium SKU must be present and its payload must pass verifyDeveloperPayload;
			// either failing keeps the current preferences.
			if (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase)) {
				// Writes the same two keys as hasBecomingPremium; the order id saved here is what
				// GetPremiumClientId sends later.
				getSharedPreferences("prefs", 0).edit()
						.putBoolean("isPremium", true)
						.putString("premiumOrderId", premiumPurchase.getOrderId()).commit();
			}
		}
	}

	/**
	 * Checks the payload that Premium sends with the purchase.
	 */
	protected boolean verifyDeveloperPayload(Purchase p) {
		// equals is called on the constant, so a null payload returns false instead of throwing.
		return "Thaï".equals(p.getDeveloperPayload());
	}

	/**
	 * Called by the purchase paths; for Amazon, MyPurchasingObserver passes the receipt's purchase
	 * token as orderID. commit writes synchronously, before the next task reads the keys.
	 */
	protected void hasBecomingPremium(String orderID) {
		getSharedPreferences("prefs", 0).edit()
				.putBoolean("isPremium", true)
				.putString("premiumOrderId", orderID).commit();
	}

	/**
	 * Called once GetPremiumClientId has its answer.
	 */
	protected void hasFetchClientId() {
	}

	/**
	 * Called after the avatar of the animal changed.
	 */
	public void reloadAvatar() {
	}

	/**
	 * Sets an alarm at a future date; AlarmReceiver then posts a notification naming the kind of
	 * record and the animal. type_server: 1 treatment, 2 intervention, 3 vaccine, 4 appointment,
	 * 5 dewormer.
	 */
	public void addEventToRemember(int type_server, String name, long date) {
		// Dates at or before now are dropped, so an old record never fires an alarm at once.
		if (date <= System.currentTimeMillis())
			return;

		int kind;
		switch (type_server) {
		case 1:
			kind = R.string.Traitements;
			break;
		case 2:
			kind = R.string.Intervention;
			break;
		case 3:
			kind = R.string.Vaccins;
			break;
		case 4:
			kind = R.string.Rendez_vous;
			break;
		case 5:
			kind = R.string.vermifuge;
			break;
		// An unknown type code returns before any intent or alarm is built.
		default:
			return;
		}

		AlarmObject alarmObject = new AlarmObject();
		// The text is the kind label, then the CVdeuxpoints string, then the name; for type 3 and
		// Rex that is the vaccine label, the separator, then Rex.
		alarmObject.textToDisplay = getString(kind) + getString(R.string.CVdeuxpoints) + name;

		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.putExtra(BundleString.alarmObject, alarmObject);

		// Extras do not tell PendingIntents apart: the request code does, so each reminder keeps
		// its own alarm and an unchanged record replaces its own.
		int requestCode = (type_server + ";" + name + ";" + date).hashCode();
		// FLAG_UPDATE_CURRENT puts the new extras into an existing PendingIntent with the same
		// request code, so scheduling the same reminder again refreshes its text.
		PendingIntent pi = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device. An alarm already set for an equal
		// PendingIntent is replaced, not doubled.
		alarmManager.set(AlarmManager.RTC_WAKEUP, date, pi);
		log("alarm: " + alarmObject.textToDisplay + " at " + date);
	}

	/**
	 * Posts the form-encoded parameters to the cloud server and returns its answer, lines joined.
	 */
	private static String post(String strURL, String parameters) throws IOException {
		// Each of the connect and read timeouts is one minute. An HTTP error status makes
		// getInputStream throw, so failures reach the caller as IOException.
		HttpURLConnection connection = (HttpURLConnection) new URL(strURL).openConnection();
		connection.setConnectTimeout(60000);
		connection.setReadTimeout(60000);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setDoOutput(true);
		// The body goes out in the platform default charset; URLEncoder output is plain ASCII, so
		// the parameters are sent unchanged.
		OutputStreamWriter request = new OutputStreamWriter(connection.getOutputStream());
		request.write(parameters);
		request.close();
		BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		StringBuffer stringBuffer = new StringBuffer();
		String inputLine;
		while ((inputLine = input.readLine()) != null) {
			// readLine strips line breaks, so the lines of a multi-line answer are concatenated
			// with no separator.
			stringBuffer.append(inputLine);
		}
		input.close();
		return stringBuffer.toString();
	}

	protected class GetPremiumClientId extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... urls) {
			// Stays null when any step throws, and onPostExecute treats that as no answer.
			String result = null;
			try {
				String sOrderId = getSharedPreferences("prefs", 0).getString("premiumOrderId", null);

				String parameters = "";
				parameters += "ORDER_ID=" + URLEncoder.encode(String.valueOf(sOrderId), "UTF-8");

				result = post("https://cloud.example/getPremiumClientId.php", parameters);

				log("GET PREMIUM CLIENT ID");

			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onPostExecute(String result) {
			log(result);
			// A null or blank answer keeps whatever client id was stored before; hasFetchClientId
			// runs in every case, so subclasses always hear back.
			if (result != null && !result.trim().isEmpty()) {
				getSharedPreferences("prefs", 0).edit()
						.putString("premiumClientId", result).commit();
			}
			hasFetchClientId();
		}
	}

	protected class GetNewLines extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... urls) {
			String result = null;
			try {
				// This is the id GetPremiumClientId stored, so that task must have succeeded
				// earlier for a real id to go out.
				String sClientId = getSharedPreferences("prefs", 0).getString("premiumClientId", null);
				String sNames = Animals.getInstance(getApplicationContext()).getNames();

				String parameters = "";
				// Each value is URL-encoded and joined with & as a form field, matching the
				// Content-Type that post sets.
				parameters += "CLIENT_ID=" + URLEncoder.encode(String.valueOf(sClientId), "UTF-8");
				parameters += "&NAMES=" + URLEncoder.encode(String.valueOf(sNames), "UTF-8");

				log(parameters);

				result = post("https://cloud.example/getNewLines.php", parameters);

				log("GET NEW LINES");

			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Each line becomes a new record of its type on the animal at position name in the names
		 * sent. Lines with an unknown animal or type are skipped.
		 */
		protected void onPostExecute(String result) {
			log(result);
			boolean isOK = false;
			// A null answer skips parsing and ends in the error toast below.
			if (result != null) {
				try {
					ObjectMapper mapper = new ObjectMapper();
					// Extra fields in the server's JSON are ignored instead of failing the whole
					// batch.
					mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					List<LineFromServer> lines = mapper.readValue(result,
							new TypeReference<List<LineFromServer>>() {
							});

					// Dates come as yyyy-MM-dd and parse to local midnight; Locale.US keeps the
					// parsing independent of the device language.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
					Animals animals = Animals.getInstance(getApplicationContext());

					for (LineFromServer lineFromServer : lines) {
						JsonFromServer line = lineFromServer.line;
						Animal animal = animals.getItem(line.name);
						if (animal == null)
							continue;

						// A malformed date throws and stops the loop. Lines added before it stay
						// in memory, but save is skipped and the error toast shows.
						long date = sdf.parse(line.datestart).getTime();

						switch (line.type) {
						case 1:
							Traitement traitement = new Traitement();
							traitement.date = date;
							traitement.poids = line.poids;
							traitement.produits = line.titre;
							traitement.commentaire = line.commentaires;
							traitement.periodicite = line.periodicite;
							traitement.interne = line.interne;
							// dateend is optional; a blank value leaves endDate at 0, which means
							// no end.
							if (line.dateend != null && !line.dateend.trim().isEmpty()) {
								traitement.endDate = sdf.parse(line.dateend).getTime();
							}
							animal.traitements.add(traitement);
							// Sorting after each add keeps every record list in the date order
							// that each type's compareTo defines.
							Collections.sort(animal.traitements);
							break;
						case 2:
							Intervention intervention = new Intervention();
							intervention.date = date;
							intervention.poids = line.poids;
							intervention.nature = line.titre;
							intervention.commentaire = line.commentaires;
							animal.interventions.add(intervention);
							Collections.sort(animal.interventions);
							break;
						case 3:
							Vaccin vaccin = new Vaccin();
							vaccin.date = date;
							vaccin.poids = line.poids;
							vaccin.commentaire = line.commentaires;
							vaccin.rappel = line.rappel;
							vaccin.chatTyphus = line.chatTyphus;
							vaccin.chatCoryza = line.chatCoryza;
							vaccin.chatChlamydiose = line.chatChlamydiose;
							vaccin.chatLeucose = line.chatLeucose;
							vaccin.chienCarre = line.chienCarre;
							vaccin.chienHepatite = line.chienHepatite;
							vaccin.chienParvovirose = line.chienParvovirose;
							vaccin.chienParainfluenza = line.chienParainfluenza;
							vaccin.chienLeptospiroses = line.chienLeptospiroses;
							vaccin.rage = line.rage;
							// titre is the only free-text vaccine name; it goes to autres trimmed,
							// and only when it is not blank.
							if (line.titre != null && !line.titre.trim().isEmpty()) {
								vaccin.autres.add(line.titre.trim());
							}
							animal.vaccins.add(vaccin);
							Collections.sort(animal.vaccins);
							break;
						case 4:
							RendezVous rendezVous = new RendezVous();
							rendezVous.date = date;
							rendezVous.poids = line.poids;
							rendezVous.titre = line.titre;
							animal.rendezVous.add(rendezVous);
							Collections.sort(animal.rendezVous);
							break;
						case 5:
							Vermifuge vermifuge = new Vermifuge();
							vermifuge.date = date;
							vermifuge.poids = line.poids;
							vermifuge.titre = line.titre;
							vermifuge.liquide = line.liquide;
							animal.vermifuges.add(vermifuge);
							Collections.sort(animal.vermifuges);
							break;
						default:
							break;
						}
					}

					// Saved once after the whole batch, not per line, so a failure part-way leaves
					// storage as it was.
					animals.save(getApplicationContext());
					isOK = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Shows for a null answer and for any exception while parsing, merging or saving.
			if (!isOK) {
				toast(getString(R.string.Anerroroccured));
			}
		}
	}
}
