/*
 * Signs in to a Google account and runs a Drive task, showing progress in two text views built in
 * code. onCreate builds the layout and a progress dialog. It then creates a Drive client whose
 * OAuth2 credential starts with the account name saved under "accountName" in the "FieldList"
 * preferences. Each onResume checks Google Play services; loadData then picks an account, checks
 * the network, or shows the dialog and executes a DriveRootCheckTask given this activity.
 * onActivityResult handles the account picker (1000), authorization (1001) and services dialog
 * (1002). The show methods post text updates to the UI thread, so other threads can call them.
 */
package com.welmeza.dm.android;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.util.Arrays;
import java.util.List;

public class DriveUI extends Activity {

	/**
	 * Requests the full Drive scope when the credential is built in onCreate.
	 */
	private static final String[] scopes = { DriveScopes.DRIVE };
	Drive driveService;
	GoogleAccountCredential credential;
    private TextView statusText, resultText;
    ProgressDialog progressDialog;
    /**
     * The transport and JSON factory are made once in the constructor and handed to Drive.Builder
     * in onCreate.
     */
    final HttpTransport httpTransport;
	final JsonFactory jsonFactory;
    /**
     * If this is true at onResume, the activity finishes instead of loading again. The constructor
     * and onCreate reset it to false.
     */
    boolean finished;
	
	public DriveUI() {
		
		httpTransport = AndroidHttp.newCompatibleTransport();
		jsonFactory = GsonFactory.getDefaultInstance();
		finished = false;
	}
	
