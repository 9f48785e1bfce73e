/*
 * Hosts the signed-in dashboard as a TabHost whose tabs each launch an activity. The account,
 * theftguard and settings tabs are added only when ApplicationManager allows them. Each tab
 * indicator holds both a label and an icon, which are kept in two lists so a configuration change
 * can switch between them. Every user interaction restarts an inactivity timer that calls logout.
 * LogoutTask runs off the main thread and, on success, clears the stored session, opens the login
 * screen for the authentication method and finishes. The back key deletes the app's external
 * storage folder and then kills the process.
 */
package com.ixnonix.app.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.LogoutResponse;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.settings.AuthenticationMethod;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DashboardActivity extends AbstractDashboardActivity {

	private TabHost mTabHost;
	/**
	 * imageTabs and textTabs are both filled by createTabView, one entry per tab in the order tabs
	 * are added.
	 */
	private List<ImageView> imageTabs = new ArrayList<ImageView>();
	private List<TextView> textTabs = new ArrayList<TextView>();
	/**
	 * Cleared only after a successful logout, so a later removeFiles deletes the folder without
	 * killing the process.
	 */
	private boolean allowFinish = true;
	/**
	 * Runs _idleRunnable on the main thread; delayedIdle reschedules it and onStop cancels it.
	 */
	Handler _idleHandler = new Handler();

	Runnable _idleRunnable = new Runnable() {

		public void run() {		
			Log.d(getClass().toString(), "INACTIVITY DETECTED! LOGGING OUT");
			logout();
		}		
	};	

	private void setupTabHost() {
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		// setup() must run before any addTab on a TabHost found by findViewById, so onCreate calls
		// this before the first setupTab.
		mTabHost.setup();		
	}	

	@Override
	public void onConfigurationChanged(Configuration config) {

		// Landscape shows the tab labels as text only, and portrait shows icons only.
		if(config.orientation==Configuration.ORIENTATION_LANDSCAPE)
		{
			for(int i=0; i<imageTabs.size();i++)
			{
				imageTabs.get(i).setVisibility(View.GONE);
			}

			for(int i=0; i<textTabs.size();i++)
			{
				textTabs.get(i).setVisibility(View.VISIBLE);
			}
		}
		else
		{
			for(int i=0; i<imageTabs.size();i++)
			{
				imageTabs.get(i).setVisibility(View.VISIBLE);
			}

			for(int i=0; i<textTabs.size();i++)
			{
				textTabs.get(i).setVisibility(View.GONE);
			}
		}

		super.onConfigurationChanged(config);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dashboard);

		setupTabHost();
		Intent openfiles = new Intent().setClass(this, BrowserActivityGroup.class);
		// Tabs appear in the order added, so browse and offline files are always first and the
		// optional tabs follow in this order.
		setupTab(new TextView(this), getResources().getString(R.string.title_btn_fileservers), R.drawable.ic_menu_browse, openfiles);
		Intent favorites = new Intent().setClass(this, FavoritesActivity.class);
		setupTab(new TextView(this), getResources().getString(R.string.title_btn_offline_files_list), R.drawable.ic_menu_favorites, favorites);
		if(ApplicationManager.getInstance().getAllowAccountInfo())
		{
			Intent myaccount = new Intent().setClass(this, MyAccountActivity.class);
			setupTab(new TextView(this), getResources().getString(R.string.title_btn_account), R.drawable.ic_menu_account, myaccount);
		}

		if(ApplicationManager.getInstance().getAllowTheftguard())
		{
			Intent theftguard = new Intent().setClass(this, TheftguardActivity.class);
			setupTab(new TextView(this), getResources().getString(R.string.title_btn_theftguard), R.drawable.ic_menu_theftguard, theftguard);
		}

		// The settings tab depends on the local caching flag.
		if(ApplicationManager.getInstance().getAllowLocalCaching())
		{
			Intent settings = new Intent().setClass(this, SettingsActivity.class);
			setupTab(new TextView(this), getResources().getString(R.string.title_btn_settings), R.drawable.ic_menu_settings, settings);

		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		// Cancels a pending timeout so no logout fires while stopped; the next interaction starts
		// a fresh countdown.
		_idleHandler.removeCallbacks(_idleRunnable);
		super.onStop();     
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// A timeout of 0 turns the idle logout off; any other value restarts the countdown on
		// every touch or key.
		if(ApplicationManager.getInstance().getSessionTimoutMinutes()!=0)
		{
			delayedIdle(ApplicationManager.getInstance().getSessionTimoutMinutes());

		}
	}  

	private void delayedIdle(int delayMinutes) {

		// Removing first leaves a single pending logout, counted from the latest interaction.
		// Minutes become milliseconds, for example 5 × 60000 = 300000.
		_idleHandler.removeCallbacks(_idleRunnable);
		_idleHandler.postDelayed(_idleRunnable, (delayMinutes * (1000 * 60)));
	}

	private void setupTab(final View view, final String tag, final int image, final Intent intent) {
		// The same string is both the visible label and the TabSpec tag.
		View tabview = createTabView(mTabHost.getContext(), tag, image);

		TabHost.TabSpec spec = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(intent);
		mTabHost.addTab(spec);

	}

	private View createTabView(final Context context, final String text, final int image) {
		// Each call appends one label and one icon, so both lists stay the same length and line up
		// with the tabs by index.
		View view = LayoutInflater.from(context).inflate(R.layout.dashboard_tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		textTabs.add(tv);
		ImageView iv = (ImageView) view.findViewById(R.id.tabsImage);
		iv.setImageResource(image);
		imageTabs.add(iv);
		return view;
	}


	public void logout() {

		// The token is read here on the calling thread and handed to the task as params[0].
		new LogoutTask().execute(SessionManager.getInstance().getSessionToken());



	}

	private class LogoutTask extends AsyncTask<String, String, Void>{

		LogoutResponse response=null;

		@Override
		protected void onPreExecute() {
			// Progress dialog 1 stays up until onPostExecute removes it.
			showDialog(1);
		}

		@Override
		protected Void doInBackground(String... params) {

			try {

				response = APIController.Logout(params[0]);

			} catch (Exception e) {
				// A call that gets no reply answers status 0, which onPostExecute shows. Only a
				// reply that can't be read leaves response null, and the session stays logged in.
				e.printStackTrace();
			}

			return null;
		}



		@Override
		protected void onPostExecute(Void status) {
			removeDialog(1);
			if(response!=null)
			{
				// Status 1 is the only success; any other status goes to showError and the
				// dashboard stays open.
				if(response.getStatus()!=1)
				{
					showError(response.getStatus());
				}
				else
				{
					// Set before finish so that removeFiles, if it runs afterwards, skips
					// killProcess.
					allowFinish=false;
					SessionManager.getInstance().clearLogonPreferences("LOGON");
					SessionManager.getInstance().clearLogonPreferences("MobileDeviceControlSettings");
					SessionManager.getInstance().clearSessionPassword();
					removeDialog(1);
					// Basic authentication has its own login screen; every other method uses
					// LoginActivity.
					if(ApplicationManager.getInstance().getAuthenticationMethod().equals(AuthenticationMethod.BasicAuthentication))
						startActivity(new Intent(getApplicationContext(), LoginBasicAuthActivity.class));	
					else
						startActivity(new Intent(getApplicationContext(), LoginActivity.class));
					// Public cached files are cleaned before the cache is shut down.
					FileCache.cleanPublicFiles();
					FileCache.shutdown();



					finish();
				}

			}


		}

	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back is consumed here, so the default back handling never runs; removeFiles decides
		// whether the process ends.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			removeFiles();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}  

	private void removeFiles()
	{
		try {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File sdcard = Environment.getExternalStorageDirectory();
				// The external storage root plus the URI-encoded app name, so a name such as "My
				// App" gives ".../My%20App/".
				File folder = new File(sdcard.getAbsolutePath() + "/" + Uri.encode(getResources().getString(R.string.app_name)) + "/");
				if (folder.exists())
					DeleteRecursive(folder);
			}
		}
		catch (Exception rex) {
			rex.printStackTrace();
		}
		finally
		{
			// Runs in finally, so the process is killed even when deletion throws, unless a logout
			// has succeeded.
			if(allowFinish)
				android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	private void DeleteRecursive(File fileOrDirectory) {
		// Only directories are handled, so a plain file passed in is left in place. Children go
		// depth-first before the directory itself, because a non-empty directory can't be deleted.
		if( fileOrDirectory.isDirectory() )
		{
			String[] children = fileOrDirectory.list();
			for( int i = 0; i < children.length; i++ )
			{
				File temp = new File( fileOrDirectory, children[i] );
				if( temp.isDirectory() )
					DeleteRecursive( temp );
				else
					temp.delete();
			}

			fileOrDirectory.delete();
		}
	}

}
