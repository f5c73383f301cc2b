/*
 * Hosts one animal's record as a set of sections chosen from a side drawer, showing one section
 * fragment at a time in the content frame. The animal's index comes from the "position" intent
 * extra and is passed on to every fragment and avatar lookup. init() builds the layout, drawer,
 * header and footer, and shows the section held in currentSELECTED. It runs again on configuration
 * changes, so the same section is restored. selectItem() is the single path that changes the
 * section: it records the choice, swaps the fragment, sets the subtitle, refreshes the header
 * avatar and closes the drawer.
 */
package com.selranor.carnetveto;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class EditActivity extends CarnetVetoActivity
{
	/**
	 * Avatar view inside the drawer header. It is refreshed on every section change and in
	 * reloadAvatar().
	 */
	private ImageView headerAvatar;
	/**
	 * Index of the animal in the Animals list. It defaults to 0 when the intent has no "position"
	 * extra.
	 */
	private int       _position;
	
	
	/**
	 * Stays null when the current layout has no drawer_layout. Every use of the drawer checks for
	 * that.
	 */
	private DrawerLayout        mDrawerLayout;
	private ListView            mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerItemClickListener clickListener;
	/**
	 * Drawer labels, read directly by ItemList. Their order must match the section constants
	 * below.
	 */
	private List<String> items_string = new ArrayList<String>();
	
	/**
	 * Section indices. They serve as adapter positions, as the switch keys in selectItem() and
	 * getView(), and as the order of items_string.
	 */
	private static final int GENERAL     = 0;
	private static final int TRAITEMENTS = 1;
	private static final int INTERVENTIONS = 2;
	private static final int VACCINS = 3;
	private static final int RENDEZVOUS =4;
	private static final int VERMIFUGE  =5;
	private static final int COURBEDEPOIDS  =6;
	private static final int FACTURES     =7;
	private static final int COORDONNEES   =8;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getIntent() != null)
		{
			_position  = getIntent().getIntExtra("position", 0);
		}
		
		// init() runs before the labels are added. ItemList reads items_string on each call, so
		// the labels are still there when the list is laid out.
		init();
		
		
		items_string.add(getString(R.string.General));
		items_string.add(getString(R.string.Traitements));
		items_string.add(getString(R.string.Interventions));
		items_string.add(getString(R.string.Vaccins));
		items_string.add(getString(R.string.Rendez_vous));
		items_string.add(getString(R.string.vermifuge));
		items_string.add(getString(R.string.Courbedepoids));
		items_string.add(getString(R.string.Factures));
		items_string.add(getString(R.string.Coordonnees));
		
		Animal animal = Animals.getInstance(getApplicationContext()).getItem(_position);
		getSupportActionBar().setTitle(getString(R.string.Carnet_de,animal.name));
		
		// The flag is committed before the hint is shown, so the hint and the automatic drawer
		// opening happen only once per install.
		if (!getSharedPreferences("prefs", MODE_PRIVATE).getBoolean("hasShownTutoEdit", false))
		{
			getSharedPreferences("prefs", MODE_PRIVATE).edit().putBoolean("hasShownTutoEdit", true).commit();
			
			// The 500 ms delay lets the window finish laying out before the toast is placed and
			// the drawer is opened. The dimension in pixels is truncated to an int for the toast
			// offset.
			mDrawerList.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.HintMenuagauche), Toast.LENGTH_LONG);
					int offset = Float.valueOf(getResources().getDimension(R.dimen.offset_tuto_edit)).intValue();
			        toast.setGravity(android.view.Gravity.TOP|android.view.Gravity.LEFT, offset, offset);
			        toast.show();
			        if (mDrawerLayout != null)
			        	mDrawerLayout.openDrawer(mDrawerList);
				}
				
			}, 500);
			
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	    // The toggle handles the home/drawer icon first. Other items fall through to the
	    // superclass.
	    if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
	          return true;
	    }

	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key opens or closes the drawer. It is consumed even when there is no
		// drawer, so the superclass never sees it.
		if(keyCode == KeyEvent.KEYCODE_MENU) {

			if (mDrawerLayout != null)
			{
				if(mDrawerLayout.isDrawerOpen(mDrawerList))
				{
					mDrawerLayout.closeDrawer(mDrawerList);
				} else {
					mDrawerLayout.openDrawer(mDrawerList);
				}
			}

	        return true;
	    } else {
	        return super.onKeyUp(keyCode, event);
	    }
	}
	
	/**
	 * Maps drawer rows to sections. The header and footer were added as non-selectable, so only
	 * label rows reach onItemClick.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// the list header takes the first position
			selectItem(position-1);
		}

		
		/** Swaps fragments in the main content view */
	    public void selectItem(int position) {
	    	log("position:"+position);
	        // Create a new fragment based on position
	        Fragment fragment = null;
	        ActionBar ab = getSupportActionBar();
	        // selectedMenu keeps the raw position, which drives the row highlight in getView().
	        // currentSELECTED keeps the section actually shown, which init() restores.
	        selectedMenu = position;
	        switch (position)
	        {
	        	
	        case GENERAL:
	        	currentSELECTED = GENERAL;
	        	fragment = new FragmentGeneral();
	            ab.setSubtitle(getString(R.string.General));
	        	break;
	        case TRAITEMENTS:
	        	currentSELECTED = TRAITEMENTS;
	        	fragment = new FragmentTraitements();
	            ab.setSubtitle(getString(R.string.Traitements));
	        	break;
	        case VACCINS:
	        	currentSELECTED = VACCINS;
	        	fragment = new FragmentVaccins();
	            ab.setSubtitle(getString(R.string.Vaccins));
	        	break;
	        case INTERVENTIONS:
	        	currentSELECTED = INTERVENTIONS;
	        	fragment = new FragmentInterventions();
	            ab.setSubtitle(getString(R.string.Interventions));
	        	break;
	        case RENDEZVOUS:
	        	currentSELECTED = RENDEZVOUS;
	        	fragment = new FragmentRendezvous();
	            ab.setSubtitle(getString(R.string.Rendez_vous));
	        	break;
	        case VERMIFUGE:
	        	currentSELECTED = VERMIFUGE;
	        	fragment = new FragmentVermifuge();
	            ab.setSubtitle(getString(R.string.vermifuge));
	        	break;
	        case COURBEDEPOIDS:
	        	currentSELECTED = COURBEDEPOIDS;
	        	fragment = new FragmentCourbePoids();
	            ab.setSubtitle(getString(R.string.Courbedepoids));
	        	break;
	        case FACTURES:
	        	currentSELECTED = FACTURES;
	        	fragment = new FragmentFactures();
	            ab.setSubtitle(getString(R.string.Factures));
	        	break;
	        case COORDONNEES:
	        	currentSELECTED = COORDONNEES;
	        	fragment = new FragmentCoordonnees();
	            ab.setSubtitle(getString(R.string.Coordonnees));
	        	break;
	        // Any position outside 0–8 shows General. For example, 12 shows General with
	        // currentSELECTED set to 0, while selectedMenu stays 12, so no row is highlighted.
	        default:
	        	currentSELECTED = GENERAL;
	        	fragment = new FragmentGeneral();
	            ab.setSubtitle(getString(R.string.General));
	        }

    		// The header avatar is reloaded on every section change for the same animal index.
    		Animal animal = Animals.getInstance(getApplicationContext()).getItem(_position);
    		CacheAvatar.loadBitmap(getApplicationContext(), animal.name, headerAvatar);
	        

	        // Each fragment reads "position" from its arguments to find the same animal.
	        Bundle args = new Bundle();
            args.putInt("position", _position);
            fragment.setArguments(args);
	        
	        // Insert the fragment by replacing any existing fragment
	        FragmentManager fragmentManager = getSupportFragmentManager();
	        fragmentManager.beginTransaction()
	                       .replace(R.id.content_frame, fragment).commit();

	        // Highlight the selected item and close the drawer
	        mDrawerList.setItemChecked(position, true);
            if (mDrawerLayout != null)
            	mDrawerLayout.closeDrawer(mDrawerList);
	    }
	}

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	private class ViewHolder
	{
		public TextView name;
		public ImageView image;
		public View background;
	}
	private class ItemList extends BaseAdapter
	{

		@Override
		public int getCount() {
			return items_string.size();
		}

		@Override
		public Object getItem(int position) {
			return items_string.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0. The click listener uses only the position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if(convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.edit_list_item, parent, false);
				
				vh = new ViewHolder();
				vh.name = (TextView) convertView.findViewById(R.id.edit_list_item_name);
				vh.background = convertView.findViewById(R.id.edit_list_item_background);
				vh.image = (ImageView)convertView.findViewById(R.id.edit_list_item_image);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// The highlight follows selectedMenu. The position here counts label rows only,
			// because the list's header wrapper removes the header offset.
			if (selectedMenu == position)
				vh.background.setBackgroundColor(getResources().getColor(R.color.StandardColorTransparentHalf));
			else
				vh.background.setBackgroundColor(getResources().getColor(R.color.Transparent));
			vh.name.setText(items_string.get(position));
			switch (position){
			case TRAITEMENTS:
				vh.image.setImageResource(R.drawable.ic_action_labels);
				break;
			case INTERVENTIONS:
				vh.image.setImageResource(R.drawable.ic_action_error);
				break;
			case VACCINS:
				vh.image.setImageResource(R.drawable.ic_action_favorite);
				break;
			case RENDEZVOUS:
				vh.image.setImageResource(R.drawable.ic_action_alarms);
				break;
			case VERMIFUGE:
				vh.image.setImageResource(R.drawable.ic_action_location_off);
				break;
			case COORDONNEES:
				vh.image.setImageResource(R.drawable.ic_action_group);
				break;
			case FACTURES:
				vh.image.setImageResource(R.drawable.ic_action_bad);
				break;
			case COURBEDEPOIDS:
				vh.image.setImageResource(R.drawable.ic_action_paste);
				break;
				
			// General (position 0) falls through to the default icon.
			default:
				vh.image.setImageResource(R.drawable.ic_action_about);
				
			}
			return convertView;
		}
	}

	private int selectedMenu = GENERAL;
	
	/**
	 * Rebuilds the whole UI from the layout, replacing every view field. Calling it again after a
	 * configuration change recreates the toggle, header, footer and adapter, then shows
	 * currentSELECTED.
	 */
	private void init()
	{
		setContentView(R.layout.edit);
        
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (mDrawerLayout != null)
        {
	        mDrawerToggle = new ActionBarDrawerToggle (
	                this,                  /* host Activity */
	                mDrawerLayout,         /* DrawerLayout object */
	                R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
	                R.string.Open,       /* "open drawer" description for accessibility */
	                R.string.Close      /* "close drawer" description for accessibility */
	                ) {
	            public void onDrawerClosed(View view) {
	                super.onDrawerClosed(view);
	            }
	
	            public void onDrawerOpened(View drawerView) {
	                super.onDrawerOpened(drawerView);
	            }
	        };
	        mDrawerLayout.setDrawerListener(mDrawerToggle);
            // With a drawer, the home button becomes the drawer toggle. Without one, it is
            // disabled.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }
        
        
        
        
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        
        
		View header = getLayoutInflater().inflate(R.layout.edit_list_header, null, false);
		headerAvatar  = (ImageView) header.findViewById(R.id.header_avatar);
		// The header is added non-selectable, which shifts label rows by one in click positions.
		mDrawerList.addHeaderView(header, null, false);

		View footer = getLayoutInflater().inflate(R.layout.edit_list_footer, null, false);
        mDrawerList.addFooterView(footer, null, false);
        final EditActivity activity = this;
        // Tapping the footer closes this screen.
        footer.findViewById(R.id.edit_list_footer_container).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
        
        mDrawerList.setAdapter(new ItemList());
        clickListener = new DrawerItemClickListener();
        mDrawerList.setOnItemClickListener(clickListener);
        
        // Shows the last chosen section, which is General on first creation.
        clickListener.selectItem(currentSELECTED);
        
        headerAvatar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickListener.selectItem(GENERAL);
			}
		});
	}
	
	
	private int currentSELECTED = GENERAL;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // init() replaces mDrawerToggle, so the new toggle receives the configuration change.
	    init();
	    if (mDrawerToggle != null)
	    	mDrawerToggle.onConfigurationChanged(newConfig);
	}
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncs the drawer indicator with the drawer's restored open or closed state.
        if (mDrawerToggle != null)
        	mDrawerToggle.syncState();
    }
	
	@Override
	public void reloadAvatar()
	{
		super.reloadAvatar();
		
		// The placeholder clears the old image while the cached bitmap loads.
		headerAvatar.setImageResource(R.drawable.ic_unknown);
		Animal animal = Animals.getInstance(getApplicationContext()).getItem(_position);
		CacheAvatar.loadBitmap(getApplicationContext(), animal.name, headerAvatar);
	}
}
