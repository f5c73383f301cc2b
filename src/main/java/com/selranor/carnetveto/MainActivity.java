/*
 * Shows the list of stored animals and is the app's hub for adding, renaming, removing, importing,
 * exporting and sharing them. The anonymous adapter reads every row straight from the Animals
 * singleton, so each change made through Animals is followed by notifyDataSetChanged to redraw.
 * onCreate builds the screen via init, asks for a first animal when the list is empty, fetches a
 * server message in the background, may ask for a store rating, and offers to import a file the
 * activity was opened with. Import enters either through that view intent or through a content
 * picker whose result comes back to onActivityResult, and both paths end in Animals.importJson.
 */
package com.selranor.carnetveto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class MainActivity extends CarnetVetoActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private ListView listView;
    private AdView adView;
    /**
     * Kept as fields because the buttons inside each dialog are wired before the dialog is
     * created, so their handlers reach the dialog through the field, which is assigned before
     * show().
     */
    private AlertDialog adAddAnimal,adEditAnimal;
    /**
     * Holds no data of its own: count and items are read from Animals on every call, which is why
     * each add, remove, rename or import must call notifyDataSetChanged. Every row reports id 0.
     */
    private BaseAdapter adapter=new BaseAdapter() {

	public Object getItem(int position) {
	    return Animals.getInstance(getApplicationContext()).getItem(position);
	}

	public long getItemId(int position) {
	    return 0;
	}

	public int getCount() {
	    return Animals.getInstance(getApplicationContext()).size();
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
	    final Animal animal=(Animal)getItem(position);
	    // A null animal leaves the row unbound and returns convertView as passed, which may be
	    // null.
	    if(null!=animal){
		ViewHolder vh;
		// Inflates and caches the child views only for a fresh row; recycled rows reuse the
		// ViewHolder stored in their tag.
		if(null==convertView){
		    convertView=getLayoutInflater().inflate(R.layout.main_list_element,parent,false);
		    vh=new ViewHolder();
		    vh.name=(TextView)convertView.findViewById(R.id.name);
		    vh.photo=(ImageView)convertView.findViewById(R.id.photo);
		    vh.remove=convertView.findViewById(R.id.main_list_element_remove);
		    vh.edit=convertView.findViewById(R.id.main_list_element_edit);
		    vh.editzone=convertView.findViewById(R.id.main_list_element_editzone);
			vh.birthday=(TextView)convertView.findViewById(R.id.birthday);
			vh.poids=(TextView)convertView.findViewById(R.id.poids);
		    convertView.setTag(vh);
		}
		else{
		    vh =(ViewHolder)convertView.getTag();
		}
			
		// A blank or whitespace-only nickname is ignored, so the row shows "Rex" rather than "Rex
		// ()"; a set nickname gives "Rex (Bobby)".
		if(null!=animal.nickname&&animal.nickname.trim().length()>0){
			vh.name.setText(new StringBuilder(String.valueOf(animal.name)).append(" (").append(animal.nickname).append(")").toString());
		}
		else{
			vh.name.setText(animal.name);
		}
		
		// A birthday of 0 means none is recorded, and the field is hidden.
		if(0!=animal.birthday){
			vh.birthday.setVisibility(View.VISIBLE);
			vh.birthday.setText(Utils.formatYMJ(animal.birthday,getApplicationContext()));
		}
		else{
			vh.birthday.setVisibility(View.GONE);
		}
		
		// Only a positive last weight is shown, e.g. 4.5 renders as "4.5" followed by a space and
		// the kg string; 0 or less hides the field.
		final float poids=animal.getLastPoids();
		if(poids>0){
			vh.poids.setVisibility(View.VISIBLE);
			vh.poids.setText(new StringBuilder().append(poids).append(" ").append(getString(R.string.kg)).toString());
		}
		else{
			vh.poids.setVisibility(View.GONE);
		}
		
		// Reset to the placeholder first so a recycled row does not keep the previous animal's
		// picture; CacheAvatar.loadBitmap may then replace it, keyed by the animal's name.
		vh.photo.setImageResource(R.drawable.ic_unknown);
		CacheAvatar.loadBitmap(getApplicationContext(), animal.name, vh.photo);
		
		vh.remove.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					
                    AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);
                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// remove returns null when nothing was removed, which shows the error
							// toast; otherwise the list is saved and redrawn, and removing the
							// last animal reopens the add dialog, which then cannot be cancelled.
							if(null!=Animals.getInstance(getApplicationContext()).remove(position)){
								Animals.getInstance(getApplicationContext()).save(getApplicationContext());
								adapter.notifyDataSetChanged();
								if(Animals.getInstance(getApplicationContext()).size()==0){
									addAnimal();
								}
							}
							else{
								toast(getString(R.string.Anerroroccured));
							}
						}
					});
                    builder.setNegativeButton(getString(R.string.Cancel),null);
                    builder.setMessage(new StringBuilder().append(getString(R.string.Warning)).append("\n").append(getString(R.string.Deleteprofilconfirmation,animal.name)).toString());
                    builder.setCancelable(true);
                    final AlertDialog ad=builder.create();
                    ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    ad.setCancelable(true);
                    ad.setCanceledOnTouchOutside(true);
                    
                    runOnUiThread(new Runnable(){

						@Override
						public void run()
						{
							ad.show();
						}
					});
				}
				
			});
			
			vh.edit.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					AlertDialog.Builder b=new AlertDialog.Builder(MainActivity.this);
		    		View view=getLayoutInflater().inflate(R.layout.edit_animal,null,false);
		    		b.setView(view);

		    		// Pre-filled with the current name; the edit only goes through if the trimmed
		    		// text is non-empty and changeName accepts it.
		    		final EditText name=(EditText)view.findViewById(R.id.edit_animal_name);
		    		name.setText(animal.name);

		    		view.findViewById(R.id.edit_animal_cancel).setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v)
							{
								adEditAnimal.dismiss();
							}
						});

		    		b.setCancelable(true);
					
		    		view.findViewById(R.id.edit_animal_ok).setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v)
							{
								final String sName=name.getText().toString();
								if(null!=sName&&sName.trim().length()>0){
									// A false result from changeName is reported as a name already
									// in use.
									if(Animals.getInstance(getApplicationContext()).changeName(getApplicationContext(),position,sName)){
										adEditAnimal.dismiss();
										adapter.notifyDataSetChanged();
									}
									else{
										toast(getString(R.string.Alreadypresentname));
									}
								}
								else{
									toast(getString(R.string.Incorrectname));
								}
							}
						});

		    		adEditAnimal=b.create();
		    		adEditAnimal.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    		adEditAnimal.setCancelable(true);
		    		adEditAnimal.setCanceledOnTouchOutside(true);
		    		adEditAnimal.show();
				}
				
			});
			
			vh.editzone.setVisibility(View.VISIBLE);
	    }
	    
	    return convertView;
	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();

        // With no animals stored, the user is sent straight to the add dialog, which addAnimal
        // makes non-cancellable in this case.
        if(Animals.getInstance(getApplicationContext()).size()==0){
            addAnimal();
        }

        // Posts the device language as a form field (e.g. "LANG=fr") and collects the reply with
        // line breaks dropped. Any exception leaves the result null, so onPostExecute shows
        // nothing; only a non-blank reply is displayed as a long toast.
        new AsyncTask<String,Void,String>(){

			@Override
			protected String doInBackground(String[] params)
			{
				String result=null;
				try
				{
					String parameters="";
					parameters+=new StringBuilder().append("LANG=").append(Locale.getDefault().getLanguage()).toString();
					String strURL="http://carnet.example/messages.php";
					URL url=new URL(strURL);
					HttpURLConnection conn=(HttpURLConnection)url.openConnection();
					conn.setConnectTimeout(60000);
					conn.setReadTimeout(60000);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.setDoOutput(true);
					OutputStreamWriter request=new OutputStreamWriter(conn.getOutputStream());
					request.write(parameters);
					request.flush();
					request.close();    
					String line=null;
					InputStreamReader input=new InputStreamReader(conn.getInputStream());
					BufferedReader reader=new BufferedReader(input);
					StringBuffer str=new StringBuffer();
					while((line=reader.readLine())!=null){
						str.append(line);
					}

					reader.close();
					input.close();
					result=str.toString();
					log("CHECK MESSAGES");
				}
				catch (Exception e)
				{e.printStackTrace();}

				return result;
			}

			@Override
			protected void onPostExecute(String result)
			{
				log(result);
				if(null!=result&&!result.trim().isEmpty()){
					toastlong(result);
				}
			}
		}.execute("");
		
		// Counts launches in the "prefs" file; from the third launch on (count above 2) the rating
		// prompt becomes possible.
		getSharedPreferences("prefs",MODE_PRIVATE).edit().putInt("launchCount",getSharedPreferences("prefs",MODE_PRIVATE).getInt("launchCount",0)+1).commit();
		if(getSharedPreferences("prefs",MODE_PRIVATE).getInt("launchCount",0)>2){
			// Unless the user chose "never", the prompt fires only when the current millisecond
			// count is divisible by 5, i.e. on about one eligible launch in five.
			if(!getSharedPreferences("prefs",MODE_PRIVATE).getBoolean("neverRememberVotePlayStore",false) && System.currentTimeMillis()%5==0){
				votePlayStore();
			}		
		}
		
			final Intent intent = getIntent();
			final String action = intent.getAction();
			// When the activity is opened to view a file, the user must confirm before
			// importConfirm reads it.
			if(Intent.ACTION_VIEW.equals(action) && intent.getData()!=null){
				final AlertDialog.Builder bImport=new AlertDialog.Builder(this);
				bImport.setNegativeButton(getString(R.string.Cancel),null);
				bImport.setPositiveButton(getString(android.R.string.ok),new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							
							importConfirm(intent);
						}
					});
				bImport.setMessage(getString(R.string.confirmationimport));
				bImport.setCancelable(true);

				AlertDialog adImport=bImport.create();
				adImport.requestWindowFeature(Window.FEATURE_NO_TITLE);
				adImport.show();
			}
		
    }
	
	/**
	 * Builds the whole screen: content view, list with its adapter and click listeners, the
	 * toolbar buttons, and the banner, which stays hidden for premium users and otherwise is shown
	 * only once an ad loads.
	 */
	private void init(){
		setContentView(R.layout.activity_main);
        listView=(ListView)findViewById(R.id.main_listView1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
        findViewById(R.id.main_add).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				addAnimal();
			}
		});
        adView=(AdView)findViewById(R.id.adView);
        if(getSharedPreferences("prefs",MODE_PRIVATE).getBoolean("isPremium",false)){
            adView.setVisibility(View.GONE);
        }else{
			adView.loadAd(Utils.getAdRequest());
			adView.setAdListener(new AdListener(){

					@Override
					public void onAdLoaded()
					{
						adView.setVisibility(View.VISIBLE);
						log("ad loaded");
					}

					@Override
					public void onAdFailedToLoad(int errorcode)
					{
						adView.setVisibility(View.GONE);
						log(new StringBuilder().append("error Ad : ").append(errorcode).toString());
					}
					
				});
        }

		findViewById(R.id.main_about).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					about();
				}
			});
		findViewById(R.id.main_export).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					export();
				}
			});
		findViewById(R.id.main_import).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					importation();
				}
			});
		findViewById(R.id.main_premium).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					startPremium();
				}
			});
		findViewById(R.id.main_share).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					share();
				}
			});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Re-runs init so the layout is inflated again for the new configuration; this also
		// rebinds the list and buttons and, for non-premium users, requests a new ad.
		init();
	}
    
	/**
	 * Reads the file named by the intent fully into memory and hands the text to importJson. Any
	 * exception, including the refusal below, leaves success false and ends in the error toast.
	 */
	private void importConfirm(Intent intent){
		InputStream in=null;
		boolean success=false;
		try{
			Uri fullFileUri=intent.getData();
			log(fullFileUri.getPath());
			final File importFile=new File(fullFileUri.getPath());
			// A file resolving into the app's own data directory is refused by throwing, which the
			// catch below turns into the error toast.
			if(isInsideAppData(importFile)){
				throw new IOException(importFile.getPath());
			}
			in=new BufferedInputStream(getContentResolver().openInputStream(fullFileUri));

			ByteArrayOutputStream fileContent=new ByteArrayOutputStream();
			byte[] buffer=new byte[1024];
			int read;
			while((read=in.read(buffer))!=-1){
				fileContent.write(buffer,0,read);
			}

			// ByteArrayOutputStream.toString decodes with the platform default charset.
			success=Animals.getInstance(getApplicationContext()).importJson(getApplicationContext(),fileContent.toString());
			adapter.notifyDataSetChanged();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(null!=in){
				try
				{in.close();}
				catch (Exception e)
				{e.printStackTrace();}
			}
		}

		if(!success){
			toast(getString(R.string.Anerroroccured));
		}
	}

	/**
	 * Compares canonical paths so ".." segments and symlinks cannot hide the location. With base
	 * "/data/data/app", "/data/data/app/files/x" matches but "/data/data/appother" does not,
	 * because the prefix must be followed by a separator.
	 */
	private boolean isInsideAppData(File file) throws IOException {
		final String base=new File(getApplicationInfo().dataDir).getCanonicalPath();
		final String path=file.getCanonicalPath();
		return path.equals(base)||path.startsWith(base+File.separator);
	}

    
	/**
	 * Back asks for confirmation and calls finish itself instead of the default behaviour.
	 */
	@Override
	public void onBackPressed()
	{
		AlertDialog.Builder b=new AlertDialog.Builder(this);
		b.setMessage(getString(R.string.areyousuretoexit));
		b.setPositiveButton(getString(android.R.string.ok),new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			});
		b.setNegativeButton(getString(R.string.Cancel),null);
		b.setCancelable(true);
		
		b.show();
	}
	
	/**
	 * Offers three choices: "not now" only closes, "never" stores a flag that stops the
	 * launch-time prompt, and "ok" opens getStoreUrl in a viewer.
	 */
	private void votePlayStore(){
		final AlertDialog.Builder b=new AlertDialog.Builder(this);
		final View view=getLayoutInflater().inflate(R.layout.vote_playstore,null,false);
		b.setView(view);

		final AlertDialog adVote=b.create();
		view.findViewById(R.id.vote_playstore_notnow).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					adVote.dismiss();
				}
			});
		view.findViewById(R.id.vote_playstore_never).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					getSharedPreferences("prefs",MODE_PRIVATE).edit().putBoolean("neverRememberVotePlayStore",true).commit();
					adVote.dismiss();
				}
			});
		view.findViewById(R.id.vote_playstore_ok).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					Intent goToMarket = new Intent(Intent.ACTION_VIEW,Uri.parse(getStoreUrl()));
					startActivity(goToMarket);
					adVote.dismiss();
				}
			});

		adVote.requestWindowFeature(Window.FEATURE_NO_TITLE);
		runOnUiThread(new Runnable(){

				@Override
				public void run()
				{
					adVote.show();
				}
			});
	
	}

    /**
     * Free users who already have an animal get an upsell dialog instead; premium users, or anyone
     * with an empty list, get the name dialog.
     */
    private void addAnimal(){
        if(!getSharedPreferences("prefs",MODE_PRIVATE).getBoolean("isPremium",false) && Animals.getInstance(getApplicationContext()).size()>0){
            AlertDialog.Builder b=new AlertDialog.Builder(this);
            View view=getLayoutInflater().inflate(R.layout.only_for_premium,null,false);
            b.setView(view);
            b.setCancelable(true);

            view.findViewById(R.id.only_for_premium_cancel).setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v)
                    {
                        adAddAnimal.dismiss();
                    }
                });
            view.findViewById(R.id.only_for_premium_ok).setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v)
                    {
                        startPremium();
                        adAddAnimal.dismiss();
                    }
                });
            adAddAnimal=b.create();
            adAddAnimal.requestWindowFeature(Window.FEATURE_NO_TITLE);
            adAddAnimal.setCancelable(true);
            adAddAnimal.setCanceledOnTouchOutside(true);
            adAddAnimal.show();
        }
	else{
        
            AlertDialog.Builder b=new AlertDialog.Builder(this);
            View view=getLayoutInflater().inflate(R.layout.add_animal,null,false);
            b.setView(view);

            final EditText name=(EditText)view.findViewById(R.id.add_animal_name);

            view.findViewById(R.id.add_animal_cancel).setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v)
					{
						adAddAnimal.dismiss();
					}
				});

            // With an empty list the dialog cannot be cancelled, by back, outside touch or the
            // hidden cancel button, so the user must create a first animal.
            boolean cancelable=(Animals.getInstance(getApplicationContext()).size()!=0);
            b.setCancelable(cancelable);

            if(cancelable){
                view.findViewById(R.id.add_animal_cancel).setVisibility(View.VISIBLE);
            }
            else{
                view.findViewById(R.id.add_animal_cancel).setVisibility(View.GONE);
            }
            view.findViewById(R.id.add_animal_ok).setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v)
					{
						final String sName=name.getText().toString();
						// The name is stored trimmed, so "  Rex " becomes "Rex"; add returning
						// false means the name is already taken. Only a successful add is saved.
						if(null!=sName && sName.trim().length()>0){
							if(Animals.getInstance(getApplicationContext()).add(sName.trim())){
								Animals.getInstance(getApplicationContext()).save(getApplicationContext());
								adAddAnimal.dismiss();
								adapter.notifyDataSetChanged();
							}
							else{
								toast(getString(R.string.Alreadypresentname));
							}	
						}
						else{
							toast(getString(R.string.Incorrectname));
						}

					}
				});

            adAddAnimal=b.create();
            adAddAnimal.requestWindowFeature(Window.FEATURE_NO_TITLE);
            adAddAnimal.setCancelable(cancelable);
            adAddAnimal.setCanceledOnTouchOutside(cancelable);
            adAddAnimal.show();
        }
    }
	
    /**
     * Redraws on return so changes made in other screens, such as EditActivity, appear in the
     * list.
     */
    @Override
	protected void onResume()
	{
		super.onResume();
		// The ad view is resumed, paused and destroyed alongside the activity lifecycle.
		adView.resume();
		adapter.notifyDataSetChanged();
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    private void startPremium(){
        Intent premium=new Intent(getApplicationContext(),Premium.class);
        startActivity(premium);
    }
    
    /**
     * Menu entries lead to the same actions as the on-screen buttons; unknown ids go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_premium:
                startPremium();
                break;
				case R.id.action_export:
					export();
					break;
				case R.id.action_import:
					importation();
					break;
				case R.id.action_about:
					about();
					break;
				case R.id.action_share:
					share();
					break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
	
	private void importation(){
		final AlertDialog.Builder bImport=new AlertDialog.Builder(this);
		bImport.setNegativeButton(getString(R.string.Cancel),null);
		bImport.setPositiveButton(getString(android.R.string.ok),new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Opens any content picker for any file type; request code 20 is what
				// onActivityResult checks. Nothing happens if no app can handle the request.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivityForResult(intent,20);
				}
			}
		});
		bImport.setMessage(getString(R.string.confirmationimport));
		bImport.setCancelable(true);

		AlertDialog adImport=bImport.create();
		adImport.requestWindowFeature(Window.FEATURE_NO_TITLE);
		adImport.show();
	}
	
	/**
	 * Writes the exported JSON to a new file in external storage, then offers to send that file
	 * with the share text. Any failure shows the error toast; the stream is closed in every case.
	 */
	private void export(){
		FileOutputStream fileOut = null;
		try{
			String data=Animals.getInstance(getApplicationContext()).exportJson(getApplicationContext());
			log(data);

			File dir = Environment.getExternalStorageDirectory();
			// The millisecond timestamp in the name keeps successive exports from overwriting one
			// another.
			final File file=new File(dir,"carnetveto"+System.currentTimeMillis()+".vhr");
			fileOut = new FileOutputStream(file);
			// getBytes encodes with the platform default charset, matching the default decoding
			// used on import.
			fileOut.write(data.getBytes());

			Toast.makeText(getApplicationContext(), getString(R.string.confirmationexport,file.getPath()), Toast.LENGTH_LONG).show();

			Intent sendFileIntent = new Intent();
			sendFileIntent.setAction(Intent.ACTION_SEND);
			// The share text is the start string plus one of two endings chosen by isFromAmazon.
			sendFileIntent.putExtra(Intent.EXTRA_TEXT,new StringBuilder().append(getString(R.string.sharetext_start)).append(" ").append(isFromAmazon()?getString(R.string.sharetext_amazon):getString(R.string.sharetext_android)).toString());
			sendFileIntent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(file));
			sendFileIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendFileIntent,getText(R.string.Share)));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			toast(getString(R.string.Anerroroccured));
		}
		finally{
			if(null!=fileOut){
				try
				{fileOut.close();}
				catch (Exception e)
				{e.printStackTrace();}
			}
		}
		
	}
	
	private void about(){
        Intent about=new Intent(getApplicationContext(),About.class);
        startActivity(about);
	}
	
	private void share(){
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT,new StringBuilder().append(getString(R.string.sharetext_start)).append(" ").append(isFromAmazon()?getString(R.string.sharetext_amazon):getString(R.string.sharetext_android)).toString());
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent,getText(R.string.Share)));
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for request code 20 is handled; cancelled picks are ignored
		// without a toast.
		if (requestCode == 20 && resultCode == Activity.RESULT_OK) {
			boolean success = false;
			try{
				Uri fullFileUri = data.getData();
				String dataInText=readTextFromUri(fullFileUri);
				log(dataInText);
				success = Animals.getInstance(getApplicationContext()).importJson(getApplicationContext(),dataInText);
				adapter.notifyDataSetChanged();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			if (!success) {
				toast(getString(R.string.Anerroroccured));
			}
		}
    }
	
	/**
	 * readLine strips line terminators, so lines are joined with nothing between them before being
	 * returned.
	 */
	private String readTextFromUri(Uri uri) throws IOException {
			InputStream inputStream = getContentResolver().openInputStream(uri);
			BufferedReader reader =new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder stringBuilder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
			}
			inputStream.close();
			reader.close();
			
			return stringBuilder.toString();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Intent intent=new Intent(getApplicationContext(),EditActivity.class);
		// The row index is the only thing passed; EditActivity receives it under the extra
		// "position".
		intent.putExtra("position",position);
		startActivity(intent);
	}

	/**
	 * Rebinds the pressed row and shows its edit zone; returning true consumes the long press so
	 * onItemClick does not also fire.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		View element=adapter.getView(position,view,parent);
		if(null!=element && null!=element.findViewById(R.id.main_list_element_editzone)){
			final View zone=element.findViewById(R.id.main_list_element_editzone);
			zone.setVisibility(View.VISIBLE);
		}
		return true;
	}

	@Override
	public void onPause()
	{
		adView.pause();
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		adView.destroy();
		super.onDestroy();
	}

    /**
     * Caches the row's child views in the row's tag so getView avoids repeated findViewById
     * lookups on recycled rows.
     */
    private static class ViewHolder{
        TextView name,birthday,poids;
        ImageView photo;
        View edit,remove,editzone;
    }
    
}
