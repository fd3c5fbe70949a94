/*
 * Lets the user set up and test alarm messages for one motor, chosen by the MotorPosition intent
 * extra, sent through Gmail and through LINE Notify. Settings live in a SharedPreferences file
 * named by DEFihomeService.fieldName, under keys ending in the motor index, and are mirrored into
 * DEFihomeService's static arrays and lists. The two checkboxes switch each channel on and build
 * what it needs on the way: the Gmail credential and client, or the Volley request queue. Test
 * sends run on background threads and report back through messageHandler, which shows each result
 * as a toast on the main thread. Gmail authorization and Play Services issues are resolved through
 * activities whose results come back to onActivityResult under request codes 1000 to 1002.
 */
package com.welmeza.dm.android;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import pub.devrel.easypermissions.EasyPermissions;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.GmailScopes;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Handles its own clicks, checkbox changes and long clicks; every listener set in onCreate points
 * back to this activity, and each handler dispatches on the view id.
 */
public class SendMessageSetting  extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnLongClickListener
{
	/**
	 * Static, so one value is shared by every instance; it is true after onStart, onRestart and
	 * onResume, and false after onStop, onDestroy and onBackPressed.
	 */
	static boolean visible;
	/**
	 * Only the Gmail send scope is requested, which is all that sendEmail needs.
	 */
	private static final String[] SCOPES = { GmailScopes.GMAIL_SEND };
	/**
	 * Built only when the mail checkbox turns on and stays null until then, which is why
	 * onLongClick checks it before use.
	 */
	GoogleAccountCredential credential;
	/**
	 * The transport and JSON factory are handed to the Gmail client builder in onCheckedChanged.
	 */
	final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
    private CheckBox sendMessageCheckBox = null;
	/**
	 * Gmail API client bound to credential; sendTestMail uses it from a background thread, so the
	 * mail checkbox must have been switched on first for it to exist.
	 */
	private com.google.api.services.gmail.Gmail gmailService;
    private EditText senderAccountField = null, senderPasswordField = null, receiverListField = null;
    private Button receiverSaveButton = null, applyToAllButton = null;
    private RelativeLayout sendMessageSettingLayout = null;
    /**
     * Index of the motor being edited, taken from the MotorPosition extra; it suffixes every
     * per-motor preference key and indexes the DEFihomeService arrays and lists.
     */
    private int motorPosition = 0;
    /**
     * Written by the Volley listeners on the main thread and polled by the sending thread in
     * sendLineMessages; volatile makes each write visible to the poller, and the empty string
     * means no reply has arrived yet.
     */
    volatile String lineResponse = "";
    TextView deviceNameView = null, lineReceiverListView = null;
    TextView passwordToggleView = null;
    /**
     * Tracks whether the password field currently shows its text; each tap on passwordToggleView
     * flips it.
     */
    Boolean passwordVisible = false;
    private Button testButton = null;
    Button lineTestButton = null;
    CheckBox lineNotifyCheckBox = null;
    RelativeLayout lineNotifySettingLayout = null, lineNotifyActivateLayout = null;
	Button lineNotifyApplyToAllButton = null; 
	/**
	 * Created lazily when the LINE checkbox turns on, and stopped in onDestroy.
	 */
	RequestQueue requestQueue;
	/**
	 * Check states of the LINE receiver dialog, one per line of DEFihomeService.allLineReceivers,
	 * shared between the dialog's item and confirm listeners.
	 */
	boolean selectedTargets[];
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there;
	 * background senders post what 0 with a text in obj to show it as a long toast, and any other
	 * what is ignored.
	 */
	@SuppressLint("HandlerLeak")
	Handler messageHandler = new Handler()
	{
		@Override
        public void handleMessage(Message msg) 
		{
            super.handleMessage(msg);
            String messageBoxContent = (String)msg.obj;   
            switch (msg.what)
            {
            	case 0:
            		Toast.makeText(SendMessageSetting.this, messageBoxContent, Toast.LENGTH_LONG).show();
            		break;
            	default:
            		break;
            }
        }
    };
	
	/**
	 * Instead of only closing, this explicitly starts MainScreen and then finishes, so leaving
	 * this screen by back always lands on the main screen.
	 */
	@Override
	public void onBackPressed() 
	{
	    visible = false;
	    Intent intent = new Intent(this, MainScreen.class);
		startActivity(intent); 	
		finish();
	}
	 
