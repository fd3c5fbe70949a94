package com.welmeza.dm.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.GmailScopes;

import java.io.File;
import java.util.Arrays;

import javax.mail.internet.MimeMessage;

/**
 * Mails the custom settings file that SystemSetting's ExportCustomSetting writes
 * (<external storage>/DEFihome_DM/<field>.d) to the address typed, through the Gmail API with the
 * field's GmailAccount, building the message as QueryResult does.
 */
public class SendSystemFile extends Activity implements View.OnClickListener
{
	EditText addressEditText = null;
	TextView fileView = null;
	Button sendButton = null;
	GoogleAccountCredential credential;
	private Gmail gmailService;

	File customFile()
	{
		return new File(Environment.getExternalStorageDirectory().getPath() + "/DEFihome_DM", DEFihomeService.fieldName + ".d");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_system_file);
		fileView = (TextView) findViewById(R.id.SendSystemFileName);
		fileView.setText(customFile().getPath());
		addressEditText = (EditText) findViewById(R.id.SendSystemFileAddress);
		sendButton = (Button) findViewById(R.id.SendSystemFileButton);
		sendButton.setOnClickListener(this);

		SharedPreferences sp = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
		credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(GmailScopes.GMAIL_SEND)).setBackOff(new ExponentialBackOff()).setSelectedAccountName(sp.getString("GmailAccount", null));
		gmailService = new Gmail.Builder(AndroidHttp.newCompatibleTransport(), GsonFactory.getDefaultInstance(), credential).setApplicationName("GMail").build();
	}

	public void onClick(View v)
	{
		final File file = customFile();
		final String to = addressEditText.getText().toString().trim();
		if(!file.exists())
		{
			Toast.makeText(this, getResources().getString(R.string.SendSystemFileMissing) + file.getPath(), Toast.LENGTH_LONG).show();
			return;
		}
		if(credential.getSelectedAccountName() == null)
		{
			Toast.makeText(this, getResources().getString(R.string.GmailAccountError), Toast.LENGTH_LONG).show();
			return;
		}
		if(to.length() == 0) return;
		sendButton.setEnabled(false);
		new Thread(new Runnable()
		{
			public void run()
			{
				String result;
				try
				{
					MimeMessage mimeMessage = QueryResult.createEmail(to, credential.getSelectedAccountName(), DEFihomeService.fieldName + " " + file.getName(), getResources().getString(R.string.SendSystemFileMessage) + DEFihomeService.fieldName, file.getPath(), file.getName());
					gmailService.users().messages().send("me", QueryResult.createMessageWithEmail(mimeMessage)).execute();
					result = to + " " + getResources().getString(R.string.SendSystemFileSent);
				}
				catch (UserRecoverableAuthIOException eAuth)
				{
					startActivityForResult(eAuth.getIntent(), 1001);
					result = getResources().getString(R.string.GmailAccountError);
				}
				catch (Exception e)
				{
					result = to + " " + getResources().getString(R.string.SendSystemFileFailed) + e.toString();
				}
				final String message = result;
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						sendButton.setEnabled(true);
						Toast.makeText(SendSystemFile.this, message, Toast.LENGTH_LONG).show();
					}
				});
			}
		}).start();
	}
}
