/*
 * Lists the fileservers that the API returns for the current session token and lets the user open,
 * invite to, edit, upgrade or delete them. RefreshTask fetches the list in the background into the
 * shared response field, and bindList then copies it into listServers and wires the adapter, the
 * click handler and the context menu. Each successful change triggers another RefreshTask: a
 * new-server or properties result, an upgrade or a delete. Sub-activities are started through the
 * parent activity, so their results reach this class only when handleActivityResult is called with
 * the request codes defined here. Context-menu items carry only titles, and the selected item is
 * identified by comparing its title with the same strings.
 */
package com.ixnonix.app.activities;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.adapter.FileserverListAdapter;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.api.response.FileserversResponse;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.FileServerUser;
import com.ixnonix.app.types.Fileserver;

import java.util.List;

public class FileserversActivity extends IxnonixActivity {
	
	//LAYOUT
    private ListView listView;
    
    //DATA
    private List<Fileserver> listServers;
    /**
     * Written on the background thread by RefreshTask and read in its onPostExecute and in
     * bindList, so it always holds the latest fetch, successful or not.
     */
    private FileserversResponse response;
    
    //SUBACTIVITYSTUFF
    protected static final int SUBACTIVITY_NEWFILESERVER = 15;
    /**
     * Request codes only need to differ from each other so handleActivityResult can tell the two
     * sub-activities apart.
     */
    protected static final int SUBACTIVITY_FILESERVERPROP = 343;	
    
    
    @Override
    public void onCreate(Bundle icicle) {
    	
		super.onCreate(icicle);

		//LAYOUT
		setContentView(R.layout.fileservers);
		TextView title = (TextView) findViewById(R.id.action_title);
		title.setText(getResources().getString(R.string.title_btn_fileservers));
		listView = (ListView) findViewById(R.id.server_list);
        
		//LOAD THE LIST
		new RefreshTask().execute();	        
		
    }