	/**
	 * Sends one test mail to each line of the receiver field, one after another on a new thread,
	 * with a one second pause after each attempt, and posts a toast per receiver. The sender is
	 * the stored GmailAccount, and the body is messageBody.
	 */
	private void sendTestMail(final int mailIndex, final String messageBody)
	{ 
		Thread sendMessage = new Thread(new Runnable()
	    {
			// Belongs to the Runnable, so it counts the retries of the receiver currently being
			// tried; it is reset to 0 after each success or final failure.
			int retryCount = 0;
			@Override
	        public void run()
	        {	        
				SharedPreferences userPref = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
				String userGmailAccount = userPref.getString("GmailAccount", null);
				// Read from the field rather than from saved preferences, so unsaved edits are
				// tested too; trailing empty lines are dropped by split.
				String[] receiverList = receiverListField.getText().toString().split("\\r?\\n");
				for ( int i = 0 ; i < receiverList.length ; i++)
				{
					try
					{
						// For a line of the form name:address only the text after the first colon
						// is used as the address; a second colon would cut the address there.
						if ( receiverList[i].contains(":"))
						{
							// The subject gets the current time in milliseconds appended, so each
							// test mail has a distinct subject.
							SendMessageSetting.this.sendEmail(gmailService, userGmailAccount, 
									SendMessageSetting.createEmail(receiverList[i].split(":")[1], userGmailAccount,  getResources().getString(R.string.TestMailSubject) + new Date().getTime(), messageBody ));
							messageHandler.sendMessage(messageHandler.obtainMessage(0, receiverList[i] + " " + getResources().getString(R.string.TestMailSendSuccessful)));
							retryCount = 0;
							Thread.sleep(1000);
						}
						else
						{
							SendMessageSetting.this.sendEmail(gmailService, userGmailAccount, 
									SendMessageSetting.createEmail(receiverList[i], userGmailAccount,  getResources().getString(R.string.TestMailSubject) + new Date().getTime(), messageBody ));
							messageHandler.sendMessage(messageHandler.obtainMessage(0, receiverList[i] + " " + getResources().getString(R.string.TestMailSendSuccessful)));
							retryCount = 0;
							Thread.sleep(1000);					
						}				
					}
					catch (UserRecoverableAuthIOException e)
					{
						// request code 1001: authorization, asked once and not for each receiver
				        startActivityForResult(e.getIntent(), 1001);
				        // Returning ends the whole loop, so the receivers after this one are not
				        // tried; nothing here resumes the loop once authorization completes.
				        return;
				    }
					catch (Exception exception)
					{						
						// Retry the same receiver up to three times on a server-side error
						if ( exception.toString().contains("Internal Server Error") && retryCount < 3)
						{
							// Stepping i back makes the for loop's i++ land on the same receiver
							// again, so with retryCount the receiver gets four attempts in all.
							i--;
							retryCount++;
						}
						else
						{
							// Any other error, or a fourth Internal Server Error, is reported with
							// the exception text, and the loop moves on to the next receiver.
							messageHandler.sendMessage(messageHandler.obtainMessage(0,receiverList[i] + " " +getResources().getString(R.string.TestMailSendFail) + exception.toString() ));
							retryCount = 0;
						}
					
						try
						{
							// The pause also spaces out retries, so a failing receiver takes about
							// one second per attempt.
							Thread.sleep(1000);
						}
						catch (Exception sleeperror)
						{}
					}
				}			
			}
		});		
		sendMessage.start();
	}
	/**
	 * Serializes the whole MIME message, headers included, and stores it base64url encoded without
	 * padding in the raw field, the form the Gmail API send call accepts.
	 */
	public static com.google.api.services.gmail.model.Message toGmailMessage(MimeMessage emailContent) throws MessagingException, IOException 
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		emailContent.writeTo(buffer);
		String encodedEmailContent = Base64.encodeBase64URLSafeString(buffer.toByteArray());
		com.google.api.services.gmail.model.Message message = new com.google.api.services.gmail.model.Message();
		message.setRaw(encodedEmailContent);
		return message;
	}
	/**
	 * Builds a plain-text message with a single To recipient; it throws MessagingException when
	 * either address does not parse.
	 */
	public static MimeMessage createEmail(String to, String from, String subject,String bodyText) throws MessagingException 
	{
		Properties props = new Properties();
		// The empty Properties only serve to build the Session, since sending goes through the
		// Gmail API; getDefaultInstance returns one Session shared by the process.
		Session session = Session.getDefaultInstance(props, null);

		MimeMessage email = new MimeMessage(session);
		email.setFrom(new InternetAddress(from));
		email.addRecipient(RecipientType.TO,new InternetAddress(to));
		email.setSubject(subject);
		email.setText(bodyText);
		return email;
	}
	/**
	 * Blocking network call, invoked only from the sendTestMail thread; userId is the account
	 * name, and the id Gmail assigns to the sent message is printed and returned. When consent is
	 * needed it throws UserRecoverableAuthIOException, which sendTestMail catches.
	 */
	private String sendEmail(Gmail service, String userId, MimeMessage email) throws MessagingException, IOException
	{
		com.google.api.services.gmail.model.Message message = SendMessageSetting.toGmailMessage(email);
  	message = service.users().messages().send(userId, message).execute();
  	System.out.println("Message id: " + message.getId());
  	System.out.println(message.toPrettyString());
  	return message.getId();
	}
	// the name of a LINE receiver line "name:token" or "adm:name:token"
	private static String lineName(String line)
	{
		// Example: adm:hall:tok gives hall, hall:tok gives hall, and adm:tok has only two parts,
		// so it gives adm.
		String[] parts = line.split(":");
		return (parts[0].equals("adm") && parts.length == 3) ? parts[1] : parts[0];
	}
	private void showLineReceiverDialog()
	{
		// Names currently shown in the view, one per line; they decide which boxes start checked.
		String[] oldLineReceiverList = lineReceiverListView.getText().toString().split("\\r?\\n");
		// An empty allLineReceivers still splits into one empty entry, so the dialog would then
		// offer a single blank item.
		String[] friendList = DEFihomeService.allLineReceivers.split("\\r?\\n");		
		final  String[] friendNameList = new String[friendList.length];
		selectedTargets = new boolean[friendList.length];
		int count = 0;
		try
		{
			for (String friend: friendList)
			{
				friendNameList[count] = lineName(friend);
				// A friend is pre-checked when its name equals any shown name, so two friends with
				// the same name are both checked.
				for (int i = 0; i < oldLineReceiverList.length ; i++)
					if ( lineName(friend).equals( oldLineReceiverList[i] ) )
						selectedTargets[count] = true;
				count++;
			}
			AlertDialog.Builder lineDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.Theme_AppCompat_Dialog));
			lineDialog.setCancelable(true).setTitle(R.string.ChooseNotifyTarget).setMultiChoiceItems(friendNameList, selectedTargets, new DialogInterface.OnMultiChoiceClickListener()
			{		   
				// Keeps selectedTargets in step with each box the user toggles, for the confirm
				// button to read.
				public void onClick(DialogInterface dialog, int which, boolean isChecked)
				{
					if (isChecked) 
						selectedTargets[which] = true;
					else 
						selectedTargets[which] = false;
				}
			}).setPositiveButton(R.string.check, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					//Set Preferences
					String lineReceiverList = "",lineReceiverNameList = "";
					// Commits the checked entries in dialog order: the full lines with their
					// tokens go to the DeviceLineReceiver_ key and to motorLineReceivers, while
					// the view only receives the names.
					SharedPreferences.Editor userPrefEditor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0).edit();
					for ( int i = 0 ; i < selectedTargets.length ; i++)
					{
						if (selectedTargets[i] == true)
						{
							// Joining with a newline and no leading separator keeps the stored
							// text splittable by the same line pattern used when reading it back.
							if (lineReceiverList.length() == 0)
								lineReceiverList = friendList[i];
							else
								lineReceiverList = lineReceiverList.concat("\n").concat(friendList[i]);
							if (lineReceiverNameList.length() == 0)
								lineReceiverNameList = friendNameList[i];
							else
								lineReceiverNameList = lineReceiverNameList.concat("\n").concat(friendNameList[i]);	
						}
					}
					userPrefEditor.putString("DeviceLineReceiver_" + motorPosition, lineReceiverList);
					userPrefEditor.apply();
					// motorLineReceivers must already hold an entry at motorPosition, since
					// List.set replaces an element and never grows the list.
					DEFihomeService.motorLineReceivers.set(motorPosition, lineReceiverList);
					lineReceiverListView.setText(lineReceiverNameList);
				}
			}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{}
			});            		
			AlertDialog lineDialog_alert = lineDialog.create();
			lineDialog_alert.show(); 	
		}
		catch (Exception ex)
		{
			// An exception while filling the name arrays or building the dialog ends in this
			// toast, and no dialog appears.
			Toast.makeText(this,getResources().getString(R.string.LineAccountSettingError),Toast.LENGTH_LONG).show();	
		}		
	}	
	/**
	 * Queues one POST to the LINE Notify endpoint with target as the bearer token and message as
	 * the form field; it returns at once, and the reply arrives later through lineResponseListener
	 * or lineErrorListener.
	 */
	private void sendLineNotify(final String target, final String message)
	{ 
		Thread sendMessage = new Thread(new Runnable()
	    {				
			public void run()
	        {          	
				try
				{
					// POST request to the LINE Notify API
					StringRequest postRequest = new StringRequest(com.android.volley.Request.Method.POST, "https://notify-api.line.me/api/notify", lineResponseListener, lineErrorListener)	
					{
						@Override
						public Map<String, String> getHeaders() 
						{
							Map<String, String> params = new HashMap<String, String>();
							// target is the access token itself, not a name; sendLineMessages
							// passes the token part of a receiver line.
							params.put("Authorization", "Bearer "+target);
							return params;
						}
		         @Override
		         protected Map<String, String> getParams() 
		         {
		             Map<String, String> params = new HashMap<String, String>();
		             params.put("message", message);
		             return params;   
		         }
		     };
		     // Tagged, so that a reply still pending after the wait can be cancelled.
		     postRequest.setTag(lineResponseListener);
		     requestQueue.add(postRequest);
		 	}
			catch (Exception ex)
				{ Log.e("Volley Error", ex.toString()); }
			}
		});		
		sendMessage.start();
	}
	/**
	 * Volley calls both listeners on the main thread; each stores its text in lineResponse, which
	 * ends the polling loop in sendLineMessages.
	 */
	private final Response.Listener<String> lineResponseListener = new Response.Listener<String>() 
	{
		@Override
	    public void onResponse(String response) 
		{
	        Log.i("PostActivity", response);
			lineResponse = response;
	    }
	};
	private final Response.ErrorListener lineErrorListener = new Response.ErrorListener() 
	{
	    @Override
	    public void onErrorResponse(VolleyError error) 
	    {
	    	Log.e("PostActivity", error.toString());
	    	// Storing the error text also ends the wait, and the receiver is then reported as
	    	// failed unless that text contains 200.
	    	lineResponse = error.toString();
	    }
	};
	/**
	 * Sends message to each receiver line of target on a new thread, waiting for each reply before
	 * the next so that the shared lineResponse belongs to one request at a time. The text is
	 * prefixed with the receiver's name, and each outcome is posted to messageHandler.
	 */
	private void sendLineMessages(final String target, final String message)
	{ 
		Thread sendMessage = new Thread(new Runnable()
	    {				
			public void run()
	        { 
				try
				{
					// A target that is empty or has no colon anywhere sends nothing and shows
					// nothing.
					if (( target.length() > 0 ) && target.contains(":") )
					{
						String[] targetList = target.split("\\r?\\n");
						for (int i = 0 ; i< targetList.length ; i++)
						{
							// Prefixed form adm:name:token: part 1 is the name and part 2 the
							// token, so adm:hall:tok sends hall plus the message using token tok.
							if ( targetList[i].split(":")[0].equals("adm") && (targetList[i].split(":").length == 3 ))
							{
								// Cleared before sending, so the loop below waits for this
								// request's reply only.
								lineResponse = "";
								sendLineNotify(targetList[i].split(":")[2], targetList[i].split(":")[1] + " " + message);
								int intervalSum = 0;
								// Polls every 300 ms; intervalSum passes 20 on the 21st pass, so
								// the wait gives up after about 6.3 seconds with lineResponse
								// still empty.
								while (lineResponse.equals(""))
								{
									try	{	Thread.sleep(300);	} catch (Exception sleeperror) {}
									intervalSum++;
									if ( intervalSum > 20)
										break;
								}
								// A reply that comes after the wait would be read as the next receiver's.
								requestQueue.cancelAll(lineResponseListener);
								// Success is judged by 200 appearing anywhere in the reply text;
								// an empty reply after a timeout counts as an error.
								if ( lineResponse.contains("200" ) )
									messageHandler.sendMessage(messageHandler.obtainMessage(0,getResources().getString(R.string.LineMessageSent) + ":" + targetList[i].split(":")[1] ));
								else
									messageHandler.sendMessage(messageHandler.obtainMessage(0,getResources().getString(R.string.LineServerResponseError) + ":" + targetList[i].split(":")[1] + "\n" + lineResponse));									
							}
							else if (targetList[i].split(":").length == 2)
							{
								// Plain form name:token, with the token at part 1 and the name at
								// part 0.
								lineResponse = "";
								sendLineNotify(targetList[i].split(":")[1], targetList[i].split(":")[0] + " " + message);
								int intervalSum = 0;
								while (lineResponse.equals(""))
								{
									try	{	Thread.sleep(300);	} catch (Exception sleeperror) {}
									intervalSum++;
									if ( intervalSum > 20)
										break;
								}
								// A reply that comes after the wait would be read as the next receiver's.
								requestQueue.cancelAll(lineResponseListener);
								if ( lineResponse.contains("200" ) )
									messageHandler.sendMessage(messageHandler.obtainMessage(0,getResources().getString(R.string.LineMessageSent) + ":" + targetList[i].split(":")[0] ));
								else
									messageHandler.sendMessage(messageHandler.obtainMessage(0,getResources().getString(R.string.LineServerResponseError) + ":" + targetList[i].split(":")[0] + "\n" + lineResponse));		
							}
							else
							{
								// Lines with one part, with three parts not starting with adm, or
								// with more parts, get an error toast; continue also skips the one
								// second pause.
								messageHandler.sendMessage(messageHandler.obtainMessage(0,getResources().getString(R.string.LineAccountSettingError)));	
								continue;
							}
							// One second between receivers.
							try	{	Thread.sleep(1000);	} catch (Exception sleeperror) {}
						}
					}
				}
				catch (Exception ex)
				{
					// An exception escaping the loop stops the remaining receivers and shows a
					// single error toast.
					messageHandler.sendMessage(messageHandler.obtainMessage(0,getResources().getString(R.string.LineAccountSettingError)));	
				}
			}
		});		
		sendMessage.start();
	}
	/**
	 * True only when Play Services reports SUCCESS; a status the user can resolve also opens the
	 * error dialog, and any other status just returns false.
	 */
	private boolean checkGooglePlayServices()
	{
	    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
	    int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
	    if (apiAvailability.isUserResolvableError(connectionStatusCode)) 
	    {
	        showGooglePlayErrorDialog(connectionStatusCode);
	        return false;
	    } 
	    else if (connectionStatusCode != ConnectionResult.SUCCESS)
	        return false;
	    return true;
	}
	/**
	 * runOnUiThread lets this be called from any thread; the dialog's result comes back to
	 * onActivityResult as request 1002.
	 */
	void showGooglePlayErrorDialog(final int connectionStatusCode) 
	{
	    runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            Dialog dialog = GooglePlayServicesUtil.getErrorDialog( connectionStatusCode,
	                    SendMessageSetting.this, 1002);
	            dialog.show();
	        }
	    });
	}

	/**
	 * Handles the results of the three requests this screen starts; a chosen account is both set
	 * on the credential and saved as GmailAccount, so later activations reuse it.
	 */
	@Override
	protected void onActivityResult( final int requestCode, final int resultCode, final Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    switch(requestCode) 
	    {
		    case 1000: // account picker
		        // Only an OK result with extras counts, and a null account name keeps the previous
		        // selection.
		        if (resultCode == RESULT_OK && data != null && data.getExtras() != null) 
		        {
		        	String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		            if (accountName != null) 
				        {
				        	credential.setSelectedAccountName(accountName);
							SharedPreferences.Editor userPrefEditor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0).edit();
				        	userPrefEditor.putString("GmailAccount", accountName);
				        	userPrefEditor.apply();
				        }		            
		        }
		        else if (resultCode == RESULT_CANCELED) 
		        {
		            Toast.makeText(this,getResources().getString(R.string.AccountNeedRepick), Toast.LENGTH_LONG).show();
		        }
		        break;
		    case 1001: // authorization
		        // A refused authorization sends the user back to the account picker to choose
		        // another account.
		        if (resultCode != Activity.RESULT_OK)
		        	startActivityForResult(credential.newChooseAccountIntent(), 1000);	
		        break;
		    case 1002: // Google Play Services
		        // Checks again, which may reopen the error dialog until Play Services is
		        // available.
		        if (resultCode != Activity.RESULT_OK) 
		        	checkGooglePlayServices();
		        break;
	
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Switches one channel on or off for the current motor, updating DEFihomeService's in-memory
	 * flag and the matching preference together, and shows or hides that channel's settings. It
	 * also fires from setChecked(true) in onCreate, because the listeners are attached first, so a
	 * saved active channel gets its client built at start; setChecked with an unchanged state does
	 * not fire it.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		@SuppressLint("CommitPrefEdits") SharedPreferences.Editor userPrefEditor = null;
		SharedPreferences userPref = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
		userPrefEditor = userPref.edit();
		switch ( buttonView.getId() )
		{
			case R.id.SendMessageActivate: 
				if(isChecked) 
				{ 
					DEFihomeService.mailAlarmsOn[motorPosition] = true ;
					userPrefEditor.putBoolean("SendMessageActivated_" + motorPosition, true);
					userPrefEditor.apply();
					sendMessageSettingLayout.setVisibility(View.VISIBLE);
					// Rebuilt on every check from the stored GmailAccount, which is null until an
					// account has been picked.
					credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES))
							.setBackOff(new ExponentialBackOff())
							.setSelectedAccountName(userPref.getString("GmailAccount", null));
					gmailService = new com.google.api.services.gmail.Gmail.Builder(httpTransport, jsonFactory, credential).setApplicationName("GMail").build();
					// With no stored account, the picker opens under request 1000 once Play
					// Services is usable and GET_ACCOUNTS is granted; otherwise the permission is
					// requested under code 1003.
					if ( this.credential.getSelectedAccountName() == null ) 
					{
	    	            if (checkGooglePlayServices()) 
	    	            {
	    	                if (EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) 
	    	                	startActivityForResult(credential.newChooseAccountIntent(), 1000);
	    	                else 
	    	                    EasyPermissions.requestPermissions(this, "This app needs to access your Google account (via Contacts).", 1003, new String[] { Manifest.permission.GET_ACCOUNTS });
	    	            } 
	    	            else 
	    	            	Toast.makeText(this, getResources().getString(R.string.AcquireGooglePlayService),Toast.LENGTH_LONG).show();
	                }
				}
				else 
				{ 
					DEFihomeService.mailAlarmsOn[motorPosition] = false ;
					userPrefEditor.putBoolean("SendMessageActivated_" + motorPosition, false);
					userPrefEditor.apply();
					// INVISIBLE keeps the hidden mail settings' space in the layout, whereas the
					// LINE settings use GONE.
					sendMessageSettingLayout.setVisibility(View.INVISIBLE);
				}
				break;
			case R.id.LineNotifyActivate:
				if (isChecked)
				{
					// The queue is created once and reused; sendLineNotify needs it, so LINE
					// sending relies on this box having been checked.
					if (requestQueue == null)
						requestQueue = Volley.newRequestQueue(this); 
					DEFihomeService.lineAlarmsOn[motorPosition] = true;
					userPrefEditor.putBoolean("LineNotifyActivated_" + motorPosition, true);
					userPrefEditor.apply();
					lineNotifySettingLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					DEFihomeService.lineAlarmsOn[motorPosition] = false;
					userPrefEditor.putBoolean("LineNotifyActivated_" + motorPosition, false);
					userPrefEditor.apply();
					lineNotifySettingLayout.setVisibility(View.GONE);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Dispatches by view id. The three LINE save and test cases map the names shown in
	 * lineReceiverListView back to full name:token lines from allLineReceivers, because the view
	 * only holds names.
	 */
	@Override
	public void onClick(View view) 
	{
		SharedPreferences userPref = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
		SharedPreferences.Editor userPrefEditor = userPref.edit();
		Resources appResource = getResources(); String messageBoxContent = "";
		Toast messageBox = null;
		switch (view.getId())
		{
			case R.id.LineRecieverList:
				showLineReceiverDialog();
				break;
			case R.id.RecieverSave:
				// Saved only for the current motor, with the save time in milliseconds under
				// SettingMessageListTime_.
				userPrefEditor.putString("SenderAccount_" + motorPosition, senderAccountField.getText().toString());
				userPrefEditor.putString("SenderPassword_" + motorPosition, senderPasswordField.getText().toString());
				userPrefEditor.putString("RecieverList_" + motorPosition, receiverListField.getText().toString());
				userPrefEditor.putLong("SettingMessageListTime_" + motorPosition , new Date().getTime());
				userPrefEditor.apply();
				messageBoxContent = appResource.getString(R.string.isSaved);
				messageBox = Toast.makeText(this, messageBoxContent, Toast.LENGTH_SHORT);
				messageBox.show();
				break;
			case R.id.ApplyToAll:
				// NumberOfMotors defaults to 0, in which case no motor is changed; each motor also
				// gets mail switched on, both in memory and in preferences.
				for ( int i = 0;i < userPref.getInt("NumberOfMotors",0) ; i++)
				{
					userPrefEditor.putString("SenderAccount_" + i, senderAccountField.getText().toString());
					userPrefEditor.putString("SenderPassword_" + i, senderPasswordField.getText().toString());
					userPrefEditor.putString("RecieverList_" + i, receiverListField.getText().toString());
					userPrefEditor.putLong("SettingMessageListTime_" + i , new Date().getTime());
					DEFihomeService.mailAlarmsOn[i] = true ;
					userPrefEditor.putBoolean("SendMessageActivated_" + i, true);
				}
				userPrefEditor.apply();
				messageBoxContent = appResource.getString(R.string.isSaved);
				messageBox = Toast.makeText(this, messageBoxContent, Toast.LENGTH_SHORT);
				messageBox.show();
				break;
			case R.id.TestButton:
				// This toast shows at once, before any mail result; each receiver's outcome
				// follows as its own toast.
				sendTestMail(1, getResources().getString(R.string.TestMailContent));
				messageBoxContent = appResource.getString(R.string.TestMailSend);
				messageBox = Toast.makeText(this, messageBoxContent, Toast.LENGTH_LONG);
				messageBox.show();
				break;
			case R.id.PasswordText:
				// Flips between masked and plain text; HideReturnsTransformationMethod leaves the
				// password characters visible.
				if ( passwordVisible )
				{
					passwordVisible = false;
					senderPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				else
				{
					passwordVisible = true;
					senderPasswordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
				break;
			case R.id.LineTestButton:
				String[] oldLineReceiverList_1 = lineReceiverListView.getText().toString().split("\\r?\\n");
				String[] friendList_1 = DEFihomeService.allLineReceivers.split("\\r?\\n");
				String lineReceiverList_1 = "";		
				try
				{
					// Each friend is appended once per matching shown name, so the order follows
					// allLineReceivers and not the view.
					for (int i = 0; i < friendList_1.length ; i++)
						for ( int j = 0 ; j < oldLineReceiverList_1.length ; j++ )
						{
							if ( lineName(friendList_1[i]).equals( oldLineReceiverList_1[j] ) )
							{
								if (lineReceiverList_1.length() == 0)
									lineReceiverList_1 = friendList_1[i];
								else
									lineReceiverList_1 = lineReceiverList_1.concat("\n").concat(friendList_1[i]);
							}
						}
					sendLineMessages( lineReceiverList_1, getResources().getString(R.string.LineTestMessage));
					// The break inside try leaves the switch; without it, execution would run on
					// into the LineRecieverSave case.
					break;
				}
				catch (Exception ex)
				{
					messageBoxContent = appResource.getString(R.string.LineAccountSettingError);
					messageBox = Toast.makeText(this, messageBoxContent, Toast.LENGTH_SHORT);
					messageBox.show();
					break;
				}
			case R.id.LineRecieverSave:
				String[] oldLineReceiverList_2 = lineReceiverListView.getText().toString().split("\\r?\\n");
				String[] friendList_2 = DEFihomeService.allLineReceivers.split("\\r?\\n");
				String lineReceiverList_2 = "";		
				try
				{
					for (int i = 0; i < friendList_2.length ; i++)
						for ( int j = 0 ; j < oldLineReceiverList_2.length ; j++ )
							if ( lineName(friendList_2[i]).equals( oldLineReceiverList_2[j] ) )
							{
								if (lineReceiverList_2.length() == 0)
									lineReceiverList_2 = friendList_2[i];
								else
									lineReceiverList_2 = lineReceiverList_2.concat("\n").concat(friendList_2[i]);
							}
					// Unlike the dialog, this saves the receivers currently shown without asking,
					// both in memory and under DeviceLineReceiver_.
					DEFihomeService.motorLineReceivers.set(motorPosition, lineReceiverList_2);
					userPrefEditor.putString("DeviceLineReceiver_" + motorPosition, lineReceiverList_2);
					userPrefEditor.apply();
					messageBoxContent = appResource.getString(R.string.isSaved);
					messageBox = Toast.makeText(this, messageBoxContent, Toast.LENGTH_SHORT);
					messageBox.show();
					break;
				}
				catch (Exception ex)
				{
					messageBoxContent = appResource.getString(R.string.LineAccountSettingError);
					messageBox = Toast.makeText(this, messageBoxContent, Toast.LENGTH_SHORT);
					messageBox.show();
					break;
				}
			case R.id.LineNotifyApplyToAll:
				String[] oldLineReceiverList_3 = lineReceiverListView.getText().toString().split("\\r?\\n");
				String[] friendList_3 = DEFihomeService.allLineReceivers.split("\\r?\\n");
				String lineReceiverList_3 = "";		
				try
				{
					// Every motor gets the same receiver list and the on or off state of the
					// current motor; the list is rebuilt identically on each pass.
					for (int i = 0; i < DEFihomeService.motorCount ; i++)
					{
						lineReceiverList_3 = "";
						for (int j = 0; j < friendList_3.length ; j++)
							for ( int k = 0 ; k < oldLineReceiverList_3.length ; k++ )
								if ( lineName(friendList_3[j]).equals( oldLineReceiverList_3[k] ) )
								{
									if (lineReceiverList_3.length() == 0)
										lineReceiverList_3 = friendList_3[j];
									else
										lineReceiverList_3 = lineReceiverList_3.concat("\n").concat(friendList_3[j]);
								}
						DEFihomeService.motorLineReceivers.set(i, lineReceiverList_3);
						userPrefEditor.putString("DeviceLineReceiver_" + i, lineReceiverList_3);	
						if ( DEFihomeService.lineAlarmsOn[motorPosition] == true)
						{
							DEFihomeService.lineAlarmsOn[i] = true;
							userPrefEditor.putBoolean("LineNotifyActivated_" + i, true);
						}
						else
						{
							DEFihomeService.lineAlarmsOn[i] = false;
							userPrefEditor.putBoolean("LineNotifyActivated_" + i, false);
						}
					}
					userPrefEditor.apply();
					messageBoxContent = appResource.getString(R.string.isSaved);
					messageBox = Toast.makeText(this, messageBoxContent, Toast.LENGTH_SHORT);
					messageBox.show();
					break;
				}
				catch (Exception ex)
				{
					messageBoxContent = appResource.getString(R.string.LineAccountSettingError);
					messageBox = Toast.makeText(this, messageBoxContent, Toast.LENGTH_SHORT);
					messageBox.show();
					break;
				}
			default:
				break;
		}
	}

	/**
	 * Resolves the preferences file, wires every view to this activity's listeners, then loads the
	 * current motor's settings into them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		try
		{
			// A context for this app's own package; every later preference read here goes through
			// DEFihomeService.appContext.
			DEFihomeService.appContext = this.createPackageContext("com.welmeza.dm.android", Context.CONTEXT_IGNORE_SECURITY);
		}
		catch (Exception e) 
        {
            Log.e("TAG", "find package error!");
            Toast.makeText(this,getResources().getString(R.string.ConnectionCheck),Toast.LENGTH_LONG).show();
        }
        SharedPreferences PH0_Config = DEFihomeService.appContext.getSharedPreferences("PH0_Config", 0);
        // fieldName names the preferences file holding all per-motor settings, so PH0_Config must
        // be read before any of them.
        DEFihomeService.fieldName = PH0_Config.getString("PH0", "NoDefaultField");
		setContentView(R.layout.send_message_setting);
		sendMessageCheckBox = (CheckBox)findViewById(R.id.SendMessageActivate);
		// Listeners are attached before the setChecked calls below, so restoring a checked state
		// runs onCheckedChanged.
		sendMessageCheckBox.setOnCheckedChangeListener(this);
		sendMessageCheckBox.setOnLongClickListener(this);
		testButton = (Button)findViewById(R.id.TestButton); testButton.setOnClickListener(this);
		senderAccountField = (EditText)findViewById(R.id.SenderAccount);
		senderPasswordField = (EditText)findViewById(R.id.SenderPassword);
		receiverListField = (EditText)findViewById(R.id.RecieverList);
		receiverSaveButton = (Button)findViewById(R.id.RecieverSave); receiverSaveButton.setOnClickListener(this);
		applyToAllButton = (Button)findViewById(R.id.ApplyToAll); applyToAllButton.setOnClickListener(this);
		sendMessageSettingLayout = (RelativeLayout) findViewById(R.id.SettingLayout);
		sendMessageSettingLayout.setVisibility(View.INVISIBLE);
		deviceNameView = (TextView)findViewById(R.id.DeviceName);
		passwordToggleView = (TextView)findViewById(R.id.PasswordText); passwordToggleView.setOnClickListener(this);
		lineNotifyCheckBox = (CheckBox)findViewById(R.id.LineNotifyActivate); lineNotifyCheckBox.setOnCheckedChangeListener(this);
		lineNotifySettingLayout = (RelativeLayout) findViewById(R.id.LineNotifySettingLayout);
		lineReceiverListView = (TextView)findViewById(R.id.LineRecieverList); lineReceiverListView.setOnClickListener(this);
		lineTestButton = (Button)findViewById(R.id.LineTestButton); lineTestButton.setOnClickListener(this);
		lineNotifyActivateLayout = (RelativeLayout) findViewById(R.id.LineNotifyActivateLayout);
		lineNotifyApplyToAllButton = (Button)findViewById(R.id.LineNotifyApplyToAll);
		lineNotifyApplyToAllButton.setOnClickListener(this);
		Intent messageSetting = getIntent();
		// A missing extra falls back to motor 0.
		motorPosition = messageSetting.getIntExtra("MotorPosition", 0);
		SharedPreferences userPref = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
		if ( userPref.getBoolean("SendMessageActivated_" + motorPosition, false) == true)
		{
			sendMessageCheckBox.setChecked(true);
			sendMessageSettingLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			sendMessageCheckBox.setChecked(false);
			sendMessageSettingLayout.setVisibility(View.INVISIBLE);
		}
		deviceNameView.setText(userPref.getString("MotorName_" + motorPosition, getResources().getString(R.string.DefaultMotorName)));
		senderAccountField.setText(userPref.getString("SenderAccount_" + motorPosition, ""));
		senderPasswordField.setText(userPref.getString("SenderPassword_" + motorPosition, ""));
		receiverListField.setText(userPref.getString("RecieverList_" + motorPosition, ""));
		// Masked by default, matching passwordVisible starting as false.
		senderPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// The LINE section is shown and filled only in this branch; its checkbox follows the
		// in-memory lineAlarmsOn flag rather than a preference read here.
		if ( DEFihomeService.Y1 == true)
		{
			lineNotifyActivateLayout.setVisibility(View.VISIBLE);
			String lineReceiverNameList="";
			if ( DEFihomeService.lineAlarmsOn[motorPosition] == true)
			{
				lineNotifyCheckBox.setChecked(true);
				lineNotifySettingLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				lineNotifyCheckBox.setChecked(false);
				lineNotifySettingLayout.setVisibility(View.GONE);
			}
			// Stored lines carry tokens, so only their names are put in the view, through
			// lineName; an empty stored entry yields one empty name line.
			String[] currentLineReceiverNameList = DEFihomeService.motorLineReceivers.get(motorPosition).split("\\r?\\n");
			for (int i = 0; i < currentLineReceiverNameList.length ; i++)
				if (lineReceiverNameList.length() == 0)
					lineReceiverNameList = lineName(currentLineReceiverNameList[i]);
				else
					lineReceiverNameList = lineReceiverNameList.concat("\n").concat(lineName(currentLineReceiverNameList[i]));
			lineReceiverListView.setText(lineReceiverNameList);
		}
		else
		{
			lineNotifyActivateLayout.setVisibility(View.GONE);
			lineNotifySettingLayout.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Stopping the queue drops pending LINE requests; visible is cleared here as well as in
	 * onStop.
	 */
	@Override
	protected void onDestroy()
	{
		DEFihomeService.e2 = false;
		visible = false;
		if (requestQueue != null)
			requestQueue.stop();
		super.onDestroy();		
	}

	/**
	 * Long-pressing the mail checkbox offers to forget the stored Gmail account; returning true
	 * consumes the press, so the checkbox does not also toggle.
	 */
	@Override
	public boolean onLongClick(View view) 
	{
		if ( view.getId() ==  R.id.SendMessageActivate )
		{	
			AlertDialog.Builder reminderDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.Theme_AppCompat_Dialog));
			reminderDialog.setCancelable(true).setIcon(R.drawable.appicon).setMessage(R.string.DeleteAccount).setPositiveButton(R.string.check, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					SharedPreferences userPref = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
					SharedPreferences.Editor userPrefEditor = userPref.edit();
					// apply updates the in-memory preferences at once, so the read below returns
					// null and the next activation opens the account picker.
					userPrefEditor.remove("GmailAccount");
					userPrefEditor.apply();
					// The credential only exists once sending has been activated
					if (credential != null)
						credential.setSelectedAccountName(userPref.getString("GmailAccount", null));
				}
			}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{}
			});            		
			AlertDialog reminderMsgDialog = reminderDialog.create();
			reminderMsgDialog.show(); 
		} 	
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onRestart()
	{
		visible = true;
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		visible = true;
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		visible = true;
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		DEFihomeService.e2 = false;
		visible = false;		
		super.onStop();
	}
	
}
