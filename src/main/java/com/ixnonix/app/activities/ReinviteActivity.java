/*
 * Lets the signed-in user re-send a file server invitation to an existing guest, with the file
 * server and guest passed in as serializable intent extras. Once loaded, the screen shows the file
 * server label, the guest's email, a prefilled message and permission checkboxes limited by the
 * inviter's own rights on that server. Send copies the checkboxes and the trimmed message into an
 * InviteUser, and ReInviteTask posts it in the background. Status 1 closes the screen, and any
 * other status is shown as an error.
 */
package com.ixnonix.app.activities;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.FileServerUser;
import com.ixnonix.app.types.Fileserver;
import com.ixnonix.app.types.InviteUser;

public class ReinviteActivity extends IxnonixActivity {
	
	private Fileserver fs;
	private FileServerUser user;
	private CheckBox chb_readonly;
	private CheckBox chb_e2f;
	private CheckBox chb_allowinvite;
	private CheckBox chb_folderlink; 
	private CheckBox chb_widget;
	private EditText et_message;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.reinvitefileserver);
		
		
		TextView title = (TextView)findViewById(R.id.action_title);
		title.setText(getResources().getString(R.string.fileserver_guest_action_reinvite));
		
		// The form is filled only when both extras load; the send listener is attached either way.
		if (getSerializationData()){
			setFileserverLabel();
			setEmailUser();
			setMessageText();
			setPermissions();
		}
		
		doSendListener();
	}
	
	private void doSendListener() {
		
		Button invite = (Button)findViewById(R.id.invite_btn_send);
		invite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				reinviteUser();
				
			}
		});
		
	}
	
	
	protected void reinviteUser() {
		
		InviteUser invite = new InviteUser();
		invite.setReadOnly(chb_readonly.isChecked());
		invite.setE2f(chb_e2f.isChecked());
		invite.setAllowInvite(chb_allowinvite.isChecked());
		invite.setFolderlink(chb_folderlink.isChecked());
		invite.setWidget(chb_widget.isChecked());
		invite.setMessage(et_message.getText().toString().trim());
		// The recipient comes from the guest passed in, not from an editable field.
		invite.setEmail(user.getEmail());

		new ReInviteTask(invite).execute();

	}

	private void setPermissions(){
		
		// inviter holds the session user's own rights on this file server. Each option it lacks is
		// forced to its restrictive value, disabled and grayed, so the form offers the guest no
		// right the inviter lacks.
		FileServerUser inviter = fs.getUserRights(SessionManager.getInstance().getSessionEmail());
		
		chb_readonly = (CheckBox)findViewById(R.id.invite_chb_readonly);
		chb_e2f = (CheckBox)findViewById(R.id.invite_chb_e2f);
		chb_allowinvite = (CheckBox)findViewById(R.id.invite_chb_allowinvite);
		chb_folderlink = (CheckBox)findViewById(R.id.invite_chb_folderlink);
		chb_widget = (CheckBox)findViewById(R.id.invite_chb_widget);
		
		// A read-only inviter can only send read-only invitations; otherwise the box starts from
		// the guest's current access.
		if(inviter.getAccess().equalsIgnoreCase("readonly")){
			
			chb_readonly.setChecked(true);
			chb_readonly.setEnabled(false);
			chb_readonly.setTextColor(getResources().getColor(R.color.menu_gray));
			
		} else {
			
			if(user.getAccess().equalsIgnoreCase("readonly"))
				chb_readonly.setChecked(true);
			else
				chb_readonly.setChecked(false);
					
		}
		
		// When the app disallows email-to-folder, the box is hidden and left as inflated;
		// otherwise the inviter's right decides, as for the options below.
		if (!ApplicationManager.getInstance().getAllowEmail2Folder())
			chb_e2f.setVisibility(View.GONE);
		else {
		
			if (inviter.getAllowEmail2Folder()){
				
				chb_e2f.setChecked(user.getAllowEmail2Folder());
				
			} else {
				
				chb_e2f.setChecked(false);
							
				chb_e2f.setEnabled(false);
				chb_e2f.setTextColor(getResources().getColor(R.color.menu_gray));
			}
		
		}
		
		if (inviter.getAllowInvite()){
			
			chb_allowinvite.setChecked(user.getAllowInvite());
			
		} else {
			
			chb_allowinvite.setChecked(false);
						
			chb_allowinvite.setEnabled(false);
			chb_allowinvite.setTextColor(getResources().getColor(R.color.menu_gray));
		}
		
		if (inviter.getAllowFolderLink()) {
			
			chb_folderlink.setChecked(user.getAllowFolderLink());
				
		} else {
				
			chb_folderlink.setChecked(false);
							
			chb_folderlink.setEnabled(false);
			chb_folderlink.setTextColor(getResources().getColor(R.color.menu_gray));
			
		}
		
		if(inviter.getAllowWidget()){
			
			chb_widget.setChecked(user.getAllowWidget());
			
		} else {
			
			chb_widget.setChecked(false);
						
			chb_widget.setEnabled(false);
			chb_widget.setTextColor(getResources().getColor(R.color.menu_gray));
		}
		
		
		
	}
	
	
	private void setMessageText(){
		
		Resources res = getResources(); 
		
		et_message = (EditText)findViewById(R.id.invite_edit_message);
		// The template is filled with the file server label and the session user's first and last
		// name joined by a space, and the user can edit it before sending.
		String message = String.format( res.getString(R.string.invite_message), fs.getLabel(), SessionManager.getInstance().getSessionFirstName() + " " + SessionManager.getInstance().getSessionLastName() );
		et_message.setText(message);
		
	}
	
	private void setEmailUser() {
		
		TextView email = (TextView)findViewById(R.id.invite_edit_emailto);		
		email.setText(user.getEmail());
	}
	
	private void setFileserverLabel(){
		
		TextView label = (TextView)findViewById(R.id.intive_txt_fileserverlabel);
		label.setText(fs.getLabel());
		
	}
	
	/**
	 * Retrieve intent data used to populate the activity
	 * 
	 * @return True if the data is retrieved 
	 */
	private boolean getSerializationData(){
		
		boolean loaded;
		
		try {
			
			fs = (Fileserver) getIntent().getSerializableExtra("fileserver");
			user = (FileServerUser) getIntent().getSerializableExtra("user");
			loaded = true;
			
		} catch (Exception e) {
			
			e.printStackTrace();
			loaded = false;
			
		}

	
		return loaded;
	}
	
	/**
	 * Status 1 closes the screen; any other status goes to showError and the form stays open for
	 * another try.
	 */
	public void finalizeReInvite(int status){
		
		if ( status == 1){
			
			finish();
		} else {
			
			showError(status);
			
		}
		

	}
	
	/**
	 * Shows dialog 1 while the request runs and removes it before handling the status on the UI
	 * thread.
	 */
	private class ReInviteTask extends AsyncTask <Void, Integer, BasicApiResponse>{
		
		InviteUser invite;
		
		public ReInviteTask(InviteUser invite) {
			this.invite = invite;
		}
		
		@Override
		public void onPreExecute(){
			
			showDialog(1);
			
		}

		@Override
		protected BasicApiResponse doInBackground(Void... params) {
			
			// Uses the guest invitation call with the "ReInviteUser" action, the session token and
			// the file server's name rather than its label.
			return APIController.InviteGuest("ReInviteUser", SessionManager.getInstance().getSessionToken(), fs.getName(), invite);
		}
		
		@Override
		public void onPostExecute(BasicApiResponse response){
		
			removeDialog(1);
			finalizeReInvite(response.getStatus());
			
		}
		
		
	}

}