	private void bindList() {
		// Only called after a response with status 1, and listServers stays null until then; the
		// context menu and the click handler both index into this same list.
		listServers = response.getFileservers();
		FileserverListAdapter fileserverListAdapter = new FileserverListAdapter(
				this, listServers, SessionManager.getInstance().getSessionEmail());
		listView.setAdapter(fileserverListAdapter);
		
        // The context menu is registered only here, so long-presses do nothing until the first
        // successful refresh.
        registerForContextMenu(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				
                // The adapter was built from listServers, so the clicked row position indexes the
                // same server.
                Fileserver clickedServer = listServers.get(position);                
				
                //CHECK IF SERVER IS PAID OR NOT
                
                if(clickedServer.getIsPaid())
                {
					Intent browserIntent = new Intent(FileserversActivity.this,
							BrowserActivity.class);
					browserIntent.putExtra("path", "/");
					browserIntent.putExtra("parentServer", listServers.get(position));
					// The browser is not started as a separate screen: its window replaces the
					// content of the parent ActivityGroup, under an id built from the server name
					// plus ":/".
					ActivityGroup parentActivity = (ActivityGroup) FileserversActivity.this.getParent();
					parentActivity.setContentView(parentActivity.getLocalActivityManager()
							.startActivity(listServers.get(position).getName() + ":/", browserIntent).getDecorView());
                }
                else
                {
                	// Unpaid servers cannot be browsed; the inherited errorTitle and errorMessage
                	// are set first, with the server type formatted into the server_notpaid text,
                	// before dialog 5 is requested.
                	errorTitle = clickedServer.getLabel();
                	errorMessage = String.format(getResources().getString(R.string.server_notpaid), clickedServer.getType());
                	showDialog(5);
                }
			}
		});        
	}
	
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_fileserver, menu);
		
		// When workspace creation is not allowed, the add item is found by comparing each item's
		// title with the server_add string rather than by its id.
		if(!ApplicationManager.getInstance().getAllowCreateWorkspace()) {
			for (int i = 0; i < menu.size(); i++) {
				MenuItem menuItem = menu.getItem(i);
				String title = menuItem.getTitle().toString();
				String compare = getApplication().getApplicationContext().getString(R.string.server_add);
				if (title.equals(compare)) {
					menu.removeItem(menuItem.getItemId());
				}    	        	
			}
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (item.getItemId() == R.id.server_menu_add) {
			Intent namefileserverIntent = new Intent(this, NewFileserverActivity.class);
			// Started from the parent, so the result goes to the parent and comes back here
			// through handleActivityResult.
			getParent().startActivityForResult(namefileserverIntent, SUBACTIVITY_NEWFILESERVER);
			result = true;
		} else if (item.getItemId() == R.id.server_menu_refresh) {
			new RefreshTask().execute();
			result = true;
		} else if (item.getItemId() == R.id.menu_logout) {
			((DashboardActivity)getParent().getParent()).logout();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        // Both known request codes only refresh on RESULT_OK; a cancelled sub-activity or any
	        // other code leaves the list unchanged.
	        switch(requestCode) 
	        {
		        case SUBACTIVITY_NEWFILESERVER:
		            if (resultCode == RESULT_OK) 
		            {
		            	new RefreshTask().execute();
		            }
	        		break;
		        case SUBACTIVITY_FILESERVERPROP:
					if (resultCode == RESULT_OK) {
						new RefreshTask().execute();
					}
	        		break;
	        }
    }	
	
	/**
	 * Example: a paid personal fileserver gets "Upgrade", a paid team server gets invite (if the
	 * user's rights allow it) plus properties, and either gets delete when the session user owns
	 * it and deleting workspaces is allowed. An unpaid server gets a header and no items.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        menu.setHeaderTitle(listServers.get(info.position).getLabel());
        
        // The session user's rights on this server; used only to decide whether the invite item is
        // offered.
        FileServerUser user = listServers.get(info.position).getUserRights(SessionManager.getInstance().getSessionEmail());
        
        if(listServers.get(info.position).getIsPaid())
        {
        	if (listServers.get(info.position).getType().equalsIgnoreCase("personal fileserver"))
        	{
        		menu.add("Upgrade");
        	}
        	else
        	{
        		if(user.getAllowInvite())
        			menu.add(getResources().getString(R.string.context_inviteguest));
        		menu.add(getResources().getString(R.string.properties));
        	}
			if(listServers.get(info.position).isOwner(SessionManager.getInstance().getSessionEmail()) && ApplicationManager.getInstance().getAllowDeleteWorkspace())
			{
				menu.add(getResources().getString(R.string.delete));
			}		
        }
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Final so the dialog button listeners below can still read the pressed row after this
		// method returns.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Resources res = getResources();    			
		
		// Items were added without ids, so the action is recovered from the title, ignoring case,
		// against the same strings used in onCreateContextMenu.
		final String action = item.getTitle().toString();
		
		if(action.equalsIgnoreCase(getResources().getString(R.string.context_inviteguest)))
		{
			inviteGuest(listServers.get((int)info.id));		
		}
		else if (action.equalsIgnoreCase(getResources().getString(R.string.properties)))
		{
			Intent intent = new Intent(getApplicationContext(), FileserverPropertiesActivity.class);
			intent.putExtra("properties", listServers.get((int) info.id));
			getParent().startActivityForResult(intent, SUBACTIVITY_FILESERVERPROP);
		}
		else if(action.equalsIgnoreCase(getResources().getString(R.string.delete)) )
		{
			// The confirmation dialog uses the parent activity as its context, just as
			// sub-activities are started through the parent.
			AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
			builder.setTitle(listServers.get(info.position).getLabel());
			builder.setMessage(String.format(res.getString(R.string.vault_delete), listServers.get(info.position).getLabel()))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The delete call is keyed by the server's name, while the dialog
							// shows its label.
							new RemoveFileserverTask().execute(listServers.get(info.position).getName());
						}
					})
					.setNegativeButton(getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else if (action.equalsIgnoreCase("Upgrade"))
		{
			// Non-trial sessions must confirm a paid upgrade first; trial sessions upgrade
			// straight away without a dialog.
			if (!SessionManager.getInstance().getSessionTrial())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
				builder.setTitle(listServers.get(info.position).getLabel());
				builder.setMessage(res.getString(R.string.payed_upgrade))
						.setCancelable(false)
						.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								new UpgradeFileserverTask().execute(listServers.get(info.position).getName());
							}
						})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
			else
				new UpgradeFileserverTask().execute(listServers.get(info.position).getName());
		}			
		// Reports the selection as handled for every title, including ones that match no branch.
		return true;
	}	
	
	private void inviteGuest(Fileserver fileServer) {
		Intent intent = new Intent(this, InviteFileserverActivity.class);
		intent.putExtra("fileserver", fileServer);
		startActivity(intent);
	}
       
    
    private void RefreshFileservers() {
		new RefreshTask().execute();
	}
    
	/**
	 * Upgrades one server by name; status 1 reloads the list, any other status goes to showError
	 * with that code.
	 */
	private class UpgradeFileserverTask extends AsyncTask<String, String, BasicApiResponse> {
		
		protected void onPreExecute() {
			showDialog(1);
		}

		@Override
		protected BasicApiResponse doInBackground(String... name) {
			
			return APIController.UpgradeFileserver(SessionManager.getInstance().getSessionToken(), name[0]);
		}

		@Override
		protected void onPostExecute(BasicApiResponse status) {
			
			// Dialog 1 is dismissed here and shown again by the refresh task that a success
			// starts.
			removeDialog(1);
			if (status.getStatus() != 1) 
				showError(status.getStatus());
			else
				RefreshFileservers();
		}

	}		
	
	/**
	 * Same flow as the upgrade task but calls the remove API; the list is only reloaded once the
	 * server confirms with status 1.
	 */
	private class RemoveFileserverTask extends AsyncTask<String, String, BasicApiResponse> {
		
		protected void onPreExecute() {
			showDialog(1);
		}

		@Override
		protected BasicApiResponse doInBackground(String... name) {
			
			return APIController.RemoveFileserver(SessionManager.getInstance().getSessionToken(), name[0]);
		}

		@Override
		protected void onPostExecute(BasicApiResponse status) {
			
			removeDialog(1);
			if (status.getStatus() != 1) 
				showError(status.getStatus());
			else
				RefreshFileservers();
		}
	}
	
    /**
     * Has no result value of its own: the response is passed to onPostExecute through the response
     * field.
     */
    private class RefreshTask extends AsyncTask<Void, String, Void> {
		
		protected void onPreExecute() {
			showDialog(1);
		}

		@Override
		protected Void doInBackground(Void... params) {
				response = APIController
						.GetFileservers(SessionManager.getInstance()
								.getSessionToken());
				// 4004: session expired, retry once after restarting the session
				if (response.getStatus() == 4004) {
					// Retries only if restarting the session returns 1, using the token fetched
					// again from SessionManager; otherwise the 4004 response is kept and reported
					// in onPostExecute.
					if (SessionManager.getInstance().restartSession() == 1) {
						response = APIController
								.GetFileservers(SessionManager.getInstance()
										.getSessionToken());
					}
				}

			return null;
		}

		@Override
		protected void onPostExecute(Void status) {
			removeDialog(1);
			// On failure the error is shown and the previously bound list, if any, stays on
			// screen.
			if (response.getStatus() != 1) 
				showError(response.getStatus());
			else {
				bindList();
				removeDialog(1);
			}
		}
    }	
}
