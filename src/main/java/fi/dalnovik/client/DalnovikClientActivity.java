package fi.dalnovik.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valletix.http.Client;
import com.valletix.http.Request;
import com.valletix.http.RequestListener;
import com.valletix.utils.SimpleDialog;

/**
 * Login screen; it is also the listener for its own login request, whose response arrives in
 * requestReady.
 */
public class DalnovikClientActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener, RequestListener {
	
	private SharedPreferences settings;	// APPLICATION SHARED PREFERENCES
	private Intent mainActivity;		// THIS IS STARTED WHEN LOGIN SUCCESSFUL
	private Thread httpClient = null;
	
	/**
	 * Holds the current text of both inputs so onConfigurationChanged can restore them after
	 * rebuilding the layout.
	 */
	SaveObject state = null;
	
	/**
	 * Checks if device has network connection. Used to check if we can login
	 * to cloud api. By no means a failsave way to check network connection. Also
	 * does NOT check if server actually exists i.e. ui is accessible.
	 * @see Client
	 * @return boolean, true if network available.
	 */
	public boolean isOnline() {
		ConnectivityManager cm =
			(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as offline.
		return netInfo == null ? false : netInfo.isConnectedOrConnecting();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
        this.state = new SaveObject();
        
        // Start single thread to fetch web content in the background.
		this.httpClient = new Thread(Client.getInstance());
		// Started once per onCreate; Client.stop() in onDestroy is the matching shutdown.
		this.httpClient.start();
        
		// Must follow setContentView, since init looks up views in the login layout.
		this.init();
    }
    
    private void init() {
    	
    	this.settings = getSharedPreferences(
    			this.getString(R.string.app_pref_name), Context.MODE_PRIVATE);
		
		// Load API url and version
    	DalnovikHttpRequest.cloud_controller_address = getString(R.string.cloud_controller_address);
    	// Both statics must be set before any DalnovikHttpRequest builds a path, because
    	// makeRequest reads them.
    	DalnovikHttpRequest.cloud_api_version = getString(R.string.cloud_api_version);
    	
    	// Add event listeners for touch and enter kays
		((Button)this.findViewById(R.id.button_login)).setOnClickListener(this);
		((EditText)this.findViewById(R.id.input_password)).setOnEditorActionListener(this);
		
		// Hide progressbar until login starts
		((ProgressBar)this.findViewById(R.id.progress_login)).setVisibility(View.INVISIBLE);
		
		((EditText)this.findViewById(R.id.input_username)).addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
			}
			public void afterTextChanged(Editable s) {
				// Updated on every edit, so state always mirrors the field.
				state.username = s.toString();
			}
		});
		
		((EditText)this.findViewById(R.id.input_password)).addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
			}
			public void afterTextChanged(Editable s) {
				state.password = s.toString();
			}
		});
    }
    
    /**
     * Starts new task that requests network connection and logs user in.
     */
    public void login() {
    	
		// Hide virtual keyboard
		InputMethodManager inputManager = (InputMethodManager)
	        getSystemService(Context.INPUT_METHOD_SERVICE); 
		if (inputManager != null) {
			// The window token is shared by every view in the window, so the progress bar serves
			// to reach it.
			inputManager.hideSoftInputFromWindow(
				((ProgressBar)this.findViewById(R.id.progress_login)).getWindowToken(), 0);
		}
		if (!this.isOnline()) {
			SimpleDialog.showNotification(this, "Not connected", "Can't login, network unavailable");
		} else {
			EditText eUsername = ((EditText)this.findViewById(R.id.input_username));
			EditText ePassword = ((EditText)this.findViewById(R.id.input_password));
			Button bLogin = (Button)this.findViewById(R.id.button_login);
			String username = eUsername.getText().toString();
			String password = ePassword.getText().toString();
			// Inputs and button stay disabled until requestReady re-enables them, so the form
			// cannot start a second request meanwhile.
			if (!username.isEmpty() && !password.isEmpty()) {
				eUsername.setEnabled(false);
				ePassword.setEnabled(false);
				bLogin.setEnabled(false);
				((ProgressBar)this.findViewById(R.id.progress_login)).setVisibility(View.VISIBLE);
				// Credentials go to the shared Client before the request is built.
				Client.setCredentials(username, password);
				DalnovikHttpRequest request = new DalnovikHttpRequest(this);
				// Requests /{api version}/server; the result comes back through requestReady.
				request.fetch("server");
			} else {
				SimpleDialog.showNotification(this, "Login failure",
					"Username nor password can't be empty."
				);
			}
    	}
	}
    
    /**
     * Method override to preserve information between orientational or country settings changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Recreate layout view even if this really slows the application down.
    	this.setContentView(R.layout.login);
    	// setContentView replaced every view, so listeners must be registered again before the
    	// values are restored.
    	this.init();
    	// Restore input values
		((EditText)this.findViewById(R.id.input_username)).setText(state.username);
		((EditText)this.findViewById(R.id.input_password)).setText(state.password);
    }
    
    /**
     * onActivityResult method override to animate transition between this and subactivity
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// Transition should work both ways
		this.overridePendingTransition(
        	R.anim.activity_enter,
        	R.anim.activity_exit
        );
	} 
    
    /**
     * Callback for form button (login).
     */
	public void onClick(View v) {
		this.login();	// Begin login request
	}

	/**
	 * Callback for form elements, used if "enter" was pushed.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		this.login();	// Begin login request
		// Returning false lets the default editor action handling run as well.
		return false;	// action is not consumed
	}
	
	/**
	 * Callback for DalnovikHttpRequest.
	 */
	public void requestReady(int respCode, String respData, Request req) {
		
		EditText eUsername = ((EditText)this.findViewById(R.id.input_username));
		EditText ePassword = ((EditText)this.findViewById(R.id.input_password));
		Button bLogin = (Button)this.findViewById(R.id.button_login);
		
		// Enable login views after login request
		eUsername.setEnabled(true);
		ePassword.setEnabled(true);
		// Re-enabled for every outcome, failures included.
		bLogin.setEnabled(true);
		
		((ProgressBar)this.findViewById(R.id.progress_login)).setVisibility(View.INVISIBLE);
		
		if (respCode == 200) {
			// This fires the password watcher, so state.password is emptied too and will not be
			// restored.
			ePassword.setText("");	// clean password input after login
			// Login success
			this.mainActivity = new Intent(this, MainActivity.class);
        	if (this.mainActivity != null) {
        		// onActivityResult ignores the request code and result; it only sets the
        		// transition.
        		startActivityForResult(this.mainActivity, 0);
        	}
		} else {
			switch (respCode) {
			case 401:
				SimpleDialog.showNotification(
					this, "Authentication failed",
					"Please check your login information."
				);
				break;
			case 0:	// connection timed out
				SimpleDialog.showNotification(
					this, "Authentication failed",
					"Connection timed out."
				);
				break;
			default:
				SimpleDialog.showNotification(
					this, "Authentication failed",
					"Request failed for unknown reason"
				);
				break;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Stops the shared Client before the activity is torn down.
		Client.stop();
		super.onDestroy();
	}
    
	// INNER CLASS TO PRESERVE INFORMATION BETWEEN CONFIGURATION CHANGE
	private class SaveObject {
		/**
		 * Empty rather than null, so a restore before any typing sets empty text.
		 */
		public String username = "";
		public String password = "";
	}
}