	/**
	 * Android delivers this result before onResume. After an account is picked, onResume calls
	 * loadData with the new name already set on the credential.
	 */
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
	        case 1000:
	            // Called after user is signed in.
	            if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
	            	final String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
	                // If the picker returns OK without a name, nothing is stored; the next
	                // loadData opens the picker again.
	                if (accountName != null) {
	                	credential.setSelectedAccountName(accountName);
	                    // The name is stored under "accountName" in "FieldList", the key onCreate
	                    // reads, so the choice persists between launches. DEFihomeService.appContext
	                    // must be non-null here and in onCreate.
	                    SharedPreferences.Editor editor = DEFihomeService.appContext.getSharedPreferences("FieldList", Context.MODE_PRIVATE).edit();
	                    editor.putString("accountName", accountName);
	                    editor.commit();
	                }
	                break;
	            }
	            else if (resultCode == RESULT_CANCELED) {
	            	// Cancelling the picker ends the screen. The status text is set just before
	            	// finish runs.
	            	statusText.setText("Account unspecified.");
	            	finish();
				}
	            break;
	        case 1001:
	            // Called after user authorizes Drive access.
	            if (resultCode != RESULT_OK) {
	                // A refused authorization sends the user back to the account picker.
	                chooseAccount();
	            }
	            break;
	        case 1002:
	            // Called after the user resolves a missing services error.
	            if (resultCode != RESULT_OK) {
	                // Checking again shows the services dialog once more while the error is still
	                // resolvable.
	                checkPlayServices();
	            }
	            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
		finish();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		String driveFunction = intent.getStringExtra("DriveFunction");
		String snData = intent.getStringExtra("SNData");
		String workTime = intent.getStringExtra("WorkTime");
		String queryStartTime = intent.getStringExtra("QueryStartDate");
		String queryEndTime = intent.getStringExtra("QueryEndDate");
		String itemChoiseText = intent.getStringExtra("ItemChoiseText");
		String halfYearContent = intent.getStringExtra("HalfYearContent");
		
		//創建顯示Layout
		LinearLayout activityLayout = new LinearLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        activityLayout.setLayoutParams(lp);
        activityLayout.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes raw pixels, so 16 is not scaled for screen density.
        activityLayout.setPadding(16, 16, 16, 16);
        
        ViewGroup.LayoutParams tlp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        //創建文字顯示框1
        statusText = new TextView(this);
        statusText.setLayoutParams(tlp);
        statusText.setTypeface(null, Typeface.BOLD);
        statusText.setText("Retrieving data...");
        activityLayout.addView(statusText);

        //創建文字顯示框2
        resultText = new TextView(this);
        resultText.setLayoutParams(tlp);
        resultText.setPadding(16, 16, 16, 16);
        resultText.setVerticalScrollBarEnabled(true);
        // ScrollingMovementMethod lets long results scroll by touch within resultText.
        resultText.setMovementMethod(new ScrollingMovementMethod());
        activityLayout.addView(resultText);
        
        //顯示作業中的效果
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("作業中 請稍後 ...");
		
        // Set content view
        setContentView(activityLayout);
        finished = false;

        SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences("FieldList", Context.MODE_PRIVATE);
        // If no name is saved, getString returns null and no account is selected, so the first
        // loadData opens the picker. ExponentialBackOff sets the credential's waits between
        // retries.
        credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(scopes)).setBackOff(new ExponentialBackOff()).setSelectedAccountName(settings.getString("accountName", null));
        // The Drive client shares the credential object, so later calls to setSelectedAccountName
        // also apply to its requests.
        driveService = new Drive.Builder(httpTransport, jsonFactory, credential).setApplicationName("testdrive").build();
	}
    
    private void chooseAccount() {
        startActivityForResult(credential.newChooseAccountIntent(), 1000);
    }
    /**
     * Returns false when there is no active network or it is not connected. It does not check
     * whether Drive itself can be reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after every returned result, so loading is retried each time the
        // screen comes back unless finished is set.
        if(!finished) {
        	if (checkPlayServices()) {
        		loadData();
        	}
        	else { //Google服務未啟用則顯示提示
        		statusText.setText("Google Play Services required: " + "after installing, close and relaunch this app.");
        	}
        }
        else {
        	finish();
        }
    }

    /**
     * Returns true only for SUCCESS. A resolvable error shows the dialog and returns false; any
     * other failure returns false without a dialog.
     */
    private boolean checkPlayServices() {
    	final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showPlayServicesError(connectionStatusCode);
            return false;
        }
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }
    /**
     * The order matters. With no account, the picker opens and nothing else happens. With an
     * account but no network, only the status text changes. Otherwise the progress dialog appears
     * and the task starts.
     */
    private void loadData() {
    	if (credential.getSelectedAccountName() == null) {
    		chooseAccount();
        }
        else if (!isNetworkAvailable()) {
        	statusText.setText("目前無網路可用");
        }
        else {
        	progressDialog.show();
        	new DriveRootCheckTask(this).execute();
        }
    }
    /**
     * Posts to the UI thread so a background task can call it; any earlier results are cleared.
     */
    public void showWorking() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText("資料庫作業進行中...");
                resultText.setText("");                    
            }
        });
    }
    /**
     * The dialog's outcome returns through onActivityResult with code 1002.
     */
    void showPlayServicesError(final int code) {
    	final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1002;
    	runOnUiThread(new Runnable() {

            @Override
			public void run() {
                final Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                        code,
                        DriveUI.this,
                        REQUEST_CODE_RECOVER_PLAY_SERVICES);
                dialog.show();
            }
        });
    }
    /**
     * Safe to call from any thread because the update runs via runOnUiThread.
     */
    public void showMessage(final String message) {
        runOnUiThread(new Runnable() {

            @Override
			public void run() {
                statusText.setText(message);
            }
        });
    }
    /**
     * null shows an error and an empty list shows "No data found". Otherwise items are joined with
     * a blank line between them, e.g. ["a", "b"] shows a, an empty line, then b.
     */
    public void showResults(final List<String> results) {
        runOnUiThread(new Runnable() {
            @Override
			public void run() {
                if (results == null) {
                	statusText.setText("Error retrieving data!");
                }
                else if (results.size() == 0) {
                	statusText.setText("No data found.");
                }
                else {
                	statusText.setText("資料庫連線運作結果:");
                    resultText.setText(TextUtils.join("\n\n", results));
                }
            }
        });
    }
}
