/*
 * Shows one file server's guest list and, for its owner, an email-to-folder checkbox, kept in step
 * with the server by AsyncTasks that share progress dialog 1. The server from the intent is drawn
 * at once while GetFileserverInfoTask fetches a fresh copy, which replaces fs and redraws through
 * initViews. Owners open non-owner guests in GuestActivity and toggle email-to-folder; owners and
 * users allowed to invite get a long-press menu to remove or reinvite guests. Removal is confirmed
 * in a dialog, and UnInviteTask reloads the server on success.
 */
package com.ixnonix.app.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.adapter.GuestListAdapter;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.api.response.FileserversResponse;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.FileServerUser;
import com.ixnonix.app.types.Fileserver;

public class FileserverPropertiesActivity extends IxnonixActivity {
	private ListView guestList;
	private CheckBox e2f;
	private LinearLayout e2f_layout;
	/**
	 * The guest picked from the context menu. onCreateDialog and the remove button read it, and
	 * onSaveInstanceState keeps it.
	 */
	private FileServerUser currUser;
	private Fileserver fs;
	/**
	 * Serves both as the id of the removal confirmation dialog and as a request code checked in
	 * onActivityResult.
	 */
	private final static int UNINVITE_REQUEST = 324;
	private static final int EDITGUEST_REQUEST = 5465;

	@Override
	public void onCreate(final Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fileserversproperties);
		// A serialized copy of the server, replaced by the fresh copy each time
		// GetFileserverInfoTask succeeds.
		fs = (Fileserver) getIntent().getSerializableExtra("properties");
		// A removal dialog reopened after a rotation names the guest it was opened for
		if (savedInstanceState != null)
			currUser = (FileServerUser) savedInstanceState.getSerializable("currUser");
		// The result arrives on the main thread after onCreate returns, so initViews has already
		// drawn the intent's copy by then.
		new GetFileserverInfoTask().execute(fs.getName());
		TextView title = (TextView) findViewById(R.id.action_title);
		title.setText(fs.getLabel());	
		
		initViews();	
			
