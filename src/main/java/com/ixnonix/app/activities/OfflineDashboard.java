/*
 * Shows an offline dashboard as tabs: an offline files list, an offline browser and, when local
 * caching is allowed, settings, each tab starting its activity from an Intent. The text and icon
 * views of every tab indicator are collected into two lists, so a configuration change can show
 * text in landscape and icons in portrait. The options menu offers logout, which clears stored
 * logon settings, starts the login screen that matches the authentication method and shuts down
 * the file cache.
 */
package com.ixnonix.app.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.settings.AuthenticationMethod;

import java.util.ArrayList;
import java.util.List;

public class OfflineDashboard extends AbstractDashboardActivity {
	
	private TabHost mTabHost;	
	/**
	 * Filled by createTabView with one entry per tab and read by onConfigurationChanged; the two
	 * lists grow together in tab order.
	 */
	private List<ImageView> imageTabs = new ArrayList<ImageView>();
	private List<TextView> textTabs = new ArrayList<TextView>();

	
	private void setupTabHost() { 
		
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must run before any addTab call because this TabHost is found by id; onCreate
		// calls this before any setupTab.
		mTabHost.setup(); 
	}



	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_browse_offline, menu);
		return true; 
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 

		boolean result = true;
		
		switch (item.getItemId()) {
        
		case R.id.menu_logout:
			logout();
            break;
            
        default:
        	// Items other than logout go to the parent's handling, and its result is returned.
        	result =super.onOptionsItemSelected(item);
        
		}
		
		return result;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    // Landscape hides every tab icon and shows its text; any other orientation does the
	    // reverse.
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        
	    	for (int i=0;i < imageTabs.size();i++)
	    		imageTabs.get(i).setVisibility(View.GONE);
	    	
	    	for (int i=0;i < textTabs.size();i++)
	    		textTabs.get(i).setVisibility(View.VISIBLE);
	    	
	    } else {
	    	
	    	for (int i=0;i < imageTabs.size();i++)
	    		imageTabs.get(i).setVisibility(View.VISIBLE);
	    	
	    	for (int i=0;i < textTabs.size();i++)
	    		textTabs.get(i).setVisibility(View.GONE);
	    	
	    }
	    super.onConfigurationChanged(newConfig);
	}


	@Override 
	public void onCreate(Bundle savedInstanceState) { 		
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.dashboard); 
		setupTabHost(); 
		
		TextView textview;
		
		Intent intent = new Intent().setClass(this, FavoritesActivity.class); 
		textview = new TextView(this);
		setupTab(textview, getResources().getString(R.string.title_btn_offline_files_list), R.drawable.ic_menu_favorites, intent);
		
		
		
		intent = new Intent().setClass(this, OfflineBrowserActivity.class); 
		textview = new TextView(this);
		setupTab(textview, getResources().getString(R.string.title_btn_offline_files_browse), R.drawable.ic_menu_browse, intent); 
		
		if (ApplicationManager.getInstance().getAllowLocalCaching()){
			intent = new Intent().setClass(this, SettingsActivity.class);
			textview = new TextView(this);
			setupTab(textview, getResources().getString(R.string.title_btn_settings), R.drawable.ic_menu_settings, intent);
		}
		
		

	}


	@Override
	public void onResume(){
		super.onResume();
	}
	
	private void setupTab(final View view, final String tag, int image, Intent intent) {					
		
		View tabview = createTabView(mTabHost.getContext(), tag, image); 
		// The tab's tag and its indicator text are the same string, and its content is the
		// activity that the given intent starts.
		TabHost.TabSpec spec = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(intent); 
		mTabHost.addTab(spec);
	} 
	
	
	private View createTabView(final Context context, final String text, int image) {

		View view = LayoutInflater.from(context).inflate(R.layout.dashboard_tabs_bg, null);
		
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		textTabs.add(tv);
		
		ImageView iv = (ImageView) view.findViewById(R.id.tabsImage);
		iv.setImageResource(image);
		imageTabs.add(iv);
		
		return view; } 
	
	public void logout() {
		
		SessionManager.getInstance().clearLogonPreferences("LOGON");
		SessionManager.getInstance().clearLogonPreferences("MobileDeviceControlSettings");
		
		// Basic authentication gets its own login screen; every other method uses LoginActivity.
		if (ApplicationManager.getInstance().getAuthenticationMethod().equals(AuthenticationMethod.BasicAuthentication))
			startActivity(new Intent(getApplicationContext(), LoginBasicAuthActivity.class));
		else		 
			startActivity(new Intent(getApplicationContext(), LoginActivity.class));
		
		// The cache is shut down and its public files removed after the login screen is started
		// and before this dashboard finishes.
		FileCache.shutdown();
		FileCache.cleanPublicFiles();
		finish();
		
		 
	}
}
