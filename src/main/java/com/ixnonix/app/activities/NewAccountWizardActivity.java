/*
 * Runs a two-page sign-up wizard in a ViewFlipper for an email address passed in by the launching
 * screen, then creates the account in the background and returns the result to the caller. Next
 * and Prev move between pages, and each move calls update(), which relabels Next and re-applies
 * the enabling rules of the page now shown, chosen by its tag. Page one takes names, password and
 * phone. Page two can name a team file server through a toggle. On the last page Next gathers the
 * fields and runs CreateAccountTask, whose success ends the activity with RESULT_OK carrying the
 * email and token; Prev on the first page cancels.
 */
package com.ixnonix.app.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.CreateAccountResponse;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.utils.LocalAuthHelper;
import com.ixnonix.app.utils.ValidatorUtil;

import java.util.ArrayList;
import java.util.List;

public class NewAccountWizardActivity extends IxnonixActivity {


	private Button next;
	private Button prev;
	private String email;
	
	
	private EditText new_firstname;
	private EditText new_lastname;
	private EditText new_password;
	private EditText new_passwordConfirm;
	private EditText new_phone;
	private ToggleButton chb_team;
	private EditText new_team;
	
	/**
	 * Holds the two wizard pages, tagged "step1" and "step2" in onCreate; its displayed index
	 * drives isFirstDisplayed, isLastDisplayed and which rules updateCurrentView applies.
	 */
	protected ViewFlipper flipper = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_wizard_new);
		
		

		flipper = (ViewFlipper) findViewById(R.id.wizard_flipper);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		
		// Pages are inflated against the flipper for layout parameters but attached by addView, so
		// the order here, step1 then step2, is the order Next walks.
		View view = inflater.inflate(R.layout.wiz_new_1, flipper, false);
		view.setTag("step1");
		flipper.addView(view);
		
		view = inflater.inflate(R.layout.wiz_new_2, flipper, false);
		view.setTag("step2");
		flipper.addView(view);
		
		// initialViews must run after both pages are added, since its lookups find widgets inside
		// them; retrieveEmail expects the launching intent to carry an "email" extra.
		initialViews();
		retrieveEmail();
		
		
		
		
		next = (Button)findViewById(R.id.action_next);
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				hideKeyboard(v);
				
				// On the last page Next submits instead of advancing, so the wizard never flips
				// past its final page.
				if (isLastDisplayed()){
					createNewAccount();
					return;
				}
				
				flipper.showNext();
                update();
				
			}
		});
		
		prev = (Button)findViewById(R.id.action_prev);
		prev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				hideKeyboard(v);
				
				// Prev on the first page leaves the wizard with RESULT_CANCELED and no data rather
				// than stepping back.
				if (isFirstDisplayed()) {
					setResult(RESULT_CANCELED);
					finish();
				} else {
					flipper.showPrevious();
					update();
				}
				
				
			}
		});
		
		// Sets the Next label and enabled state for the first page before any click.
		update();
		
	}
	
	private void initialViews(){
		
		TextView wiz1title = (TextView)findViewById(R.id.wiz1_title);
		wiz1title.setText(String.format(getResources().getString(R.string.edit_wiz_create_title_long), getResources().getString(R.string.app_name)));
		TextView wiz2title = (TextView)findViewById(R.id.wiz2_title);
		wiz2title.setText(String.format(getResources().getString(R.string.edit_wiz_create_title), getResources().getString(R.string.app_name)));
		
		new_firstname = (EditText)findViewById(R.id.edit_wiz_firstname);
		new_lastname = (EditText)findViewById(R.id.edit_wiz_lastname);
		new_password = (EditText)findViewById(R.id.edit_wiz_password);
		new_passwordConfirm = (EditText)findViewById(R.id.edit_wiz_passwordconfirm);
		new_phone = (EditText)findViewById(R.id.edit_wiz_phone);
		
		chb_team = (ToggleButton)findViewById(R.id.chb_new_team);
		new_team = (EditText)findViewById(R.id.edit_new_team);
		
	}
	
	private void retrieveEmail(){
		email = getIntent().getExtras().getString("email");
		TextView emailtv = (TextView)findViewById(R.id.txt_wiz_email);
		emailtv.setText(email);
	}
	
	
	protected boolean isFirstDisplayed() {
        
		return flipper.getDisplayedChild() == 0;
    }

    protected boolean isLastDisplayed() {
        
    	// With two pages the last index is 1, so this is true only while step2 is shown.
    	return flipper.getDisplayedChild() == flipper.getChildCount() - 1;
    }
    
    protected void update() {
        
    	updateButtons();
    	updateCurrentView();
    }
    
    private void updateButtons() {
		 
		 
		 if (isLastDisplayed())
			 next.setText(getResources().getString(R.string.dialog_finish));
         else 
        	 next.setText(getResources().getString(R.string.dialog_next));
         
    }
    
    private void updateCurrentView() {
	        
    	if (flipper.getCurrentView() == null)
        		return;
	        
    	// The tag set in onCreate picks which page's rules apply; Next is disabled first so the
    	// page starts locked until its checks pass.
    	if  (flipper.getCurrentView().getTag().equals("step1") ){
	        		
	        		
	        	next.setEnabled(false);
	        	
	        	// Starting state when the page is shown: Next is enabled only if password,
	        	// confirmation and phone are non-empty. The fuller rules in the watcher below
	        	// replace this at the next edit in any of the five watched fields.
	        	if (!TextUtils.isEmpty(new_password.getText()) &&
	        			!TextUtils.isEmpty(new_passwordConfirm.getText()) &&
	        			!TextUtils.isEmpty(new_password.getText()) &&
	        			!TextUtils.isEmpty(new_passwordConfirm.getText()) &&
	        			!TextUtils.isEmpty(new_phone.getText())) {
	        		
	        		next.setEnabled(true);
	        	} else {
	        		
	        		next.setEnabled(false);
	        	}
	        	TextWatcher fieldValidatorTextWatcher = new TextWatcher() {
	        		
	        		@Override
	        		public void afterTextChanged(Editable s) {}
	        		
	        		@Override
	        		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	        		
	        		@Override
	        		public void onTextChanged(CharSequence s, int start, int before, int count) {
	        			
	        			// Next needs every check: both names non-empty, password and confirmation
	        			// at least 6 characters and equal, and a phone that ValidatorUtil accepts.
	        			// For example, "abc123" in both fields passes the password checks, "abc12"
	        			// fails on length, and "abc123" against "abc124" fails the match.
	        			next.setEnabled(firstnameEditTextFieldIsValid() && lastnameEditTextFieldIsValid() && passwordEditTextFieldIsValid() && passwordConfirmEditTextFieldIsValid() && phoneEditTextFieldIsValid() && isValidPhoneNumber() && passwordMatches());
	        		}
	        			
	        		private boolean firstnameEditTextFieldIsValid() {
	        			
	        			return !TextUtils.isEmpty(new_firstname.getText());
	        		}
	        			
	        		private boolean lastnameEditTextFieldIsValid() {
	        			
	        			return !TextUtils.isEmpty(new_lastname.getText());
	        		}
	        		
	        		private boolean passwordEditTextFieldIsValid() {
	        			
	        			return (new_password.getText().length()>=6);
	        		}
	        		
	        		private boolean passwordConfirmEditTextFieldIsValid() {
	        			
	        			return (new_passwordConfirm.getText().length()>=6);
	        		}
	        		
	        		private boolean phoneEditTextFieldIsValid() {
	        			
	        			return !TextUtils.isEmpty(new_phone.getText());
	        		}
	        		
	        		private boolean isValidPhoneNumber() {
	        			
	        			return ValidatorUtil.isPhoneNumberValid(new_phone.getText().toString());
	        			
	        		} 	        		
	        		
	        		private boolean passwordMatches() {
	        			
	        			return new_password.getText().toString().equals(new_passwordConfirm.getText().toString());
	        		}
	        	};
	        	
	        	new_password.addTextChangedListener(fieldValidatorTextWatcher);
	        	new_passwordConfirm.addTextChangedListener(fieldValidatorTextWatcher);
	        	new_firstname.addTextChangedListener(fieldValidatorTextWatcher);
	        	new_lastname.addTextChangedListener(fieldValidatorTextWatcher);
	        	new_phone.addTextChangedListener(fieldValidatorTextWatcher);
	        		
	        } else if ( flipper.getCurrentView().getTag().equals("step2")){
	        	
	        	
	        	// Next is enabled when the toggle and the team name agree: checked with a name, or
	        	// unchecked with no name. Checked with an empty name, or unchecked with text left
	        	// in, gives false. The name field can be edited only while the toggle is checked.
	        	next.setEnabled(chb_team.isChecked() ^ TextUtils.isEmpty(new_team.getText()));
	        	new_team.setEnabled(chb_team.isChecked());
	        	chb_team.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						
						new_team.setEnabled(isChecked);
						// Clearing the name keeps the "off means empty" side of the XOR rule true
						// after unchecking; the rule is applied after it, as the name watcher
						// disables Next on an empty name.
						if (!isChecked)
							new_team.setText("");
						next.setEnabled(chb_team.isChecked() ^ TextUtils.isEmpty(new_team.getText()));
						
					}
				});
	        	
	        	
	        	
	        	new_team.addTextChangedListener(new TextWatcher(){
	        		
	        		@Override
	        		public void afterTextChanged(Editable s) {}
	        		
	        		@Override
	        		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	        		
	        		@Override
	        		public void onTextChanged(CharSequence s, int start, int before, int count) {
	        			
	        			// ^ binds tighter than &&, so this reads as name non-empty AND (checked
	        			// XOR name empty); with a name present it is true only while the toggle is
	        			// checked.
	        			next.setEnabled(teamEditTextFieldIsValid() && chb_team.isChecked() ^ TextUtils.isEmpty(new_team.getText()));
	        		}
	        			
	        		
	        		private boolean teamEditTextFieldIsValid() {
	        			
	        			return !TextUtils.isEmpty(new_team.getText());
	        		}
	        		
	        	});
	        }
    }
	        
    
    private void createNewAccount(){
    	
    	// The password is sent as typed, while the names and phone are trimmed.
    	String password = new_password.getText().toString();
    	String firstname = new_firstname.getText().toString().trim();
    	String lastname = new_lastname.getText().toString().trim();
    	String phone = new_phone.getText().toString().trim();
    	List<String> labels = new ArrayList<String>();
    	List<String> types = new ArrayList<String>();
    	// labels and types are parallel lists. A checked toggle adds one trimmed team name paired
    	// with the type "Team Fileserver"; otherwise both lists stay empty and no team file server
    	// is requested.
    	if (chb_team.isChecked()){
    		labels.add(new_team.getText().toString().trim());
    		types.add("Team Fileserver");
    	}
    			
		// Parameter order matters: doInBackground reads email, password, first name, last name and
		// phone by index 0 to 4.
		new CreateAccountTask(labels, types).execute(new String[] { email, password, firstname, lastname, phone });
		
    }
    
    private void returnResult ( String token ) {
    	
        // Hands the email and the token from the API back to the launching activity with RESULT_OK
        // and closes the wizard.
        Intent data = new Intent();
        data.putExtra("email", email);
        data.putExtra("token", token);
        setResult(RESULT_OK, data);
        finish();
    } 

    
    /**
     * Creates the account off the UI thread and shows dialog 1 for the duration; the label and
     * type lists travel in fields, while the five strings arrive as execute parameters.
     */
    private class CreateAccountTask extends AsyncTask<String, Void, CreateAccountResponse> {
		List<String> labels;
    	List<String> types;
    	
		public CreateAccountTask (List<String> labels, List<String> types){
			this.labels = labels;
	    	this.types = types;
		}

		@Override
		protected void onPreExecute() {
			showDialog(1);
		}
		
		@Override
		protected CreateAccountResponse doInBackground(String... params) {
			
			CreateAccountResponse resp = APIController.CreateAccount(params[0], params[1], params[2], params[3], params[4], labels, types );
			// Download public certificate and set up the file cache
			if (resp.getStatus() == 1){
				// Status 1 marks success here and in onPostExecute. Only then is the certificate
				// fetched with the new token and the file cache set up with the email and
				// password, both still on the background thread.
				LocalAuthHelper.downloadCertificate(params[0], resp.getToken(), getApplicationContext());
				FileCache.initialize(params[0], params[1]);
			}
			return resp;
			
			
		}

		@Override
		protected void onPostExecute(CreateAccountResponse response) {
						
			removeDialog(1);	
			// Success returns to the caller. Any other status goes to showError, and the wizard
			// stays on its last page so the user can change fields and retry.
			if ( response.getStatus() == 1)
				returnResult(response.getToken());
			else
				showError(response.getStatus());
			
			
		}
	}
    
    
    
}