		// Only the owner gets these listeners; for anyone else e2f stays null, because initViews
		// binds it only for owners.
		if(fs.isOwner(SessionManager.getInstance().getSessionEmail()))
		{
			e2f.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The local copy changes at once and the save runs separately; a failed save
					// shows an error but leaves the box as ticked.
					fs.setOpenEmail2Folder(isChecked);
					new GlobalSettingsTask().execute(fs.getName(), Boolean.toString(isChecked));
					
				}

			});

			guestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
					// The owner's own row opens nothing.
					if(!fs.isOwner(fs.getUsers().get(position).getEmail()))
					{
						Intent gi = new Intent(getApplicationContext(), GuestActivity.class);
						gi.putExtra("user", fs.getUsers().get(position));
						gi.putExtra("fileserver", fs);
						startActivityForResult(gi, EDITGUEST_REQUEST);
					}
				}


			});
		}


		//check permission to user list items
		if(fs.isOwner(SessionManager.getInstance().getSessionEmail()) || fs.getUserRights(SessionManager.getInstance().getSessionEmail()).getAllowInvite()){
			// Long-press menus open only for the owner and for users whose rights allow inviting.
			registerForContextMenu(guestList);
				
		}
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("currUser", currUser);
	}

	private void initViews(){
		guestList = (ListView)findViewById(R.id.fs_prop_list);
		// Called again after each refresh, so a new adapter is built on the new fs user list each
		// time.
		guestList.setAdapter(new GuestListAdapter(this, fs.getUsers()));
		
		if(fs.isOwner(SessionManager.getInstance().getSessionEmail()))
		{
			e2f_layout = (LinearLayout)findViewById(R.id.fsp_e2f);
			if (ApplicationManager.getInstance().getAllowEmail2Folder())
				e2f_layout.setVisibility(View.VISIBLE);
			else
				e2f_layout.setVisibility(View.GONE);
			
			e2f = (CheckBox)findViewById(R.id.fs_prop_e2f);
			// When a refresh changes the value, setChecked fires the listener registered in
			// onCreate, which sends the setting to the server again.
			if(fs.getOpenEmail2Folder())
				e2f.setChecked(true);				
			else
				e2f.setChecked(false);
		}
	}		

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);		

		switch(requestCode){

		case EDITGUEST_REQUEST:

			// Both request codes reload the server the same way; any other result leaves the list
			// as it is.
			if(resultCode == RESULT_OK){
				new GetFileserverInfoTask().execute(fs.getName());
			}
			break;

		case UNINVITE_REQUEST:

			if(resultCode == RESULT_OK){
				new GetFileserverInfoTask().execute(fs.getName());
			}
			break;
		}

	}	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){	
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// A local variable, so building the menu leaves the field the dialog reads unchanged.
		FileServerUser currUser = fs.getUsers().get(info.position);
		menu.setHeaderTitle(currUser.getEmail());

		// The signed-in user's own row gets a header but no actions. Reinvite is offered only to
		// guests whose status is pending, in any letter case.
		if(!currUser.getEmail().equals(SessionManager.getInstance().getSessionEmail())) {
			menu.add(getResources().getString(R.string.fileserver_guest_action_remove));

			if(currUser.getStatus().equalsIgnoreCase("pending"))
				menu.add(getResources().getString(R.string.fileserver_guest_action_reinvite));
		}	
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		currUser = fs.getUsers().get(info.position);	    	
		removeDialog(UNINVITE_REQUEST);
		// Menu items carry no ids, so the action is matched by its title string.
		String action = item.getTitle().toString();    	

		if (action.equalsIgnoreCase(getResources().getString(R.string.fileserver_guest_action_remove)))
			showDialog(UNINVITE_REQUEST);
		else if(action.equalsIgnoreCase(getResources().getString(R.string.fileserver_guest_action_reinvite))){
			Intent reInvite = new Intent(getApplicationContext(), ReinviteActivity.class);
			reInvite.putExtra("fileserver", fs);
			reInvite.putExtra("user", currUser);
			startActivity(reInvite);
		}

		return true;	
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case UNINVITE_REQUEST:
			// showDialog reuses the created dialog for this id, so onContextItemSelected drops it
			// first and each removal names the user long-pressed.
			String title = String.format(getResources().getString(R.string.fileserver_guest_removeuser) , currUser.getFirstName() + " " + currUser.getLastName());
			String message = String.format(getResources().getString(R.string.fileserver_guest_removeuser_message), currUser.getEmail(), fs.getLabel());	

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(title);
			alert.setMessage(message);	

			alert.setPositiveButton(getResources().getString(R.string.dialog_remove), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{		
					// currUser is read when the button is clicked, which is the guest the dialog
					// was built for.
					new UnInviteTask().execute(fs.getName(), currUser.getEmail());
				}
			});

			alert.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					// Dropping the dialog on cancel makes the next removal build a new one.
					removeDialog(UNINVITE_REQUEST);
				}
			});

			return alert.create();

		}
		return super.onCreateDialog(id);
	}

	private class GetFileserverInfoTask extends AsyncTask<String, Void, FileserversResponse> {		

		@Override
		public void onPreExecute(){
			showDialog(1);	
		}

		@Override
		protected FileserversResponse doInBackground(String... args) {

			return APIController.GetFileserverInfo(SessionManager.getInstance().getSessionToken(), args[0]);
		}

		@Override
		public void onPostExecute(FileserversResponse resp){
			removeDialog(1);
			// Status 1 means success here as in the other tasks, and the first server in the reply
			// is taken as this one.
			if(resp.getStatus() == 1){
				fs = resp.getFileservers().get(0);
				initViews();
			}
			else
			{
				showError(resp.getStatus());			
			}
		}

	}
	private class GlobalSettingsTask extends AsyncTask<String, Void, BasicApiResponse> {		

		@Override
		public void onPreExecute(){
			showDialog(1);
		}

		@Override
		protected BasicApiResponse doInBackground(String... args) {

			return APIController.ChangeFileserverSettings(SessionManager.getInstance().getSessionToken(), args[0], args[1]);
		}

		@Override
		public void onPostExecute(BasicApiResponse resp){
			removeDialog(1);
			if(resp.getStatus() != 1){
				showError(resp.getStatus());
			}
		}

	}

	private class UnInviteTask extends AsyncTask<String, Void, BasicApiResponse>{


		@Override
		public void onPreExecute(){
			showDialog(1);
		}

		@Override
		protected BasicApiResponse doInBackground(String... args) {

			return APIController.CancelUser(SessionManager.getInstance().getSessionToken(), args[0], args[1]);
		}

		@Override
		public void onPostExecute(BasicApiResponse resp){
			removeDialog(1);
			if(resp.getStatus() == 1){
				// RESULT_OK tells the caller that a guest was removed, and the reload shows the
				// shorter list.
				setResult(RESULT_OK);
				new GetFileserverInfoTask().execute(fs.getName());				
			}
			else{
				showError(resp.getStatus());
			}
		}

	}

}
