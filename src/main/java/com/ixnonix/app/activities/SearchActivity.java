/*
 * Lets the user search a fileserver folder as they type, list the matches and act on them. Each
 * keystroke in the search field starts a SearchTask, whose reply reaches onSearchComplete and is
 * shown only if its pattern still equals the latest searchPattern, so replies to older keystrokes
 * are dropped. Tapping a result opens a folder in a BrowserActivity inside the parent
 * ActivityGroup, or starts a DownloadTask for a file. A long press builds a context menu from the
 * user's rights, and its actions run RenameTask, DeleteTask or SendLinkActivity. After a
 * successful rename or delete, doActionDone replaces this screen with a browser at the server
 * root.
 */
package com.ixnonix.app.activities;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.adapter.BrowserAdapter;
import com.ixnonix.app.adapter.BrowserAdapterScrollListener;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.call.Param;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.api.response.ListResponse;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.types.FileServerUser;
import com.ixnonix.app.types.Fileserver;
import com.ixnonix.app.types.tasks.DownloadTask;
import com.ixnonix.app.utils.ErrorUtil;

import java.util.ArrayList;
import java.util.List;

//This activity holds all search actions.
public class SearchActivity extends IxnonixActivity {

	/**
	 * Static, so this one list backs the placeholder adapter that initValues sets for every
	 * instance of this activity.
	 */
	static ArrayList<String> objs = new ArrayList<String>();

	private Fileserver fileserver;

	private ListView searchResult;
	private EditText searchedit;
	private ProgressBar loading;

	/**
	 * Folder the search runs under, read from the launching intent's "path" extra and passed as
	 * the first SearchTask argument.
	 */
	private String path;

	/**
	 * Results of the last accepted search; positions from item clicks and context menus index into
	 * it, so it has to line up with the adapter shown on searchResult.
	 */
	private List<FileInfo> list = null;

	/**
	 * Trimmed text of the latest keystroke; onSearchComplete compares each reply's pattern against
	 * it.
	 */
	private String searchPattern;

	/**
	 * Rights of the signed-in user on this fileserver, looked up by session email; they gate the
	 * context menu entries and are handed to SendLinkActivity.
	 */
	private FileServerUser user = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		// initValues has to run before setListeners, because the listeners use searchedit and
		// searchResult, which it looks up.
		initValues();

