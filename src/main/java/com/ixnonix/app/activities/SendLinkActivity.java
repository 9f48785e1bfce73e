/*
 * Builds a form for emailing a share link to a file or folder and sends it. onCreate reads the
 * user, the item and the server name from the intent, picks the folder or file layout and fills in
 * the subject. It also attaches checkbox, spinner and text listeners that write the user's choices
 * into a FileFolderLink. The send button is enabled only while the email is valid and the subject
 * is not empty. A click copies the remaining fields into the link and runs SendLinkTask, which
 * finishes the activity on status 1 or shows an error.
 */
package com.ixnonix.app.activities;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.FileFolderLink;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.types.FileServerUser;
import com.ixnonix.app.utils.ValidatorUtil;

public class SendLinkActivity extends IxnonixActivity {

	private FileInfo file;
	/**
	 * Collects the form values from the listeners and the send click; SendLinkTask submits this
	 * object together with file.
	 */
	private FileFolderLink item;
	private FileServerUser user;
	/**
	 * Localized word for file or folder, inserted into the default subject.
	 */
	private String fileOrFolder;
	private String fileservername;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources res = getResources();
		
		// The extras "user", "item" and "fileservername" are filled by the caller, as
		// SearchActivity.sendLink does.
		user = (FileServerUser) getIntent().getSerializableExtra("user");
		this.file = (FileInfo) getIntent().getSerializableExtra("item");
		this.fileservername = getIntent().getStringExtra("fileservername");
		this.item = new FileFolderLink();

        // Folders get the folder layout, whose read-write and subfolder checkboxes are read when a
        // folder link is sent.
        if(file.isFolder()){
        	setContentView(R.layout.folderlink);
            TextView title = (TextView) findViewById(R.id.action_title);
            title.setText(getResources().getString(R.string.invite_folderlink));
            this.fileOrFolder = getResources().getString(R.string.folder);

            ImageView image = (ImageView) this.findViewById(R.id.sendlink_img_filefolder);
            image.setImageResource(R.drawable.folder);
        }else{
        	setContentView(R.layout.filelink);
            TextView title = (TextView) findViewById(R.id.action_title);
            title.setText(getResources().getString(R.string.invite_filelink));
        	this.fileOrFolder = getResources().getString(R.string.file);
            ImageView image = (ImageView) this.findViewById(R.id.sendlink_img_filefolder);
            image.setImageResource(R.drawable.file);
        }

		TextView fileTitle = (TextView)findViewById(R.id.sendlink_fileFolderTitle);
		fileTitle.setText(file.getName());

		final EditText layout_email = (EditText) findViewById(R.id.sendlink_edit_emailto);
		final EditText layout_subject = (EditText) findViewById(R.id.sendlink_edit_subject);
		
		// The subject format gets the full name, the localized word and the item name, for example
		// "Ann Lee", "folder" and "docs".
		String subjectText = String.format(res.getString(R.string.sendlink_subject_string), 
											user.getFirstName() + " "
											+ user.getLastName(),
											this.fileOrFolder,
											file.getName());
		
		layout_subject.setTextColor(getApplicationContext().getResources().getColor(R.color.black));
		layout_subject.setText(subjectText);
	
		final EditText layout_message = (EditText) findViewById(R.id.sendlink_edit_message);

		Spinner spinnerDays = (Spinner) findViewById(R.id.spinnerDays);
		Spinner spinnerDownloads = (Spinner) findViewById(R.id.spinnerDownloads);

