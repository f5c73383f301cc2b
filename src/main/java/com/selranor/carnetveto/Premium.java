/*
 * Screen for buying the premium upgrade and for backing up or restoring the animal data on a
 * server. On Amazon builds, purchases go through PurchasingManager and an observer, with user and
 * item data requested on each resume; otherwise mHelper runs the purchase flow and reports back to
 * onIabPurchaseFinished. A confirmed purchase reaches hasBecomingPremium. That method uploads the
 * exported animal JSON under the order id and stores isPremium and premiumOrderId in the "prefs"
 * preferences. The save and restore buttons read that stored order id and POST form-encoded data
 * from background tasks. Both tasks share one progress dialog and hide it in onPostExecute, and
 * updateUI switches the visible zone from the stored flag.
 */
package com.selranor.carnetveto;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.selranor.carnetveto.util.IabHelper;
import com.selranor.carnetveto.util.IabResult;
import com.selranor.carnetveto.util.Inventory;
import com.selranor.carnetveto.util.Purchase;
import com.selranor.carnetveto.util.SkuDetails;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

public class Premium extends CarnetVetoActivity implements IabHelper.OnIabPurchaseFinishedListener {

	private TextView tvPremiumButton, tvClientID;
	/**
	 * Shared by both cloud tasks: showProgressDialog replaces it and each task's onPostExecute
	 * dismisses it.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();

		// Amazon purchase results arrive through the registered observer, not through
		// onIabPurchaseFinished.
		if (isFromAmazon()) {
			PurchasingManager
					.registerObserver(new MyPurchasingObserver(Premium.this));
		}
	}

	private void init() {
		setContentView(R.layout.premium);

		tvPremiumButton = (TextView) findViewById(R.id.premium_becomepremiumbutton);
		tvClientID = (TextView) findViewById(R.id.premium_clientID);

		tvPremiumButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isFromAmazon()) {
					String requestId = PurchasingManager
							.initiatePurchaseRequest("com.selranor.carnetveto.premium");
					log("requestId:" + requestId);
				} else {
					try {
						// Arguments are the SKU, request code 21, this activity as the finish
						// listener and a developer payload string; an IllegalStateException from
						// the helper only produces an error toast.
						mHelper.launchPurchaseFlow(Premium.this,
								"com.selranor.carnetveto.premium", 21,
								Premium.this, "Thaï");
					} catch (IllegalStateException e) {
						toast(getString(R.string.Anerroroccured));
					}
				}
			}
		});

		findViewById(R.id.premium_saveToCloud).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						saveToCloud(v);
					}
				});
		findViewById(R.id.premium_restoreFromCloud).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						restoreFromCloud(v);
					}
				});
		findViewById(R.id.premium_forcerefresh).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Starts a GetNewLines task with no arguments each time the button is
						// tapped.
						new GetNewLines().execute();
					}
				});

		updateUI();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-inflates the layout and rebinds every listener, so the view fields point at the new
		// views after a configuration change.
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repeated on every resume so the Amazon observer gets fresh user id and item data for the
		// single premium SKU.
		if (isFromAmazon()) {
			PurchasingManager.initiateGetUserIdRequest();
			Set<String> skuSet = new HashSet<String>();
			skuSet.add("com.selranor.carnetveto.premium");
			PurchasingManager.initiateItemDataRequest(skuSet);
		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		log("Purchase finished: " + result + ", purchase: " + purchase);
		// Results are ignored once mHelper is null; failures and payload mismatches only toast and
		// change no state.
		if (mHelper == null) {
			return;
		} else if (result.isFailure()) {
			toast("Error purchasing: " + result);
			return;
		} else {
			if (!verifyDeveloperPayload(purchase)) {
				toast("Error purchasing. Authenticity verification failed.");
				return;
			}
			// Only the premium SKU triggers the upgrade; a successful purchase of any other SKU is
			// logged and otherwise ignored.
			if (purchase.getSku().equals("com.selranor.carnetveto.premium")) {
				hasBecomingPremium(purchase.getOrderId());
			}
		}

	}

	@Override
	protected void hasBecomingPremium(String orderID) {
		// Steps run in order: superclass handling, blocking dialog, upload start, thank-you toast,
		// UI refresh, then the two preference writes. The upload runs in the background, so the
		// preferences are committed before it finishes.
		super.hasBecomingPremium(orderID);
		showProgressDialog();

		String sToSave = Animals.getInstance(getApplicationContext())
				.exportJson(getApplicationContext());
		// Argument order matters: SaveToCloud reads the order id at index 0 and the JSON at index
		// 1.
		new SaveToCloud().execute(orderID, sToSave);

		log("Purchase is premium upgrade. Congratulating user.");
		toastlong(getString(R.string.Thankyouforpremium));
		updateUI();
		// Two separate commits; restoreFromCloud and saveToCloud need premiumOrderId, and updateUI
		// reads isPremium.
		getSharedPreferences("prefs", 0).edit()
				.putBoolean("isPremium", true).commit();
		getSharedPreferences("prefs", 0).edit()
				.putString("premiumOrderId", orderID).commit();
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		super.onQueryInventoryFinished(result, inventory);
		updateUI();
		// Show the premium price on the button
		if (inventory != null) {
			SkuDetails premiumDetails = inventory
					.getSkuDetails("com.selranor.carnetveto.premium");
			if (premiumDetails != null) {
				log(premiumDetails.getTitle() + ";"
						+ premiumDetails.getPrice() + ";"
						+ premiumDetails.getSku());
				// The button shows the localized label with the store price on a second line.
				tvPremiumButton.setText(getString(R.string.Becomepremium)
						+ "\n" + premiumDetails.getPrice());

				// Get premium id client
				new GetPremiumClientId().execute();
			}
		}
	}

	/**
	 * Any earlier dialog is dismissed first so that only one is shown; the new one is
	 * indeterminate and not cancelable, so it stays until hideProgressDialog runs.
	 */
	private void showProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = ProgressDialog.show(this, getString(R.string.Loading),
				getString(R.string.Pleasewait), true, false);
	}

	private void hideProgressDialog() {
		// The field is not cleared, so a later call dismisses the same dialog again.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Takes the order id as its only parameter and yields the raw response body, or null if any
	 * step threw.
	 */
	private class RestoreFromCloud extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... urls) {
			String result = null;
			try {
				String sOrderId = urls[0];

				String parameters = "";
				// String.valueOf turns a null order id into the text "null" rather than failing.
				parameters += "ORDER_ID=" + URLEncoder.encode(String.valueOf(sOrderId), "UTF-8");

				String strURL = "https://cloud.example/restoreFromCloud.php";
				URL url = new URL(strURL);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				// Connect and read each wait up to 60 seconds before throwing, which ends with a
				// null result.
				connection.setConnectTimeout(60000);
				connection.setReadTimeout(60000);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				// Needed before getOutputStream so the form body can be sent with the POST.
				connection.setDoOutput(true);
				OutputStreamWriter request = new OutputStreamWriter(connection
						.getOutputStream());

				request.write(parameters);
				request.flush();
				request.close();
				InputStreamReader inputStreamReader = new InputStreamReader(
						connection.getInputStream());
				BufferedReader input = new BufferedReader(inputStreamReader);
				StringBuffer stringBuffer = new StringBuffer();
				String inputLine;

				// readLine strips line terminators, so a multi-line response is joined with no
				// separators.
				while ((inputLine = input.readLine()) != null) {
					stringBuffer.append(inputLine);
				}

				input.close();
				inputStreamReader.close();

				result = stringBuffer.toString();

				log("RESTORE FROM CLOUD");

			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onPostExecute(String result) {
			hideProgressDialog();
			log(result);
			boolean isOK = false;
			// A null or whitespace-only body counts as failure; otherwise the body is URL-decoded
			// and importJson's boolean decides which toast is shown.
			if (result != null && !result.trim().isEmpty()) {
				try {
					String decoded = URLDecoder.decode(result, "UTF-8");
					isOK = Animals.getInstance(getApplicationContext())
							.importJson(getApplicationContext(), decoded);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if (isOK) {
				toast(getString(R.string.restorefromcloudsuccess));
			} else {
				toast(getString(R.string.Anerroroccured));
			}
		}
	}

	/**
	 * Same request pattern as RestoreFromCloud but with two parameters: order id, then the JSON
	 * text.
	 */
	private class SaveToCloud extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... urls) {
			String result = null;
			try {
				String sOrderId = urls[0];
				String sToSave = urls[1];

				String parameters = "";
				parameters += "ORDER_ID=" + URLEncoder.encode(String.valueOf(sOrderId), "UTF-8");
				// Builds a body such as ORDER_ID=a%20b&JSON=%7B...%7D, with both values
				// URL-encoded as UTF-8.
				parameters += "&JSON=" + URLEncoder.encode(String.valueOf(sToSave), "UTF-8");

				log(parameters);

				String strURL = "https://cloud.example/saveToCloud.php";
				URL url = new URL(strURL);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setConnectTimeout(60000);
				connection.setReadTimeout(60000);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				connection.setDoOutput(true);
				OutputStreamWriter request = new OutputStreamWriter(connection
						.getOutputStream());

				request.write(parameters);
				request.flush();
				request.close();
				InputStreamReader inputStreamReader = new InputStreamReader(
						connection.getInputStream());
				BufferedReader input = new BufferedReader(inputStreamReader);
				StringBuffer stringBuffer = new StringBuffer();
				String inputLine;

				while ((inputLine = input.readLine()) != null) {
					stringBuffer.append(inputLine);
				}

				input.close();
				inputStreamReader.close();

				result = stringBuffer.toString();

				log("SAVE TO CLOUD");

			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onPostExecute(String result) {
			hideProgressDialog();
			log(result);
			// Any non-null body, even an empty one, is reported as success; the response content
			// is not examined.
			if (result != null) {
				toast(getString(R.string.savetocloudsuccess));
			} else {
				toast(getString(R.string.Anerroroccured));
			}

			// Runs after every save, whatever the outcome.
			new GetPremiumClientId().execute();
		}
	}

	public void saveToCloud(View v) {
		// The export and order id are captured before the dialog appears, so OK uploads this
		// snapshot.
		final String sToSave = Animals.getInstance(getApplicationContext())
				.exportJson(getApplicationContext());
		final String sOrderId = getSharedPreferences("prefs", 0).getString("premiumOrderId", null);
		
		log(sToSave);

		// Without an export or a stored order id (never purchased, or prefs cleared) only an error
		// toast is shown.
		if (sToSave != null && sOrderId != null) {
			AlertDialog.Builder bSaveToCloud = new AlertDialog.Builder(Premium.this);
			bSaveToCloud.setNegativeButton(getString(R.string.Cancel), null);
			bSaveToCloud.setPositiveButton(getString(android.R.string.ok), new AlertDialog.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showProgressDialog();
							new SaveToCloud().execute(sOrderId, sToSave);
						}
					});
			bSaveToCloud.setMessage(getString(R.string.savetocloudconfirmation));
			bSaveToCloud.setCancelable(true);
			AlertDialog adSaveToCloud = bSaveToCloud.create();
			// Called before show, as window features must be requested before the dialog's content
			// is created.
			adSaveToCloud.requestWindowFeature(Window.FEATURE_NO_TITLE);

			adSaveToCloud.show();

		} else {
			toast(getString(R.string.Anerroroccured));
		}
	}

	public void restoreFromCloud(View v) {
		// The order id is the only key sent to the server for restoring.
		final String sOrderId = getSharedPreferences("prefs", 0).getString("premiumOrderId", null);

		if (sOrderId != null) {
			AlertDialog.Builder bRestoreFromCloud = new AlertDialog.Builder(Premium.this);
			bRestoreFromCloud.setNegativeButton(getString(R.string.Cancel), null);
			bRestoreFromCloud.setPositiveButton(getString(android.R.string.ok), new AlertDialog.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showProgressDialog();
							new RestoreFromCloud().execute(sOrderId);
						}
					});
			bRestoreFromCloud.setMessage(getString(R.string.restorefromcloudconfirmation));
			bRestoreFromCloud.setCancelable(true);
			AlertDialog adRestoreFromCloud = bRestoreFromCloud.create();
			adRestoreFromCloud.requestWindowFeature(Window.FEATURE_NO_TITLE);

			adRestoreFromCloud.show();
		} else {
			toast(getString(R.string.Anerroroccured));
		}
	}

	@Override
	protected void hasFetchClientId() {
		super.hasFetchClientId();
		// Refreshes so the premium zone shows the client id that was just fetched.
		updateUI();
	}
	
	/**
	 * Posts to the UI thread so background callbacks can call it; the client id is shown only in
	 * the premium zone, and an empty string is shown when none is stored.
	 */
	private void updateUI() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (getSharedPreferences("prefs", 0).getBoolean("isPremium",
						false)) {
					findViewById(R.id.premium_zoneNOTpremium).setVisibility(
							View.GONE);
					findViewById(R.id.premium_zonepremium).setVisibility(
							View.VISIBLE);

					String clientId = getSharedPreferences("prefs", 0)
							.getString("premiumClientId", "");
					tvClientID.setText(clientId);
				} else {
					findViewById(R.id.premium_zoneNOTpremium).setVisibility(
							View.VISIBLE);
					findViewById(R.id.premium_zonepremium).setVisibility(
							View.GONE);
				}
			}
		});
	}

}
