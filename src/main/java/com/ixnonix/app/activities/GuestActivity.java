/*
 * Lets the user change one guest's rights on a fileserver. The guest and the fileserver come from
 * the launching intent; the screen shows the guest's name, status and an icon, plus five checkable
 * options preset from the guest's current rights. Tapping any option reveals the save bar. Saving
 * turns the checked rows into an access level and four flags, sends them through ChangeAccessTask,
 * and on status 1 finishes with RESULT_OK. Row positions 0 to 4 are the shared key between the
 * presets in setActionList and the decoding in the save handler, so the order of the actions array
 * must match both.
 */
package com.ixnonix.app.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.FileServerUser;
import com.ixnonix.app.types.Fileserver;

public class GuestActivity extends IxnonixActivity {

	//LAYOUT
	private ListView actionList;
	private Button saveBtn;
	private ImageView imageIcon;
	private TextView tvFullName;
	private TextView tvStatus;
	private LinearLayout saveLayout;

	private String[] actions;

	// DATA
	private FileServerUser user;
	private Fileserver fileserver;

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		// LAYOUTSET
		setContentView(R.layout.guestoptions);
		TextView title = (TextView) findViewById(R.id.action_title);
		title.setText(getResources().getString(R.string.fileserver_guest_change));
		
		
		// False only when reading or casting an extra throws; the rest of the setup is then
		// skipped and the screen shows only its title.
		if(getSerializationData())
		{
			saveLayout = (LinearLayout)findViewById(R.id.guest_bottom);
		
			// LAYOUTS
			setGuestText();
			setActionList();
			setButtonListener();
		}
	}

	private void setButtonListener() {
		saveBtn = (Button) findViewById(R.id.guest_options_save);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean readOnly = false;
				boolean allowInvite = false;
				boolean email2folder = false;
				boolean folderLink = false;
				boolean widget = false;

				// ArrayAdapter uses the row position as the item id, so the ids here are the row
				// positions 0 to 4 of the actions array.
				long[] checkedItems = actionList.getCheckItemIds();
				for(long item : checkedItems)
				{

					if(item == 0)
						readOnly = true;
					else if(item == 1)
						allowInvite = true;
					else if(item == 2)
						email2folder = true;
					else if(item == 3)
						folderLink = true;
					else if(item == 4)
						widget = true;
				}
				
				// Example: rows 0 and 3 checked give access "ReadOnly", folderLink "true" and the
				// other three flags "false"; with row 0 unchecked the access is "ReadWrite".
				String access;
				if (readOnly)
					access = "ReadOnly";
				else
					access = "ReadWrite";
				
				// The argument order is the contract with ChangeAccessTask, which reads these back
				// as access[0] to access[4].
				new ChangeAccessTask().execute(access, Boolean.toString(allowInvite), Boolean.toString(email2folder), Boolean.toString(folderLink), Boolean.toString(widget));				
			}
		});
	}

	private void setGuestText() {
		imageIcon = (ImageView) findViewById(R.id.guest_info_icon);
		// Only team fileservers vary the icon: owners get vault_owner, a session user with
		// "readwrite" rights gets vault, and anyone else gets vault_readonly. Every other type
		// gets vault.
		if (fileserver.getType().equalsIgnoreCase("team fileserver")) {
			if (fileserver.isOwner(SessionManager.getInstance().getSessionEmail()))
				imageIcon.setImageResource(R.drawable.vault_owner);
			else if (fileserver.getUserRights(SessionManager.getInstance().getSessionEmail()).getAccess()
					.equalsIgnoreCase("readwrite"))
				imageIcon.setImageResource(R.drawable.vault);
			else
				imageIcon.setImageResource(R.drawable.vault_readonly);
		} else
			imageIcon.setImageResource(R.drawable.vault);

		tvFullName = (TextView) findViewById(R.id.guest_info_name);
		tvStatus = (TextView) findViewById(R.id.guest_info_status);

		// The full name is shown only when both parts are non-empty; otherwise the email is shown.
		if (!user.getFirstName().equals("") && !user.getLastName().equals(""))
				tvFullName.setText(user.getFirstName() + " " + user.getLastName());
		else
			tvFullName.setText(user.getEmail());
		
		tvStatus.setText(user.getStatus());
	}
	
	private void setActionList()
	{
		// resources are only available once the activity is attached
		actions = new String[] { getString(R.string.guest_read_only), getString(R.string.guest_allow_invite),
				getString(R.string.guest_allow_e2f), getString(R.string.guest_allow_folderlink),
				getString(R.string.guest_allow_widget) };

		actionList = (ListView)findViewById(R.id.guest_optionlist);
		ArrayAdapter<String> actionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, actions);
		actionList.setAdapter(actionAdapter);
		
		// Multiple-choice mode must be set before setItemChecked, or the presets below would not
		// stick.
		actionList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		if(user.getAccess().equalsIgnoreCase("readonly"))
			actionList.setItemChecked(0, true);
		if(user.getAllowInvite())
			actionList.setItemChecked(1, true);
		if(user.getAllowEmail2Folder())
			actionList.setItemChecked(2, true);
		if(user.getAllowFolderLink())
			actionList.setItemChecked(3, true);
		if(user.getAllowWidget())
			actionList.setItemChecked(4, true);
			
		actionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The save bar appears on the first tap and stays visible, even if the user
				// restores the original checks.
				if(saveLayout.getVisibility() == View.GONE)
					saveLayout.setVisibility(View.VISIBLE);				
			}
		});
	}

	private boolean getSerializationData() {

		try {
			user = (FileServerUser)getIntent().getSerializableExtra("user");
			fileserver = (Fileserver)getIntent().getSerializableExtra("fileserver");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	/**
	 * Signals RESULT_OK so the caller knows the rights changed, then closes the screen.
	 */
	public void finalizeGuestOptions() {
		setResult(RESULT_OK);
		finish();
	}	

	private class ChangeAccessTask extends AsyncTask<String, Void, BasicApiResponse> {

		public void onPreExecute() {
			showDialog(1);
		}

		@Override
		protected BasicApiResponse doInBackground(String... access) {
			
				// The request also sends the fileserver's open email-to-folder setting from the
				// intent's Fileserver, next to the guest email and the five strings built by the
				// save handler.
				return APIController.ChangeAccessSettings(
						SessionManager.getInstance().getSessionToken(),
						fileserver.getName(),
						fileserver.getOpenEmail2Folder(),
						user.getEmail(),
						access[0],
						access[1],
						access[2],
						access[3],
						access[4]);
		}

		public void onPostExecute(BasicApiResponse resp) {
			removeDialog(1);
			if (resp.getStatus() == 1) {
				finalizeGuestOptions();
			} else {
				showError(resp.getStatus());
			}
		}
	}
}