		final TextView optional = (TextView) findViewById(R.id.sendlink_lbl_option);
		final LinearLayout optional_layout = (LinearLayout) findViewById(R.id.sendlink_optional);
		
		
		CheckBox options = (CheckBox) findViewById(R.id.sendlink_chb_moreoptions);
		// The checkbox sets item's more-options flag and toggles the extra fields; the password
		// and notify values are read only while that flag is set.
		options.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (isChecked) {
					item.setMoreOptions(true);
					optional.setVisibility(View.VISIBLE);
					optional_layout.setVisibility(View.VISIBLE);
				}
				if (!isChecked){
					item.setMoreOptions(false);
					optional.setVisibility(View.GONE);
					optional_layout.setVisibility(View.GONE);
				}
			}
		});
		
		ArrayAdapter<CharSequence> adapterDays = ArrayAdapter.createFromResource(this, R.array.days_array, android.R.layout.simple_spinner_item);
		ArrayAdapter<CharSequence> adapterDownloads = ArrayAdapter.createFromResource(this, R.array.downloads_array, android.R.layout.simple_spinner_item);
		adapterDays.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapterDownloads.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinnerDays.setAdapter(adapterDays);
		// Days starts at index 7 and downloads at index 0 of their arrays.
		spinnerDays.setSelection(7);
		
		spinnerDownloads.setAdapter(adapterDownloads);
		spinnerDownloads.setSelection(0);
		spinnerDays.setOnItemSelectedListener(new SpinnerDaysListener());
		spinnerDownloads.setOnItemSelectedListener(new SpinnerDownloadsListener());
		
		
		

		final Button sendBtn = (Button) findViewById(R.id.sendlink_btn_send);
		// The subject was set before the watcher is attached, so the button stays disabled until
		// the user edits the email or the subject.
		sendBtn.setEnabled(false);
		
		TextWatcher textWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Both fields are checked on every change, so an edit to either one turns the
				// button on or off.
				sendBtn.setEnabled(isValidEmail(layout_email.getText().toString()) && isValidSubject());
			}

			private boolean isValidEmail(String s) {
				return ValidatorUtil.isValidEmail(s);
			}

			private boolean isValidSubject() {
				return !TextUtils.isEmpty(layout_subject.getText());
			}
		};
		layout_email.addTextChangedListener(textWatcher);
		layout_subject.addTextChangedListener(textWatcher);

        final CheckBox readWrite = (CheckBox) findViewById(R.id.folderlink_chb_readwrite);

        // A "readonly" user, compared ignoring case, gets the read-write box cleared and locked,
        // so the link cannot grant write access.
        if(user.getAccess().equalsIgnoreCase("readonly")){
        	readWrite.setChecked(false);
        	readWrite.setEnabled(false);
        }
		
		sendBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				item.setEmail(layout_email.getText().toString().trim());
				item.setSubject(layout_subject.getText().toString().trim());
				item.setMessage(layout_message.getText().toString().trim());

				// Read-write and subfolder settings are sent only for folders.
				if (file.isFolder()) {
					item.setReadWrite(readWrite.isChecked());
			        CheckBox showSubfolders = (CheckBox) findViewById(R.id.folderlink_chb_submap);
					item.setShowSubfolders(showSubfolders.isChecked());
				}

				if (item.isMoreOptions()) {
					EditText layout_password = (EditText) findViewById(R.id.sendlink_edit_password);
					item.setPassword(layout_password.getText().toString()
							.trim());

					CheckBox notifyChb = (CheckBox) findViewById(R.id.sendlink_chb_notify);
					item.setNotify(notifyChb.isChecked());

				}
				sendLink(v);
			}
		});
	}
	private void sendLink(View v){
		try{
			SendLinkTask task = new SendLinkTask(v);
			task.execute();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	private class SendLinkTask extends AsyncTask<Void, Integer, BasicApiResponse> {
		
		View v;
		public SendLinkTask(View view){
			v = view;
		}
		
		@Override
		protected void onPreExecute() {
			
			// Disabling the clicked button blocks a second send until onPostExecute enables it
			// again.
			v.setEnabled(false);
			showDialog(1);
		}
		@Override
		protected BasicApiResponse doInBackground(Void... params) {	

			return APIController.SendFileFolderLink(SessionManager.getInstance().getSessionToken(), fileservername , item, file);
		}
		
		
		
		@Override		
		protected void onPostExecute(BasicApiResponse result) {
			v.setEnabled(true);
			removeDialog(1);
			// A null result only enables the button again and removes the dialog, with no message.
			if(result!=null){
				if(result.getStatus()==1){
					Toast t;
					if(file.isFolder()){
						t = Toast.makeText(SendLinkActivity.this, String.format(getResources().getString(R.string.sendlink_success_folder), item.getEmail()), Toast.LENGTH_LONG);
						t.show();
					}else{
						t = Toast.makeText(SendLinkActivity.this, String.format(getResources().getString(R.string.sendlink_success_file), item.getEmail()), Toast.LENGTH_LONG);
						t.show();
					}
					finish();
				}else{
					showError(result.getStatus());
				}
			}

		}
	}
	public class SpinnerDownloadsListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
			// The entry matching the download_infinite string, compared ignoring case, becomes -1;
			// any other entry is parsed as an int, so "5" gives 5.
			if(!parent.getItemAtPosition(pos).toString().equalsIgnoreCase(getResources().getString(R.string.download_infinite))){
				item.setDownloads(Integer.parseInt(parent.getItemAtPosition(pos).toString()));
			}else{
				item.setDownloads(-1);
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	public class SpinnerDaysListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
			// Days use the same rule and the same download_infinite string: that entry becomes -1
			// and the others are parsed as an int.
			if(!parent.getItemAtPosition(pos).toString().equalsIgnoreCase(getResources().getString(R.string.download_infinite))){
				item.setDays(Integer.parseInt(parent.getItemAtPosition(pos).toString()));
			}else{
				item.setDays(-1);
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

}
