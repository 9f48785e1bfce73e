/*
 * Sends a guest invitation for one fileserver. The fileserver comes from the launching intent, and
 * the session user's rights on it act as the host's rights. initvalues pre-fills the label and a
 * message, then limits each checkbox by those rights so the form offers no right the host lacks.
 * The send button builds an InviteUser from the fields and runs InviteTask, which shows a toast
 * and closes the screen on status 1.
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
import android.widget.Toast;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.FileServerUser;
import com.ixnonix.app.types.Fileserver;
import com.ixnonix.app.types.InviteUser;

public class InviteFileserverActivity extends IxnonixActivity {
    private Fileserver fileserver;
    private FileServerUser host;
    private CheckBox chb_readonly;
    private CheckBox chb_e2f;
    private CheckBox chb_allowinvite;
    private CheckBox chb_folderlink;
    private CheckBox chb_widget;
    
	
	
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        setContentView(R.layout.sharefileserver);
        TextView title = (TextView) findViewById(R.id.action_title);
        title.setText(getResources().getString(R.string.context_inviteguest));
        
        
        // initvalues runs only when the extras were read without an exception; the send button is
        // wired either way.
        if (getSerializables())
        	initvalues();
        
        Button btn_invite = (Button) findViewById(R.id.invite_btn_send);
        btn_invite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doInviteUser(v);
			}
		});
    }
    
    
    
	/**
	 * Keeps the button that was pressed so it can be disabled while the request runs, which blocks
	 * a second send.
	 */
	private class InviteTask extends AsyncTask<Void, Integer, BasicApiResponse> {

		View v;
		InviteUser invite;

		public InviteTask(View v, InviteUser invite) {
			this.v = v;
			this.invite = invite;
		}

		protected void onPreExecute() {
			
			v.setEnabled(false);
			showDialog(1);
		}

		@Override
		protected BasicApiResponse doInBackground(Void... arg0) {

				// The first argument is the literal "InviteUser"; the invite is sent for the
				// fileserver's name, not its label.
				return APIController.InviteGuest("InviteUser", SessionManager
						.getInstance().getSessionToken(), fileserver.getName(),
						invite);
		}

		@Override
		protected void onPostExecute(BasicApiResponse resp) {
			v.setEnabled(true);	
        	removeDialog(1);
			// A null response only re-enables the button and dismisses the dialog, showing no
			// message.
			if(resp != null) {
				if (resp.getStatus() == 1) {
	
					Toast toast = Toast.makeText(
							InviteFileserverActivity.this,
							String.format(
									getResources().getString(
											R.string.invite_success),
									invite.getEmail(), fileserver.getLabel()),
							Toast.LENGTH_LONG);
					toast.show();
					finish();
				}
				else {
					showError(resp.getStatus());
				}
			}
		}
	}
	
	private void initvalues() {
		TextView tv_title = (TextView) findViewById(R.id.intive_txt_fileserverlabel);
		tv_title.setText(fileserver.getLabel());
		
		Resources res = getResources();
		EditText et_message = (EditText) findViewById(R.id.invite_edit_message);
		// The invite_message text is formatted with the fileserver label and the host's first and
		// last name.
		String message = String.format(res.getString(R.string.invite_message), fileserver.getLabel(), host.getFirstName() + " " + host.getLastName());
		et_message.setText(message);
		
		
		chb_readonly = (CheckBox) findViewById(R.id.invite_chb_readonly);
		// A read-only host can only invite read-only guests, so the box is checked and locked.
		if(host.getAccess().equalsIgnoreCase("readonly")) {
			chb_readonly.setChecked(true);
			chb_readonly.setEnabled(false);
		}
		
		chb_e2f = (CheckBox) findViewById(R.id.invite_chb_e2f);
		// Example: a host without email-to-folder rights gets the box hidden when the app-wide
		// setting is also off, or left unchecked but still enabled when the app allows it. A host
		// with the right keeps the box as laid out.
		if(!host.getAllowEmail2Folder()) {
			if(!ApplicationManager.getInstance().getAllowEmail2Folder()) {
				chb_e2f.setVisibility(View.GONE);
				chb_e2f.setChecked(false);
				chb_e2f.setEnabled(false);
			} else {
				chb_e2f.setChecked(false);
				chb_e2f.setEnabled(true);
			}		
		}
		
		chb_allowinvite = (CheckBox) findViewById(R.id.invite_chb_allowinvite);
		// Invite and folder-link rights cannot be passed on by a host who lacks them, so these
		// boxes are unchecked and disabled.
		if(!host.getAllowInvite()) {
			chb_allowinvite.setChecked(false);
			chb_allowinvite.setEnabled(false);			
		}
		
		chb_folderlink = (CheckBox) findViewById(R.id.invite_chb_folderlink);
		if(!host.getAllowFolderLink()) {
			chb_folderlink.setChecked(false);
			chb_folderlink.setEnabled(false);
		}
		
		chb_widget = (CheckBox) findViewById(R.id.invite_chb_widget);
		// Same pattern as email-to-folder: hidden if both the host and the app disallow widgets,
		// unchecked but enabled if only the host lacks the right.
		if(!host.getAllowWidget()) {
			if(!ApplicationManager.getInstance().getAllowWidget()) {
				chb_widget.setVisibility(View.GONE);
				chb_widget.setChecked(false);
				chb_widget.setEnabled(false);
			} else {
				chb_widget.setChecked(false);
				chb_widget.setEnabled(true);
			}
		}
	}
	
	private boolean getSerializables() {
		try {
			fileserver = (Fileserver) getIntent().getSerializableExtra("fileserver");
			// The host is the session user's entry in the fileserver's rights.
			host = fileserver.getUserRights(SessionManager.getInstance().getSessionEmail());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}	
    
	private void doInviteUser(final View v) {
		InviteUser invite = new InviteUser();
		
		EditText et_email = (EditText) findViewById(R.id.invite_edit_emailto);
		// Email and message are trimmed; no other check is made here before sending.
		invite.setEmail(et_email.getText().toString().trim());
		
		EditText et_message = (EditText) findViewById(R.id.invite_edit_message);
		invite.setMessage(et_message.getText().toString().trim());
		
		
		// Disabled boxes were forced unchecked in initvalues (except read-only, forced checked),
		// so the host's limits carry into the invite.
		invite.setReadOnly(chb_readonly.isChecked());
		invite.setE2f(chb_e2f.isChecked());
		invite.setAllowInvite(chb_allowinvite.isChecked());
		invite.setFolderlink(chb_folderlink.isChecked());
		invite.setWidget(chb_widget.isChecked());
		
		// Invite user
		new InviteTask(v, invite).execute();
	}
}
