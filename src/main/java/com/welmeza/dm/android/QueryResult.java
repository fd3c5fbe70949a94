/*
 * An Android screen that asks DEFihomeService for one device's history over a date range, then
 * lists the valid samples and summarises up to three data channels with minimum, maximum, average
 * and first-to-last change. loadQueryData runs on a worker thread. It writes the request into the
 * service's static historyRequest, polls the static historyReply, and reports back through
 * uiHandler, whose message codes 0–3 are the only path by which workers change the views.
 * prepareChartData builds the static chartData on its own thread, and tapping a summary panel
 * opens DataChart once chartData holds at least two records. The save button writes exportData to
 * external storage, after which a dialog can mail the file through the Gmail API to a per-device
 * recipient list kept in shared preferences.
 */
package com.welmeza.dm.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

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

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class QueryResult extends Activity implements View.OnClickListener
{
	/**
	 * Backed by rows, so every change to rows must be followed by notifyDataSetChanged on the UI
	 * thread.
	 */
	SimpleAdapter adapter;
	/**
	 * Each map uses the keys LastOutTime, Data_1, Data_2 and Data_3, matching the adapter's from
	 * array. Data_2 and Data_3 are present only when that channel has a name.
	 */
	ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
	ProgressBar progressBar = null;
	String deviceName = "";
	String startTime = "";
	String endTime = "";
	TextView deviceNameTitle = null;
	TextView startDay = null;
	TextView endDay = null;
	TextView dataName1 = null;
	TextView dataUnit1 = null;
	TextView dataName2 = null;
	TextView dataUnit2 = null;
	TextView dataName3 = null;
	TextView dataUnit3 = null;
	TextView minData1 = null;
	TextView minDataTime1 = null;
	TextView minData2 = null;
	TextView minDataTime2 = null;
	TextView minData3 = null;
	TextView minDataTime3 = null;
	TextView maxData1 = null;
	TextView maxDataTime1 = null;
	TextView maxData2 = null;
	TextView maxDataTime2 = null;
	TextView maxData3 = null;
	TextView maxDataTime3 = null;
	TextView avgData1 = null;
	TextView avgData2 = null;
	TextView avgData3 = null;
	TextView variationData1 = null;
	TextView variationData2 = null;
	TextView variationData3 = null;
	/**
	 * Filled by prepareChartData on its worker thread with six comma-joined name/unit values and a
	 * trailing ", ". It is read when the chart is opened.
	 */
	String nameUnit = "";
	RelativeLayout minLayout = null;
	RelativeLayout maxLayout = null;
	RelativeLayout variationLayout = null;
	RelativeLayout avgLayout = null;
	ListView resultListView;
	/**
	 * CSV text built in the what=1 handler: a header, then one line per valid sample. While it is
	 * empty, the save button does nothing.
	 */
	String exportData = "";
	Button saveButton = null;
	/**
	 * Set true in onStart, onRestart and onResume, and false in onStop and onDestroy.
	 */
	static boolean visible;
	/**
	 * Records separated by '#', each holding four comma-separated fields. It is shared across
	 * instances because it is static, and onDestroy clears it.
	 */
	static String chartData = "";
	GoogleAccountCredential credential;
	/**
	 * The start and end dates with their slashes removed (yyyy/MM/dd becomes yyyyMMdd). They name
	 * the export file and appear in the dialog and the mail text.
	 */
	String compactStart = "";
	String compactEnd = "";
	/**
	 * Transport and JSON factory handed to the Gmail client builder in onCreate.
	 */
	final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
	final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
	private com.google.api.services.gmail.Gmail gmailService;
	/**
	 * The single scope requested limits the credential to sending mail.
	 */
	private static final String[] gmailScopes = new String[]{GmailScopes.GMAIL_SEND};

	/**
	 * Created with the no-argument Handler constructor while the activity is constructed, so
	 * messages run on the main thread. Codes: 0 shows a toast and the progress bar (timeout or
	 * error), 1 renders the result, 2 shows a toast only, 3 shows the save dialog.
	 */
	@SuppressLint("HandlerLeak")
	Handler uiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// obj is a String for codes 0 and 2. For codes 1 and 3 it is null, and casting null is
			// allowed.
			String sToastString = (String)msg.obj;
			switch (msg.what)
			{
				// Timeout and error both arrive here, so the spinner is shown again rather than
				// hidden.
				case 0:
					Toast.makeText(QueryResult.this, sToastString, Toast.LENGTH_SHORT).show();
					progressBar.setVisibility(View.VISIBLE);
					break;
				case 1:
					exportData = "";
					progressBar.setVisibility(View.INVISIBLE);
					rows.clear();
					// The literal reply "NoData" takes the else branch, which shows placeholders
					// instead.
					if(!DEFihomeService.historyReply.equals("NoData")){
						// String.split drops trailing empty strings, so this is false only when
						// the reply consists solely of '#' characters.
						if (DEFihomeService.historyReply.split("#").length > 0)
						{
							// Records are '#'-separated and fields ','-separated. Field 1 is the
							// time, fields 5/8/11 are the channel names, 6/9/12 the values and
							// 7/10/13 the units, all read by position.
							String[] lsTemp = DEFihomeService.historyReply.split("#");
							// The first record's names and units replace the labels set from the
							// intent extras in onCreate, so the channel-present tests below follow
							// the reply.
							dataName1.setText(lsTemp[0].split(",")[5]);
							dataUnit1.setText(lsTemp[0].split(",")[7]);
							dataName2.setText(lsTemp[0].split(",")[8]);
							dataUnit2.setText(lsTemp[0].split(",")[10]);
							dataName3.setText(lsTemp[0].split(",")[11]);
							dataUnit3.setText(lsTemp[0].split(",")[13]);
							// Each channel's display precision comes from the first record's value
							// text, for example "23.45" gives 2.
							int iDataPoint_1 = decimalPlaces(lsTemp[0].split(",")[6]);
							int iDataPoint_2 = decimalPlaces(lsTemp[0].split(",")[9]);
							int iDataPoint_3 = decimalPlaces(lsTemp[0].split(",")[12]);
							// The header joins each channel name with its unit in parentheses
							// after the time label.
							exportData = getResources().getString(R.string.time) + "," + lsTemp[0].split(",")[5] + "(" + lsTemp[0].split(",")[7] + ")," + lsTemp[0].split(",")[8] + "(" + lsTemp[0].split(",")[10] + ")," + lsTemp[0].split(",")[11] + "(" + lsTemp[0].split(",")[13] + ")\n";
							for (int i = 0; i < lsTemp.length; i++)
							{
								// Values of -254 or below mark invalid samples
								if (Float.parseFloat(lsTemp[i].split(",")[6]) > -254)
								{
									HashMap<String,String> hmTemp = new HashMap<String,String>();
									hmTemp.put("LastOutTime", lsTemp[i].split(",")[1]);
									hmTemp.put("Data_1", lsTemp[i].split(",")[6]);
									// An empty name marks an absent channel. Every later use of
									// Data_2 and Data_3 repeats this test, so a missing key is
									// never parsed.
									if(!dataName2.getText().toString().equals("")){
										hmTemp.put("Data_2", lsTemp[i].split(",")[9]);
									}
									if(!dataName3.getText().toString().equals("")){
										hmTemp.put("Data_3", lsTemp[i].split(",")[12]);
									}
									rows.add(hmTemp);
									// Export lines always carry all three value fields, even for
									// unnamed channels.
									exportData += lsTemp[i].split(",")[1] + "," + lsTemp[i].split(",")[6] + "," + lsTemp[i].split(",")[9] + "," + lsTemp[i].split(",")[12] + "\n";
								}
							}
							// The list is refreshed before the summary is computed.
							adapter.notifyDataSetChanged();
							// With every record invalid there is nothing to summarise.
							if (rows.isEmpty()) { DEFihomeService.historyReply = ""; break; }
							// Arrays for absent channels stay all zero and are never read.
							float[] fData_1 = new float[rows.size()];
							float[] fData_2 = new float[rows.size()];
							float[] fData_3 = new float[rows.size()];
							float fSum_1 = 0;
							float fSum_2 = 0;
							float fSum_3 = 0;
							for (int i = 0; i < rows.size(); i++)
							{
								fData_1[i] = Float.parseFloat(rows.get(i).get("Data_1"));
								fSum_1 += Float.parseFloat(rows.get(i).get("Data_1"));
								if(!dataName2.getText().toString().equals("")) {
									fData_2[i] = Float.parseFloat(rows.get(i).get("Data_2"));
									fSum_2 += Float.parseFloat(rows.get(i).get("Data_2"));
								}
								if(!dataName3.getText().toString().equals("")) {
									fData_3[i] = Float.parseFloat(rows.get(i).get("Data_3"));
									fSum_3 += Float.parseFloat(rows.get(i).get("Data_3"));
								}
							}
							// rows is non-empty here because of the earlier early exit, so the
							// division is never by zero.
							float fAvg_1 = fSum_1 / (float)rows.size();
							float fAvg_2 = 0;
							if(!dataName2.getText().toString().equals("")) {
								fAvg_2 = fSum_2 / (float) rows.size();
							}
							float fAvg_3 = 0;
							if(!dataName3.getText().toString().equals("")) {
								fAvg_3 = fSum_3 / (float) rows.size();
							}
							// Change is last minus first in list order, not max minus min. For
							// example, samples 20.0, 22.0 and 18.5 give -1.5.
							float fVariation_1 = fData_1[rows.size() - 1] - fData_1[0];
							float fVariation_2 = 0;
							if(!dataName2.getText().toString().equals("")) {
								fVariation_2 = fData_2[rows.size() - 1] - fData_2[0];
							}
							float fVariation_3 = 0;
							if(!dataName3.getText().toString().equals("")) {
								fVariation_3 = fData_3[rows.size() - 1] - fData_3[0];
							}
							// Min and max show the original text of the row, so their precision
							// follows the reply. The time shown is that of the first row holding
							// the extreme value.
							minData1.setText(rows.get(indexOfMin(fData_1)).get("Data_1"));
							minDataTime1.setText(rows.get(indexOfMin(fData_1)).get("LastOutTime"));
							maxData1.setText(rows.get(indexOfMax(fData_1)).get("Data_1"));
							maxDataTime1.setText(rows.get(indexOfMax(fData_1)).get("LastOutTime"));
							// The format is built from the precision: iDataPoint_1 = 2 gives
							// "%.2f", so 21.456 shows as 21.46. String.format uses the default
							// locale.
							avgData1.setText(String.format("%." + Integer.toString(iDataPoint_1) + "f", fAvg_1));
							variationData1.setText(String.format("%." + Integer.toString(iDataPoint_1) + "f", fVariation_1));
							if(!dataName2.getText().toString().equals("")) {
								minData2.setText(rows.get(indexOfMin(fData_2)).get("Data_2"));
								minDataTime2.setText(rows.get(indexOfMin(fData_2)).get("LastOutTime"));
								maxData2.setText(rows.get(indexOfMax(fData_2)).get("Data_2"));
								maxDataTime2.setText(rows.get(indexOfMax(fData_2)).get("LastOutTime"));
								avgData2.setText(String.format("%." + Integer.toString(iDataPoint_2) + "f", fAvg_2));
								variationData2.setText(String.format("%." + Integer.toString(iDataPoint_2) + "f", fVariation_2));
							}
							if(!dataName3.getText().toString().equals("")) {
								minData3.setText(rows.get(indexOfMin(fData_3)).get("Data_3"));
								minDataTime3.setText(rows.get(indexOfMin(fData_3)).get("LastOutTime"));
								maxData3.setText(rows.get(indexOfMax(fData_3)).get("Data_3"));
								maxDataTime3.setText(rows.get(indexOfMax(fData_3)).get("LastOutTime"));
								avgData3.setText(String.format("%." + Integer.toString(iDataPoint_3) + "f", fAvg_3));
								variationData3.setText(String.format("%." + Integer.toString(iDataPoint_3) + "f", fVariation_3));
							}
						}
					}
					else {
						// One blank row is shown in the list, and every summary field shows "--".
						HashMap<String,String> hmTemp = new HashMap<String,String>();
						hmTemp.put("LastOutTime", "");
						hmTemp.put("Data_1", "");
						hmTemp.put("Data_2", "");
						hmTemp.put("Data_3", "");
						rows.add(hmTemp);
						adapter.notifyDataSetChanged();
						minData1.setText("--");
						minDataTime1.setText("");
						maxData1.setText("--");
						maxDataTime1.setText("");
						avgData1.setText("--");
						variationData1.setText("--");
						minData2.setText("--");
						minDataTime2.setText("");
						maxData2.setText("--");
						maxDataTime2.setText("");
						avgData2.setText("--");
						variationData2.setText("--");
						minData3.setText("--");
						minDataTime3.setText("");
						maxData3.setText("--");
						maxDataTime3.setText("");
						avgData3.setText("--");
						variationData3.setText("--");
						Toast.makeText(QueryResult.this, getResources().getString(R.string.NoData),Toast.LENGTH_LONG).show();
					}
					// Cleared so the next request's poll waits for a fresh reply.
					DEFihomeService.historyReply = "";
					break;
				case 2:
					Toast.makeText(QueryResult.this, sToastString, Toast.LENGTH_SHORT).show();
					break;
				case 3:
					// Reached only after writeDataFile has written the file. The dialog cannot be
					// dismissed by tapping outside it.
					AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(QueryResult.this, R.style.Theme_AppCompat_Dialog));
					builder.setCancelable(false);
					// The path shown is relative to external storage and matches the directories
					// built by writeDataFile.
					builder.setMessage(getResources().getString(R.string.QueryFileSaveMessage) + "/DM/" + DEFihomeService.fieldName + "/" + deviceName + "/" + compactStart + "_" + compactEnd);
					// Recipients are stored under a key made from the device's index in
					// motorNames. indexOf gives -1 for an unknown device, producing the key
					// "RecieverList_-1".
					String inviteUser = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0).getString("RecieverList_" + DEFihomeService.motorNames.indexOf(deviceName), "");
					// A list of three characters or fewer counts as no recipients, and only the
					// acknowledge button is offered.
					if(inviteUser.length() > 3)
					{
						builder.setPositiveButton(R.string.QuerySendEmail, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								String QueryResultMessage = "";
								// The account name comes from the GmailAccount preference read in
								// onCreate. null means no account was chosen.
								if (credential.getSelectedAccountName() != null)
								{
									// Must match the file written by writeDataFile: base
									// directory, then field, device, and the compact dates with
									// .txt.
									String filePath = Environment.getExternalStorageDirectory().getPath() + "/DM/" + DEFihomeService.fieldName + "/" + deviceName + "/" + compactStart + "_" + compactEnd + ".txt";
									sendEmailsToRecipients(DEFihomeService.motorNames.indexOf(deviceName), DEFihomeService.fieldName + " " + deviceName + " " + getResources().getString(R.string.QueryDataFile), getResources().getString(R.string.QueryDataFileMessage) + getResources().getString(R.string.QueryDataFile) + ":" + deviceName + " " + compactStart + "~" + compactEnd, filePath, compactStart + "_" + compactEnd + ".txt");
									// This toast appears as soon as the send thread is started.
									// Per-recipient results arrive later as code 2 toasts.
									QueryResultMessage = getResources().getString(R.string.QueryDataFile) + getResources().getString(R.string.hasSend);
								}
								else
								{
									QueryResultMessage = getResources().getString(R.string.GmailAccountError);
								}
								Toast.makeText(QueryResult.this, QueryResultMessage, Toast.LENGTH_LONG).show();
							}
						});
						builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int arg1)
							{
							}
						});
					}
					else
					{
						// Without recipients the dialog only acknowledges that the file was saved.
						builder.setPositiveButton(R.string.Check, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{

							}
						});
					}
					builder.show();
					break;
			}
		}
	};

	/**
	 * Returns the first index of the largest value and needs a non-empty array. The strict > keeps
	 * the earliest tie, so {3, 7, 7} gives 1.
	 */
	private int indexOfMax(float[] values)
	{
		float max = values[0];
		int index = 0;
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] > max)
			{
				max = values[i];
				index = i;
			}
		}
		return index;
	}

	/**
	 * Requires a non-empty array. Returns the first index of the smallest value.
	 */
	private int indexOfMin(float[] values)
	{
		float min = values[0];
		int index = 0;
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] < min)
			{
				min = values[i];
				index = i;
			}
		}
		return index;
	}

	/**
	 * Counts the characters after the first '.': "12.50" gives 2, and "12" gives 0. A dot at index
	 * 0, as in ".5", also gives 0 because of the > 0 test.
	 */
	private int decimalPlaces(String value)
	{
		if (value.indexOf(".") > 0)
		{
			return value.length() - 1 - value.indexOf(".");
		}
		return 0;
	}

	/**
	 * Binds and blanks the views, reads the query from the intent, starts the load, then builds
	 * the Gmail client. The client is needed only after the user saves, by which time it is set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.query_result);
		// Keeps the screen on while the load can wait up to 40 seconds.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		resultListView = (ListView) findViewById(R.id.QueryResultListView);
		adapter = new SimpleAdapter(this, rows, R.layout.result_layout, new String[]{"LastOutTime", "Data_1", "Data_2", "Data_3"}, new int[]{R.id.LastOutTime, R.id.Data_1, R.id.Data_2, R.id.Data_3});
		resultListView.setAdapter(adapter);
		deviceNameTitle = (TextView) findViewById(R.id.DeviceNameTitle);
		startDay = (TextView) findViewById(R.id.StartDay);
		endDay = (TextView) findViewById(R.id.EndDay);
		dataName1 = (TextView) findViewById(R.id.DataName_1);
		dataName1.setText("");
		dataUnit1 = (TextView) findViewById(R.id.DataUnit_1);
		dataUnit1.setText("");
		dataName2 = (TextView) findViewById(R.id.DataName_2);
		dataName2.setText("");
		dataUnit2 = (TextView) findViewById(R.id.DataUnit_2);
		dataUnit2.setText("");
		dataName3 = (TextView) findViewById(R.id.DataName_3);
		dataName3.setText("");
		dataUnit3 = (TextView) findViewById(R.id.DataUnit_3);
		dataUnit3.setText("");
		minData1 = (TextView) findViewById(R.id.MinData_1);
		minData1.setText("");
		minDataTime1 = (TextView) findViewById(R.id.MinDataTime_1);
		minDataTime1.setText("");
		minData2 = (TextView) findViewById(R.id.MinData_2);
		minData2.setText("");
		minDataTime2 = (TextView) findViewById(R.id.MinDataTime_2);
		minDataTime2.setText("");
		minData3 = (TextView) findViewById(R.id.MinData_3);
		minData3.setText("");
		minDataTime3 = (TextView) findViewById(R.id.MinDataTime_3);
		minDataTime3.setText("");
		maxData1 = (TextView) findViewById(R.id.MaxData_1);
		maxData1.setText("");
		maxDataTime1 = (TextView) findViewById(R.id.MaxDataTime_1);
		maxDataTime1.setText("");
		maxData2 = (TextView) findViewById(R.id.MaxData_2);
		maxData2.setText("");
		maxDataTime2 = (TextView) findViewById(R.id.MaxDataTime_2);
		maxDataTime2.setText("");
		maxData3 = (TextView) findViewById(R.id.MaxData_3);
		maxData3.setText("");
		maxDataTime3 = (TextView) findViewById(R.id.MaxDataTime_3);
		maxDataTime3.setText("");
		avgData1 = (TextView) findViewById(R.id.AvgData_1);
		avgData1.setText("");
		avgData2 = (TextView) findViewById(R.id.AvgData_2);
		avgData2.setText("");
		avgData3 = (TextView) findViewById(R.id.AvgData_3);
		avgData3.setText("");
		variationData1 = (TextView) findViewById(R.id.variationData_1);
		variationData1.setText("");
		variationData2 = (TextView) findViewById(R.id.variationData_2);
		variationData2.setText("");
		variationData3 = (TextView) findViewById(R.id.variationData_3);
		variationData3.setText("");
		progressBar = (ProgressBar) findViewById(R.id.Waiting);
		// The spinner stays visible until code 1 hides it.
		progressBar.setVisibility(View.VISIBLE);
		minLayout = (RelativeLayout) findViewById(R.id.MinLayout);
		minLayout.setOnClickListener(this);
		maxLayout = (RelativeLayout) findViewById(R.id.MaxLayout);
		maxLayout.setOnClickListener(this);
		avgLayout = (RelativeLayout) findViewById(R.id.AvgLayout);
		avgLayout.setOnClickListener(this);
		variationLayout = (RelativeLayout) findViewById(R.id.VariationLayout);
		variationLayout.setOnClickListener(this);
		saveButton = (Button) findViewById(R.id.SaveQueryResult);
		saveButton.setOnClickListener(this);
		Intent intent = getIntent();
		deviceName = intent.getStringExtra("DeviceName");
		startTime = intent.getStringExtra("StartTime");
		endTime = intent.getStringExtra("EndTime");
		deviceNameTitle.setText(deviceName);
		startDay.setText(startTime);
		endDay.setText(endTime);
		// Computed here, before loadQueryData starts, because that worker appends a time of day to
		// startTime and endTime.
		compactStart = startTime.replaceAll("/", "");
		compactEnd = endTime.replaceAll("/", "");
		// These labels are overwritten by the names in the reply's first record if data arrives.
		dataName1.setText(intent.getStringExtra("Name_1"));
		dataUnit1.setText(intent.getStringExtra("Unit_1"));
		dataName2.setText(intent.getStringExtra("Name_2"));
		dataUnit2.setText(intent.getStringExtra("Unit_2"));
		dataName3.setText(intent.getStringExtra("Name_3"));
		dataUnit3.setText(intent.getStringExtra("Unit_3"));

		loadQueryData();
		SharedPreferences sp = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
		// The account is restored from the GmailAccount preference. ExponentialBackOff lets the
		// credential back off between retries of failed token requests.
		credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(gmailScopes)).setBackOff(new ExponentialBackOff()).setSelectedAccountName(sp.getString("GmailAccount", null));
		gmailService = new com.google.api.services.gmail.Gmail.Builder(httpTransport, jsonFactory, credential).setApplicationName("GMail").build();
	}

	/**
	 * Runs the whole request on a worker thread so that the polling sleeps stay off the main
	 * thread. Results reach the UI only through uiHandler.
	 */
	private void loadQueryData()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Widens the dates to cover both whole days before they are converted to epoch
				// milliseconds in the default time zone.
				startTime += " 00:00:00";
				endTime += " 23:59:59";
				try
				{
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd kk:mm:ss");
					Long startMillis = dateFormat.parse(startTime).getTime();
					Long endMillis = dateFormat.parse(endTime).getTime();
					// The request has the form device#startMillis#endMillis. historyReply is
					// emptied afterwards so the poll below treats any non-empty value as the
					// answer.
					DEFihomeService.historyRequest = deviceName + "#" + Long.toString(startMillis) + "#" + Long.toString(endMillis);
					DEFihomeService.historyReply = "";
					// Wait up to 40 seconds for the service to deliver the query result
					int i = 0;
					// i counts the seconds slept. The loop ends on a non-empty reply or when i
					// reaches 40, and i >= 40 afterwards is treated as a timeout.
					while (DEFihomeService.historyReply.equals(""))
					{
						if (i < 40)
						{
							try
							{
								Thread.sleep(1000);
							}
							catch (Exception ignored)
							{
							}
							i++;
						}
						if (i >= 40)
						{
							break;
						}
					}
					if (i >= 40)
					{
						// A timeout uses code 0, which toasts and shows the spinner again.
						uiHandler.sendMessage(uiHandler.obtainMessage(0, getResources().getString(R.string.QueryTimeOut)));
					}
					else
					{
						// The reply is passed to prepareChartData as an argument, so later
						// clearing of historyReply does not affect the chart.
						uiHandler.sendMessage(uiHandler.obtainMessage(2, getResources().getString(R.string.QueryDataReady)));
						if (DEFihomeService.historyReply.split("#").length > 0)
						{
							prepareChartData(DEFihomeService.historyReply);
						}
						// This pause gives the chart thread a head start before the result shows. It
						// works on its argument, so the what=1 handler may clear the shared result.
						Thread.sleep(500);
						// Code 1 reads historyReply directly and clears it when it is done.
						uiHandler.sendMessage(uiHandler.obtainMessage(1));
					}
				}
				catch (Exception e)
				{
					// A date that does not parse, or any other failure above, ends in code 0 with
					// an error toast.
					uiHandler.sendMessage(uiHandler.obtainMessage(0, getResources().getString(R.string.QueryDataError)));
				}
			}
		}).start();
	}

	@Override
	public void onBackPressed()
	{
		// Closes the screen. onDestroy then clears the shared reply and chartData.
		QueryResult.this.finish();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		visible = true;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		DEFihomeService.e2 = false;
		visible = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		visible = true;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		visible = true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Clearing the static reply and chart data keeps a later query screen from seeing this
		// query's results.
		DEFihomeService.historyReply = "";
		rows.clear();
		chartData = "";
		DEFihomeService.e2 = false;
		visible = false;
	}

	/**
	 * The save button writes the export file. The four summary panels, which are the other views
	 * registered in onCreate, share the default branch that opens the chart.
	 */
	@Override
	public void onClick(View v)
	{
		Intent intent;
		switch (v.getId())
		{
			case R.id.SaveQueryResult:
				// The file name is built from the compact dates, so a repeat query over the same
				// range overwrites it.
				if(!exportData.equals("")){
					writeDataFile(compactStart + "_" + compactEnd);
				}
				break;
			default:
				// Requires at least two chart records: "a#b" splits into 2. A single record or an
				// empty chartData does nothing.
				if (chartData.split("#").length > 1)
				{
					intent = new Intent(QueryResult.this, DataChart.class);
					intent.putExtra("DeviceName", deviceName);
					intent.putExtra("StartTime", startDay.getText().toString());
					intent.putExtra("EndTime", endDay.getText().toString());
					// The names and units built by prepareChartData go to the chart along with the
					// device and the displayed dates.
					intent.putExtra("NameUnit", nameUnit);
					startActivity(intent);
				}
				break;
		}
	}

	/**
	 * Creates the DM, field and device directories one level at a time, because File.mkdir makes
	 * only the last level. It then writes exportData on a worker thread.
	 */
	private void writeDataFile(final String item)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DM";
				File path = new File(baseDir);
				if (!path.exists())
				{
					path.mkdir();
				}
				baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DM/" + DEFihomeService.fieldName;
				path = new File(baseDir);
				if (!path.exists())
				{
					path.mkdir();
				}
				baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DM/" + DEFihomeService.fieldName + "/" + deviceName;
				path = new File(baseDir);
				if (!path.exists())
				{
					path.mkdir();
				}
				try
				{
					// append is false, so an existing file for the same date range is replaced.
					FileWriter fw = new FileWriter(baseDir + "/" + item + ".txt", false);
					BufferedWriter writer = new BufferedWriter(fw);
					try { writer.write(exportData); } finally { writer.close(); }
					// The dialog is shown only after a successful write; a failure is logged and
					// shown as a toast.
					Thread.sleep(1500);
					uiHandler.sendMessage(uiHandler.obtainMessage(3));
				}
				catch (Exception e)
				{
					android.util.Log.e("writeData", e.toString());
					uiHandler.sendMessage(uiHandler.obtainMessage(2, getResources().getString(R.string.ExportError)));
				}

			}
		}).start();
	}

	/**
	 * Builds a two-part multipart message: the plain-text body first, then the file at
	 * GmailAttachPath as an attachment. The Session uses empty properties because the message is
	 * sent through the Gmail API, not SMTP.
	 */
	public static MimeMessage createEmail(String to, String from,
										  String subject,
										  String bodyText,
										  String GmailAttachPath, String AttachFile) throws MessagingException, UnsupportedEncodingException
	{
		Properties props = new Properties();
		Session session = Session.getDefaultInstance(props, null);
		MimeMessage email = new MimeMessage(session);
		email.setFrom(new InternetAddress(from));
		email.addRecipient(javax.mail.Message.RecipientType.TO,
				new InternetAddress(to));
		email.setSubject(subject);
		Multipart multipart = new MimeMultipart();
		MimeBodyPart mimeBodyPart_1 = new MimeBodyPart();
		mimeBodyPart_1.setText(bodyText);
		multipart.addBodyPart(mimeBodyPart_1);
		MimeBodyPart mimeBodyPart_2 = new MimeBodyPart();
		FileDataSource source = new FileDataSource(GmailAttachPath);
		mimeBodyPart_2.setDataHandler(new DataHandler(source));
		// The attachment name is RFC 2047 Q-encoded as UTF-8 so that non-ASCII names survive in
		// the MIME header.
		mimeBodyPart_2.setFileName(MimeUtility.encodeText(AttachFile, "UTF-8", "Q"));
		multipart.addBodyPart(mimeBodyPart_2);
		email.setContent(multipart);
		return email;
	}

	/**
	 * Serialises the complete MIME message and stores it as URL-safe Base64 without padding in the
	 * raw field that the Gmail API send call takes.
	 */
	public static com.google.api.services.gmail.model.Message createMessageWithEmail(MimeMessage emailContent) throws MessagingException, IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		emailContent.writeTo(buffer);
		byte[] bytes = buffer.toByteArray();
		String encodedEmail = Base64.encodeBase64URLSafeString(bytes);
		com.google.api.services.gmail.model.Message message = new com.google.api.services.gmail.model.Message();
		message.setRaw(encodedEmail);
		return message;
	}

	/**
	 * Sends one mail per line of the recipient list, which is split on LF or CRLF, on a worker
	 * thread, pausing one second after each send. Each outcome is reported as a code 2 toast.
	 */
	private void sendEmailsToRecipients(final int id, final String title, final String message, final String filePath, final String attachFile){
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				SharedPreferences sp = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
				String gmailAccount = sp.getString("GmailAccount", null);
				String inviteUserString = sp.getString("RecieverList_" + id, "");
				String[] mailList = inviteUserString.split("\\r?\\n");
				int count = 0;
				for (int j = 0; j < mailList.length; j++)
				{
					try
					{
						// For a line of the form label:address, the text between the first and
						// second ':' is used as the address. A line without ':' is used whole.
						if(mailList[j].contains(":")) {
							MimeMessage mimeMessage = createEmail(mailList[j].split(":")[1], gmailAccount, title, message, filePath, attachFile);
							sendEmail(gmailService, gmailAccount, mimeMessage);
							Message msg = uiHandler.obtainMessage(2, mailList[j] + " " + getResources().getString(R.string.SendQueryDataFileSuccessful));
							uiHandler.sendMessage(msg);
						} else {
							MimeMessage mimeMessage = createEmail(mailList[j], gmailAccount, title, message, filePath, attachFile);
							sendEmail(gmailService, gmailAccount, mimeMessage);
							Message msg = uiHandler.obtainMessage(2, mailList[j] + " " + getResources().getString(R.string.SendQueryDataFileSuccessful));
							uiHandler.sendMessage(msg);
						}

						// A success resets the retry counter, so the next recipient gets its own
						// three retries.
						count = 0;
						Thread.sleep(1000);
					}
					catch (UserRecoverableAuthIOException eAuth)
					{
						// Launches the consent screen with request code 1001. This recipient is
						// not retried, and the loop moves on.
						startActivityForResult(eAuth.getIntent(), 1001);
					}
					catch (Exception e)
					{
						// Retry the same recipient up to three times on server errors
						if(e.toString().contains("Internal Server Error")){
							// Stepping j back re-sends to the same recipient. After three retries
							// the loop moves on without a failure toast, with the counter reset
							// for the next recipient.
							if(count < 3) { j--; count++; } else { count = 0; }
						}else{
							// Errors other than an internal server error are reported at once with
							// the exception text, and the loop moves on.
							Message msg = uiHandler.obtainMessage(2, mailList[j] + " " + getResources().getString(R.string.SendQueryDataFileFail) + e.toString());
							uiHandler.sendMessage(msg);
						}
						try
						{
							Thread.sleep(1000);
						}
						catch (Exception ignored)
						{
						}
					}
				}
			}
		}).start();
	}

	/**
	 * userId is the sender's account address. Returns the id that the Gmail API assigns to the
	 * sent message.
	 */
	private String sendEmail(Gmail service, String userId, MimeMessage email) throws MessagingException, IOException {
		com.google.api.services.gmail.model.Message message = createMessageWithEmail(email);
		message = service.users().messages().send(userId, message).execute();
		System.out.println("Message id: " + message.getId());
		System.out.println(message.toPrettyString());
		return message.getId();
	}

	/**
	 * Builds chartData on its own thread from the given reply. Each valid record contributes
	 * fields 6, 9, 12 and 20, with ';' not used as a separator but '#' between records, so two
	 * valid records give "a6,a9,a12,a20#b6,b9,b12,b20" with no trailing '#'.
	 */
	private void prepareChartData(final String dData)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String[] lsData = dData.split("#");
					String temp = "";
					// Cleared first, so an exception part-way leaves only the records appended
					// before it, and the exception is swallowed.
					chartData = "";
					nameUnit = "";
					// Takes the names and units of all three channels from the first record, in
					// the same positions the result handler reads.
					nameUnit = lsData[0].split(",")[5] + "," + lsData[0].split(",")[7] + "," + lsData[0].split(",")[8] + "," + lsData[0].split(",")[10] + "," + lsData[0].split(",")[11] + "," + lsData[0].split(",")[13] + ", ";
					for (int i = 0; i < lsData.length - 1; i++)
					{
						if (Float.parseFloat(lsData[i].split(",")[6]) > -254)
						{
							temp = lsData[i].split(",")[6] + "," + lsData[i].split(",")[9] + "," + lsData[i].split(",")[12] + "," + lsData[i].split(",")[20] + "#";
							chartData += temp;
						}
					}
					// The last record is handled apart from the loop so that it carries no
					// trailing '#'. Validity uses the same threshold as the list.
					if (Float.parseFloat(lsData[lsData.length - 1].split(",")[6]) > -254)
					{
						chartData += lsData[lsData.length - 1].split(",")[6] + "," + lsData[lsData.length - 1].split(",")[9] + "," + lsData[lsData.length - 1].split(",")[12] + "," + lsData[lsData.length - 1].split(",")[20];
					}
				}
				catch (Exception ignored)
				{
				}
				Log.d("Data", chartData);
			}
		}).start();
	}
}