		setListeners();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		// Returning false means no options menu is shown for this screen.
		return false;
	}

	private void setListeners() {
		searchedit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The spinner is shown on every change and hidden either here for an empty pattern
				// or when a matching reply arrives. For example, typing "re" then "rep" starts two
				// tasks, and the reply for "re" is ignored because searchPattern is already "rep".
				loading.setVisibility(View.VISIBLE);
				searchPattern = s.toString().trim();
				if (searchPattern.length() > 0) {
					// Path and pattern go in this order because SearchTask reads params[0] as the
					// path and params[1] as the pattern.
					new SearchTask().execute(path, searchedit.getText()
							.toString().trim());
				} else {
					loading.setVisibility(View.INVISIBLE);
					// An empty pattern replaces any earlier results with an empty adapter instead
					// of starting a search.
					BrowserAdapter bAdapter = new BrowserAdapter(
							SearchActivity.this, new ArrayList<FileInfo>(),
							SessionManager.getInstance().getSessionToken(),
							fileserver);
					searchResult.setAdapter(bAdapter);
					searchResult.setEmptyView(searchResult);
				}
			}
		});

		searchResult.setBackgroundResource(R.color.white);
		searchResult.setCacheColorHint(getResources()
				.getColor(R.color.white));
		searchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				ItemSelected(position);
			}
		});

	}

	private void ItemSelected(int position) {
		// The entry is taken at the clicked position in list, so list must match the rows on
		// screen.
		FileInfo activeFile = new FileInfo(list.get(position));
		if (activeFile.isFolder()) {
			Intent browseIntent = new Intent(getApplicationContext(),
					BrowserActivity.class);
			// The child path appends the name and a slash: path "/docs/" and folder "img" give
			// "/docs/img/".
			browseIntent.putExtra("path",
					activeFile.getPath() + activeFile.getName() + "/");
			browseIntent.putExtra("parentServer", fileserver);
			// The parent is cast to ActivityGroup; the browser is started through its local
			// activity manager with the id "<server name>:<folder path>", and its window replaces
			// the group's content.
			ActivityGroup group = (ActivityGroup) this.getParent();
			group.setContentView(group.getLocalActivityManager()
					.startActivity(
							fileserver.getName() + ":" + activeFile.getPath()
									+ activeFile.getName() + "/",
							browseIntent).getDecorView());
		} else {
			try {
				// The download request carries the session token, the task name, the server name
				// and the full file path, which has no trailing slash.
				List<Param> params = new ArrayList<Param>();
				params.add(new Param("Token", SessionManager.getInstance().getSessionToken()));
				params.add(new Param("Task", "FileDownload"));
				params.add(new Param("FileserverName", fileserver.getName()));
				params.add(new Param("Path", activeFile.getPath() + activeFile.getName()));

				DownloadTask downloadTask = new DownloadTask(SearchActivity.this,activeFile,fileserver.getLabel(), fileserver.getStorageApiUrl(), params);
				downloadTask.execute(activeFile);
			}  catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	

	
	private void initValues() {
		try {
			// The intent must carry the server under "parent" and the folder under "path".
			this.fileserver = (Fileserver) getIntent().getSerializableExtra("parent");
			this.path = getIntent().getExtras().getString("path");

			searchResult = (ListView) this.findViewById(R.id.searchresultlist);
			// A plain list adapter over the static objs list is shown until the first search reply
			// sets a BrowserAdapter.
			ArrayAdapter adapter = new ArrayAdapter<String>(this,	android.R.layout.simple_list_item_1, objs);
			searchResult.setAdapter(adapter);
			searchedit = (EditText) this.findViewById(R.id.action_searchfor);
			loading = (ProgressBar) this.findViewById(R.id.progress_search);
			user = fileserver.getUserRights(SessionManager.getInstance().getSessionEmail());

        }catch(Exception e){			
			e.printStackTrace();
		}
		
	}

    /**
     * Status 1 is the success path; any other status goes to showError. A successful reply is
     * dropped silently when its pattern is no longer the current one.
     */
    public void onSearchComplete(ListResponse ls) {
    	if(ls.getStatus()==1){
			//check if response string matching current search pattern.
			if(ls.getPattern().equals(searchPattern)){
				loading.setVisibility(View.INVISIBLE);
				list= ls.getFileInfoList();
				BrowserAdapter bAdapter = new BrowserAdapter(SearchActivity.this, list, SessionManager.getInstance().getSessionToken(), fileserver);
				searchResult.setAdapter(bAdapter);
	
				// Fast scroll, the scroll listener and the context menu are set up only when the
				// reply holds at least one entry.
				if (list.size() != 0) {
					searchResult.setScrollingCacheEnabled(true);
					searchResult.setFastScrollEnabled(true);
					searchResult.setOnScrollListener(new BrowserAdapterScrollListener(bAdapter));
					// for context-menu
					registerForContextMenu(searchResult);
				} else {
					searchResult.setEmptyView(searchResult);
				}
			}
			
    	}else{
    		showError(ls.getStatus());
    	}
    }
    

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // info.position indexes into list, the same list the BrowserAdapter was built from.
        FileInfo currFile = list.get(info.position);
        menu.setHeaderTitle(currFile.getName());

        // Rename and delete need an access value of "readwrite", compared ignoring case; a folder
        // link also needs getAllowFolderLink.
        if(currFile.isFolder()){
        	if(user.getAccess().equalsIgnoreCase("readwrite")){
		        menu.add(getResources().getString(R.string.context_renameFolder));
		        menu.add(getResources().getString(R.string.context_deleteFolder));
        	}
        	if(user.getAllowFolderLink()){
		        menu.add(getResources().getString(R.string.context_sendFolderLink));
        	}
        }else{
        	if(user.getAccess().equalsIgnoreCase("readwrite")){
        		menu.add(getResources().getString(R.string.context_renameFile));
        		menu.add(getResources().getString(R.string.context_deleteFile));
        	}
        	
    		// Files always get the send-link entry, whatever the user's access.
    		menu.add(getResources().getString(R.string.context_sendFileLink));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu entries have no ids, so the action is found by comparing the item title to each
        // string resource; file and folder variants lead to the same handler.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
        FileInfo currfile = list.get(info.position);
        String action = item.getTitle().toString();
        if (action.equalsIgnoreCase(getResources().getString(R.string.context_deleteFile))) {
			fileDeleting(currfile);
        } else if (action.equalsIgnoreCase(getResources().getString(R.string.context_deleteFolder))) {
			fileDeleting(currfile);
        } else if (action.equalsIgnoreCase(getResources().getString(R.string.context_renameFile))) {
			fileRenaming(currfile);
        } else if (action.equalsIgnoreCase(getResources().getString(R.string.context_renameFolder))) {
			fileRenaming(currfile);
        } else if (action.equalsIgnoreCase(getResources().getString(R.string.context_sendFileLink))) {
			sendLink(currfile);
		} else if (action.equalsIgnoreCase(getResources().getString(R.string.context_sendFolderLink))) {
			sendLink(currfile);
		}
        
        // True is returned for every item, including titles that match no entry.
        return true;
        
    }
	/**
	 * SendLinkActivity reads the "fileservername", "item" and "user" extras. It is started as its
	 * own activity, not inside the ActivityGroup.
	 */
	private void sendLink(FileInfo currfile) {
		Intent intent = new Intent(this, SendLinkActivity.class);
		intent.putExtra("fileservername", fileserver.getName());
		intent.putExtra("item", currfile);
		intent.putExtra("user", user);
		startActivity(intent);
	}
	
	private void fileRenaming(final FileInfo currfile) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		final EditText input = new EditText(this);
		layout.setPadding(10, 0, 10, 0);
		// The field starts filled with the current name, so the user edits it instead of retyping
		// it.
		input.setHint(currfile.getName());
		input.setText(currfile.getName());
		layout.addView(input);

		AlertDialog.Builder alert = new AlertDialog.Builder(getParent());
		alert.setTitle(String.format(getResources().getString(R.string.file_renamename), currfile.getName()));

		alert.setView(layout);

		alert.setPositiveButton(getResources().getString(R.string.dialog_ok),
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				hideKeyboard(input);
				// The trimmed new name goes to the RenameTask constructor; the "" passed to
				// execute is not read by doInBackground.
				String value = input.getText().toString().trim();
				RenameTask renameTask = new RenameTask(currfile,value);
				renameTask.execute("");
			}
		});

		alert.setNegativeButton(getResources().getString(R.string.dialog_cancel),
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		alert.show();
	}
	
	/**
	 * Deletion runs only after the user confirms the yes button of this dialog.
	 */
	private void fileDeleting(final FileInfo currfile) {
		final String alertTitle =  String.format(getResources().getString(R.string.file_deletename), currfile.getName());
		
		AlertDialog.Builder alert = new AlertDialog.Builder(getParent());
		alert.setTitle(alertTitle);
		alert.setMessage(getResources().getString(R.string.file_delete_sure));

		alert.setPositiveButton(getResources().getString(R.string.dialog_yes),
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				DeleteTask deleteTask = new DeleteTask(currfile);
				deleteTask.execute();
			}
		});

		alert.setNegativeButton(getResources().getString(R.string.dialog_no),
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		alert.show();
	}
	
	private DashboardActivity getDashboard(){
		// Casts the grandparent, so this works only when the group hosting this activity is itself
		// hosted by a DashboardActivity.
		return (DashboardActivity)getParent().getParent();
	}
	/**
	 * Sets RESULT_OK, then shows a browser at "/" inside the parent ActivityGroup under the id
	 * "<server name>:/".
	 */
	public void doActionDone() {
		setResult(Activity.RESULT_OK);
		Intent browseIntent = new Intent(SearchActivity.this,
				BrowserActivity.class);
		browseIntent.putExtra("path", "/");
		browseIntent.putExtra("parentServer", fileserver);
		ActivityGroup group = (ActivityGroup) this.getParent();
		group.setContentView(group.getLocalActivityManager()
				.startActivity(fileserver.getName() + ":/",
						browseIntent).getDecorView());
	}
	
	
	/**
	 * Runs APIController.Search off the UI thread; onPostExecute runs on the UI thread, so
	 * onSearchComplete can update the views.
	 */
	private class SearchTask extends AsyncTask<String, Void, ListResponse> {

		@Override
		protected ListResponse doInBackground(String... params) {

			return APIController.Search(SessionManager.getInstance().getSessionToken(), fileserver
					.getName(), fileserver.getStorageApiUrl(), params[0],
					params[1]);
		}

		@Override
		public void onPostExecute(ListResponse ls) {
			onSearchComplete(ls);
		}
	}
	private class RenameTask extends AsyncTask<String, Integer, Long> {
		private String newName;
		private FileInfo currfile;
		/**
		 * Filled in doInBackground and read in onPostExecute; if it is null, no result or error is
		 * shown.
		 */
		BasicApiResponse resp;
	
		public RenameTask(FileInfo currfile,String newName){
			this.currfile=currfile;
			this.newName =newName;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(1);
		}
		
		@Override
		protected Long doInBackground(String... params) {
			// Old and new paths share the parent, so path "/docs/" with "a.txt" renamed to "b.txt"
			// gives "/docs/a.txt" and "/docs/b.txt".
			resp = APIController.mv(SessionManager.getInstance().getSessionToken(),
											fileserver.getName(), 
											currfile.getPath() + currfile.getName(), 
											currfile.getPath() + newName,
											fileserver.getStorageApiUrl());
			return null;
		}
	
		@Override		
		protected void onPostExecute(Long result) {
			// Dialog 1, shown in onPreExecute, is removed before the result is handled.
			removeDialog(1);
			if(resp!=null){
				if(resp.getStatus()!=1){
					String[] error = ErrorUtil.getError(resp.getStatus());
					// Statuses -1 and 0 set errorTitle and errorMessage from ErrorUtil and then
					// show dialog 5; every other failing status shows only the message as a short
					// toast.
					switch (resp.getStatus()) {
					case -1:
						errorTitle = error[0];
						errorMessage = error[1];
						showDialog(5);
						break;
					case 0:
						errorTitle = error[0];
						errorMessage = error[1];
						showDialog(5);
						break;	
					default:
						Toast.makeText(getApplicationContext(), error[1], Toast.LENGTH_SHORT).show();
						
						break;
					}	

				}else{
					doActionDone();
				}
			}
		}
	}
	/**
	 * Removes the entry at its path plus name; failures go to showError, and success to
	 * doActionDone as for a rename.
	 */
	private class DeleteTask extends AsyncTask<Void, Integer, Void> {
		private FileInfo currfile;
		BasicApiResponse resp;
	
		public DeleteTask(FileInfo currfile){
			this.currfile=currfile;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(1);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			resp = APIController.rm(SessionManager.getInstance().getSessionToken(),
											fileserver.getName(), 
											currfile.getPath() + currfile.getName(),
											fileserver.getStorageApiUrl());
			return null;
		}
	
		@Override		
		protected void onPostExecute(Void result) {
			removeDialog(1);
			if(resp!=null){
				if(resp.getStatus()!=1){
					showError(resp.getStatus());

				}else{
					doActionDone();
				}
			}
		}
	}
}
