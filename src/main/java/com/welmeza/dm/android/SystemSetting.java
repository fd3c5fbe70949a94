/*
 * Imports and exports the device-management settings kept in the SharedPreferences file named by
 * DEFihomeService.fieldName. The settings move as '##'-separated text, as objects serialized into
 * a file on external storage, or through an external QR scan/encode activity. onCreate resolves
 * the shared context and the preferences name before any button can act. onClick starts each
 * operation, and onActivityResult finishes the QR paths: request codes 0–2 bring back generated
 * code images and code 3 brings back scanned text. Every handler reads and writes through the
 * static DEFihomeService.appContext, so it must be set first.
 */
package com.welmeza.dm.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Screen that acts as its own click listener; every button registered in onCreate is sent to
 * onClick, which switches on the view id.
 */
public class SystemSetting extends Activity implements View.OnClickListener {

	private Button importQrButton = null;
	private Button importFileButton = null;
	private Button exportSettingButton = null;
	private Button exportCustomButton = null;
	private Button importCustomButton = null;

	private ImageButton helpButton = null;

	/**
	 * Full text of the last export: the master block, then the server block, then the camera
	 * block, joined by '##'. This text goes to the .def file; each QR code gets only its own
	 * block.
	 */
	private String exportedSetting = "";

	/**
	 * Image views that show the generated code images when request codes 0, 1 and 2 return. The
	 * titles start invisible and appear when an export begins.
	 */
	private ImageView masterQrView = null;
	private ImageView serverQrView = null;
	private ImageView cameraQrView = null;
	private TextView masterQrTitle = null;
	private TextView serverQrTitle = null;
	private TextView cameraQrTitle = null;
	private Button sendCustomButton = null;

	/**
	 * Only these class names may be resolved when reading the custom-settings file. That covers
	 * the map and the boxed value types the import loop handles. Number is needed because
	 * serialized Integer, Long and Float descriptors carry it as their superclass.
	 */
	private static final List<String> SETTING_CLASSES = Arrays.asList(
			"java.util.HashMap", "java.util.HashSet", "java.lang.Boolean", "java.lang.Float",
			"java.lang.Integer", "java.lang.Long", "java.lang.Number", "java.lang.String");

	/**
	 * Opens the .d file as an object stream. Every class named in the stream is first checked
	 * against SETTING_CLASSES, so any other type fails before resolution with
	 * InvalidClassException. The caller owns the returned stream and must close it.
	 */
	private static ObjectInputStream openSettingStream(File file) throws IOException {
		FileInputStream fileStream = new FileInputStream(file);
		try {
			return new ObjectInputStream(fileStream) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// The check runs for superclass descriptors as well. A HashMap of Strings
					// therefore needs HashMap and String on the list, and a stored Integer also
					// needs Number.
					if (!SETTING_CLASSES.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unsupported setting type");
					}
					return super.resolveClass(desc);
				}
			};
		} catch (IOException e) {
			// A file that is not a settings stream fails here, before the caller holds anything to close.
			fileStream.close();
			throw e;
		}
	}

	/**
	 * Finishes the QR round trips started in onClick. Codes 0, 1 and 2 come from the encode
	 * requests, and their result extra is the path of a saved image, shown in the matching view.
	 * Code 3 comes from the scan request, and its result extra is the decoded text, parsed into
	 * preferences.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode==0 && data != null && data.getExtras()!=null){

			String result = data.getExtras().getString("la.droid.qr.result");

			Uri fileUri = Uri.fromFile(new File(result));

			masterQrView.setImageURI(fileUri);
		}

		// For the server and camera codes, any exception while building the URI or loading the
		// image is reported with the matching "data too big" message.
		if(1==requestCode && data != null && data.getExtras()!=null){
			try {
				String result = data.getExtras().getString("la.droid.qr.result");

				Uri fileUri = Uri.fromFile(new File(result));

				serverQrView.setImageURI(fileUri);
			}catch (Exception e){
				Toast.makeText(this, this.getResources().getString(R.string.ServerDataTooBig), Toast.LENGTH_LONG).show();
			}
		}

		if(2==requestCode && data != null && data.getExtras()!=null){
			try {
				String result = data.getExtras().getString("la.droid.qr.result");

				Uri fileUri = Uri.fromFile(new File(result));

				cameraQrView.setImageURI(fileUri);
			}catch (Exception e){
				Toast.makeText(this, this.getResources().getString(R.string.CameraDataTooBig), Toast.LENGTH_LONG).show();
			}
		}

		// The scanned text uses the same block formats the export builds, but it holds exactly one
		// block, whose header is element 0.
		if(3==requestCode && data != null && data.getExtras()!=null){

			SharedPreferences.Editor systemSetting =DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0).edit();

			String result = data.getExtras().getString("la.droid.qr.result");
			String sResult = "";
			try {
			Log.v("QRresult", "received " + result.length() + " characters");
			List<String> configList = Arrays.asList(result.split("##"));
			Log.v("QRresult", configList.get(0));
			if (configList.size() != 0) {
				if (configList.get(0).equals("Master")) {

					// Element 1 is "ip$type$name". The type is saved both as MasterType and as
					// ServerType_0, and the name as ServerName_0 and ServerIOName0_1, so slot 0
					// always describes the master.
					String[] masterConfig = configList.get(1).split("\\$");
					systemSetting.putString("ServerIP", masterConfig[0]);
					systemSetting.putString("MasterType", masterConfig[1]);
					systemSetting.putString("ServerType_0", masterConfig[1]);
					systemSetting.putString("ServerName_0", masterConfig[2]);
					systemSetting.putString("ServerIOName0_1", masterConfig[2]);
					systemSetting.putString("NetSSID", configList.get(3));
					masterConfig = configList.get(5).split("\\$");
					systemSetting.putString("RemoteIP", masterConfig[0]);
					systemSetting.putString("RemotePort", masterConfig[1]);
					masterConfig = configList.get(7).split("\\$");
					systemSetting.putString("CloudIP", masterConfig[0]);
					systemSetting.putString("CloudPort", masterConfig[1]);
					// CloudMessagePort is written only when a third '$' field is present. A
					// two-field cloud entry leaves the stored value unchanged.
					if (masterConfig.length > 2)
						systemSetting.putString("CloudMessagePort", masterConfig[2]);
					masterConfig = configList.get(9).split("\\$");
					systemSetting.putString("FiledLatitude", masterConfig[0]);
					systemSetting.putString("FiledLongitude", masterConfig[1]);
					systemSetting.apply();
					sResult = this.getResources().getString(R.string.ImportedMaster);
				} else if (configList.get(0).equals("Server")) {

					// Element 1 is "NumberOfServers$N", so serverConfig[1] holds the count, and
					// motor i is read from element i+2. With N=2, the motors come from elements 2
					// and 3.
					String[] serverConfig = configList.get(1).split("\\$");
					systemSetting.putInt("NumberOfMotors", Integer.parseInt(serverConfig[1]));
					for (int i = 0; i < Integer.parseInt(serverConfig[1]); i++) {
						// Each motor entry needs eleven '$' fields: IP, type, name, port,
						// protocol, then six custom button names. A shorter entry or a non-numeric
						// port or protocol throws, and the whole import is reported as an invalid
						// code.
						String[] motorConfig = configList.get(i + 2).split("\\$");
						systemSetting.putString("MotorIP_" + String.valueOf(i), motorConfig[0]);
						// Motor keys use index i, while server keys use i+1, because server slot 0
						// holds the master. Motor 0 therefore fills ServerType_1 and ServerPort_1.
						systemSetting.putString("ServerType_" + String.valueOf(i + 1), motorConfig[1]);
						systemSetting.putString("MotorName_" + String.valueOf(i), motorConfig[2]);
						systemSetting.putString("ServerIOName" + String.valueOf(i + 1) + "_1", motorConfig[2]);
						systemSetting.putInt("ServerPort_" + String.valueOf(i + 1), Integer.parseInt(motorConfig[3]));
						systemSetting.putInt("ServerProtocol_" + String.valueOf(i + 1), Integer.parseInt(motorConfig[4]));

						// Initializing Server Custom Button Setting
						systemSetting.putString("ServerCustomButtonName_" + String.valueOf(i + 1) + "_1", motorConfig[5]);
						systemSetting.putString("ServerCustomButtonName_" + String.valueOf(i + 1) + "_2", motorConfig[6]);
						systemSetting.putString("ServerCustomButtonName_" + String.valueOf(i + 1) + "_3", motorConfig[7]);
						systemSetting.putString("ServerCustomButtonName_" + String.valueOf(i + 1) + "_4", motorConfig[8]);
						systemSetting.putString("ServerCustomButtonName_" + String.valueOf(i + 1) + "_5", motorConfig[9]);
						systemSetting.putString("ServerCustomButtonName_" + String.valueOf(i + 1) + "_6", motorConfig[10]);
						systemSetting.apply();
					}
					sResult = this.getResources().getString(R.string.ImportedServer);
				} else if (configList.get(0).equals("Camera")) {

					// The camera block follows the server layout. Element 1 is
					// "NumberOfCameras$N", and camera i is "name$source$account$password" at
					// element i+2.
					String[] cameraConfig = configList.get(1).split("\\$");
					systemSetting.putInt("NumberOfCameras", Integer.parseInt(cameraConfig[1]));
					for (int i = 0; i < Integer.parseInt(cameraConfig[1]); i++) {
						String[] cameraEntry = configList.get(i + 2).split("\\$");
						systemSetting.putString("CameraName_" + String.valueOf(i), cameraEntry[0]);
						systemSetting.putString("CameraSource_" + String.valueOf(i), cameraEntry[1]);
						systemSetting.putString("CameraAccount_" + String.valueOf(i), cameraEntry[2]);
						// The password is the last field of its entry, so trim strips any trailing
						// whitespace, such as the newline added to each line on file import.
						systemSetting.putString("CameraPassword_" + String.valueOf(i), cameraEntry[3].trim());
						systemSetting.apply();
					}
					sResult = this.getResources().getString(R.string.ImportedCamera);
				} else {
					sResult = this.getResources().getString(R.string.InvalidQR);
				}
			}else{
				sResult = this.getResources().getString(R.string.InvalidQR);
			}
			}catch (Exception e){
				// A known header with missing or non-numeric fields
				sResult = this.getResources().getString(R.string.InvalidQR);
			}
			// One toast reports the outcome. Edits that were applied before an exception stay
			// saved even when the message says the code was invalid.
			Toast.makeText(this, sResult, Toast.LENGTH_LONG).show();

		}
	}

	/**
	 * Back always opens Configration and finishes this screen, instead of returning to whatever
	 * activity was below it.
	 */
	@Override
	public void onBackPressed(){
		Intent intent = new Intent(SystemSetting.this, Configration.class);
		startActivity(intent);
		this.finish();
	}

	/**
	 * Dispatches by view id. The QR paths complete later in onActivityResult; the file paths and
	 * the dialog actions complete here.
	 */
	@Override
	public void onClick(View view) {
		AlertDialog.Builder builder;
		switch(view.getId()){
			case R.id.SystemSettingHelper:
				// Opens a fixed help page with whatever app handles ACTION_VIEW for the URI.
				Uri uri = Uri.parse("http://www.vendor.example/cht/reservation.php?s=5");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				break;
			case R.id.ImportFromQRcode:

				// Asks an external scanner activity for a scan, with the extra that requests its
				// full result. The answer returns as request code 3.
				Intent intent = new Intent("la.droid.qr.scan");
				intent.putExtra("la.droid.qr.complete", true);

				try {
					startActivityForResult(intent,3);
				}catch (ActivityNotFoundException e){

					// When no activity answers the scan action, the market listing for the scanner
					// package is opened instead.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=la.droid.qr"));

					startActivity(i);
				}
				break;

			case R.id.ImportFromFile:
				try{
					File sdCard = Environment.getExternalStorageDirectory();
					// The parent path plus the name rebuilds the storage path. This is the same
					// DEFihome_DM/<fieldName>.def file the export writes.
					FileReader fReader = new FileReader(sdCard.getParent()+"/"+sdCard.getName()+"/DEFihome_DM/"+DEFihomeService.fieldName+".def");
					BufferedReader bReader =new BufferedReader(fReader);
					String sReader = "";
					String tempString;
					// Each line gets back its newline, so the last field of the last block ends in
					// '\n'. The camera password trim removes it.
					while((tempString = bReader.readLine()) != null){
						sReader+=tempString+"\n";;
					}
					bReader.close();
					Log.v("ImportFromFile", "read " + sReader.length() + " characters");
					SharedPreferences.Editor systemSetting =DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0).edit();
					// The file holds the whole export: the master block at elements 0–9, then the
					// server and camera blocks wherever they land.
					List<String> configList = Arrays.asList(sReader.split("##"));
					if (configList.size() != 0) {
						String[] masterConfig;
						// The master block must come first. When it does not, a failure toast is
						// shown, but the Server and Camera sections are still searched and
						// imported.
						if (configList.get(0).equals("Master")) {

							masterConfig = configList.get(1).split("\\$");
							systemSetting.putString("ServerIP", masterConfig[0]);
							systemSetting.putString("MasterType", masterConfig[1]);
							systemSetting.putString("ServerType_0", masterConfig[1]);
							systemSetting.putString("ServerName_0", masterConfig[2]);
							systemSetting.putString("ServerIOName0_1", masterConfig[2]);
							systemSetting.putString("NetSSID", configList.get(3));
							masterConfig = configList.get(5).split("\\$");
							systemSetting.putString("RemoteIP", masterConfig[0]);
							systemSetting.putString("RemotePort", masterConfig[1]);
							masterConfig = configList.get(7).split("\\$");
							systemSetting.putString("CloudIP", masterConfig[0]);
							systemSetting.putString("CloudPort", masterConfig[1]);
							if (masterConfig.length > 2)
								systemSetting.putString("CloudMessagePort", masterConfig[2]);
							masterConfig = configList.get(9).split("\\$");
							systemSetting.putString("FiledLatitude", masterConfig[0]);
							systemSetting.putString("FiledLongitude", masterConfig[1]);
							systemSetting.apply();
							Toast.makeText(this, this.getResources().getString(R.string.ImportedMaster), Toast.LENGTH_SHORT).show();
						}else {
							Toast.makeText(this, this.getResources().getString(R.string.FailedImportFromFile), Toast.LENGTH_LONG).show();
						}
						// contains and indexOf match a whole element equal to "Server". The count
						// is at location+1 and motor i at location+i+2, mirroring the scan parser
						// shifted by the header position.
						if(configList.contains("Server")){
							String[] serverConfig;
							int location = configList.indexOf("Server");
							serverConfig = configList.get(location+1).split("\\$");
							systemSetting.putInt("NumberOfMotors", Integer.parseInt(serverConfig[1]));
							for (int i = 0; i < Integer.parseInt(serverConfig[1]); i++) {
								String[] motorConfig = configList.get(location+i + 2).split("\\$");
								systemSetting.putString("MotorIP_" + String.valueOf(i), motorConfig[0]);
								systemSetting.putString("ServerType_" + String.valueOf(i + 1), motorConfig[1]);
								systemSetting.putString("MotorName_" + String.valueOf(i), motorConfig[2]);
								systemSetting.putString("ServerIOName" + String.valueOf(i + 1) + "_1", motorConfig[2]);
								systemSetting.putInt("ServerPort_" + String.valueOf(i + 1), Integer.parseInt(motorConfig[3]));
								systemSetting.putInt("ServerProtocol_" + String.valueOf(i + 1), Integer.parseInt(motorConfig[4]));

								// Initializing Server Custom Button Setting
								systemSetting.putString("ServerCustomButtonName_" + String.valueOf(i + 1) + "_1", motorConfig[5]);
								systemSetting.putString("ServerCustomButtonName_" + String.valueOf(i + 1) + "_2", motorConfig[6]);
								systemSetting.putString("ServerCustomButtonName_" + String.valueOf(i + 1) + "_3", motorConfig[7]);
								systemSetting.putString("ServerCustomButtonName_" + String.valueOf(i + 1) + "_4", motorConfig[8]);
								systemSetting.putString("ServerCustomButtonName_" + String.valueOf(i + 1) + "_5", motorConfig[9]);
								systemSetting.putString("ServerCustomButtonName_" + String.valueOf(i + 1) + "_6", motorConfig[10]);
								systemSetting.apply();
							}
							Toast.makeText(this, this.getResources().getString(R.string.ImportedServer), Toast.LENGTH_SHORT).show();
						}
						// The camera section is located the same way. With "Camera" at element 12,
						// the count is element 13 and camera 0 is element 14.
						if(configList.contains("Camera")){
							String[] cameraConfig;
							int location = configList.indexOf("Camera");
							cameraConfig = configList.get(location+1).split("\\$");
							systemSetting.putInt("NumberOfCameras", Integer.parseInt(cameraConfig[1]));
							for (int i = 0; i < Integer.parseInt(cameraConfig[1]); i++) {
								String[] cameraEntry = configList.get(location+i + 2).split("\\$");
								systemSetting.putString("CameraName_" + String.valueOf(i), cameraEntry[0]);
								systemSetting.putString("CameraSource_" + String.valueOf(i), cameraEntry[1]);
								systemSetting.putString("CameraAccount_" + String.valueOf(i), cameraEntry[2]);
								systemSetting.putString("CameraPassword_" + String.valueOf(i), cameraEntry[3].trim());
								systemSetting.apply();
							}
							Toast.makeText(this, this.getResources().getString(R.string.ImportedCamera), Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(this, this.getResources().getString(R.string.FailedImportFromFile), Toast.LENGTH_LONG).show();
					}
				}catch(Exception e) {
					// Any read or parse error lands here. Edits applied before the error are kept.
					Toast.makeText(this, this.getResources().getString(R.string.FailedImportFromFile), Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.ExportSetting:

				// Asks for confirmation first. Cancel does nothing; confirm builds all three
				// blocks, writes the .def file and requests a QR image for each non-empty block.
				builder = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.Theme_AppCompat_Dialog));
				builder.setMessage(this.getResources().getString(R.string.CautionExport))
						.setCancelable(false)
						.setIcon(R.drawable.appicon)
						.setPositiveButton(this.getResources().getString(R.string.check),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										SharedPreferences tempSetting = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
										String ServerIP = tempSetting.getString("ServerIP","0.0.0.0");
										String ServerType = tempSetting.getString("MasterType","Unknown");
										if(!ServerIP.equals("0.0.0.0")) {
											// The block matches the scan parser's layout: label
											// elements interleave with '$'-joined value elements.
											// Unset fields take the defaults written inline, so
											// every slot is filled.
											String masterQR = "Master##" + ServerIP + "$" + ServerType + "$" +
													tempSetting.getString("ServerName_0",ServerType) + "##NetSSID##" +
													tempSetting.getString("NetSSID","NONE") + "##RemoteIP##" +
													tempSetting.getString("RemoteIP","000.000.000.000") + "$" +
													tempSetting.getString("RemotePort","51001") + "##CloudIP##" +
													tempSetting.getString("CloudIP","000.000.000.000") + "$" +
													tempSetting.getString("CloudPort","51100") + "$" +
													tempSetting.getString("CloudMessagePort","50100") + "##Position##" +
													tempSetting.getString("FiledLatitude","-1") + "$" +
													tempSetting.getString("FiledLongitude","-1");

											exportedSetting = masterQR;
											String serverQR="";
											String cameraQR="";

											// With no motors, serverQR stays empty. The export
											// text still gains "##" plus an empty block, and no
											// server code is requested.
											if (tempSetting.getInt("NumberOfMotors", 0) > 0)
												serverQR = "Server##NumberOfServers$" + tempSetting.getInt("NumberOfMotors", 0);

											// Each motor entry writes the same eleven fields the
											// importers expect. MotorName falls back to the server
											// type, and button names fall back to the localized
											// "Customize" label plus the button number.
											for (int i = 0; i < tempSetting.getInt("NumberOfMotors", 0); i++) {
												serverQR += "##" + tempSetting.getString("MotorIP_" + String.valueOf(i), null) + "$" + tempSetting.getString("ServerType_" + String.valueOf(i + 1), null) + "$" + tempSetting.getString("MotorName_" + String.valueOf(i), tempSetting.getString("ServerType_" + String.valueOf(i + 1), null)) + "$" +
														tempSetting.getInt("ServerPort_" + String.valueOf(i + 1), 0xFE) + "$" + tempSetting.getInt("ServerProtocol_" + String.valueOf(i + 1), 0) + "$" + tempSetting.getString("ServerCustomButtonName_" + String.valueOf(i + 1) + "_1", SystemSetting.this.getResources().getString(R.string.Customize) + " 1") +
														"$" + tempSetting.getString("ServerCustomButtonName_" + String.valueOf(i + 1) + "_2", SystemSetting.this.getResources().getString(R.string.Customize) + " 2") + "$" + tempSetting.getString("ServerCustomButtonName_" + String.valueOf(i + 1) + "_3", SystemSetting.this.getResources().getString(R.string.Customize) + " 3") +
														"$" + tempSetting.getString("ServerCustomButtonName_" + String.valueOf(i + 1) + "_4", SystemSetting.this.getResources().getString(R.string.Customize) + " 4") + "$" + tempSetting.getString("ServerCustomButtonName_" + String.valueOf(i + 1) + "_5", SystemSetting.this.getResources().getString(R.string.Customize) + " 5") +
														"$" + tempSetting.getString("ServerCustomButtonName_" + String.valueOf(i + 1) + "_6", SystemSetting.this.getResources().getString(R.string.Customize) + " 6");
											}
											// This append comes after the master block, so the
											// file order is master, server, camera, which is the
											// order the file import expects.
											exportedSetting+= "##" +serverQR;

											if (tempSetting.getInt("NumberOfCameras", 0) > 0)
												cameraQR = "Camera##NumberOfCameras$" + tempSetting.getInt("NumberOfCameras", 0);

											for (int i = 0; i < tempSetting.getInt("NumberOfCameras", 0); i++) {
												cameraQR += "##" + tempSetting.getString("CameraName_" + String.valueOf(i), SystemSetting.this.getResources().getString(R.string.DefaultCameraName)) + "$" + tempSetting.getString("CameraSource_" + String.valueOf(i), "-1") + "$" + tempSetting.getString("CameraAccount_" + String.valueOf(i), "-1") +
														"$" + tempSetting.getString("CameraPassword_" + String.valueOf(i), "-1");
											}
											// The camera block gets the same empty-block handling
											// as the server block when no cameras are stored.
											exportedSetting +="##" +cameraQR;
											Log.v("System", "exported " + exportedSetting.length() + " characters");
											// The directory and file are created on demand, and
											// FileWriter truncates, so each export replaces the
											// previous file. A write failure only shows a toast;
											// the QR requests below still go out.
											try{
												File sdCard = Environment.getExternalStorageDirectory();
												File dir = new File(sdCard.getPath()+"/DEFihome_DM");
												if(!dir.exists()){
													dir.mkdir();
												}
												File file = new File(dir, DEFihomeService.fieldName+".def");
												if(!file.exists()){
													file.createNewFile();
												}
												FileWriter fWriter = new FileWriter(file);
												BufferedWriter bWriter =new BufferedWriter(fWriter);
												// finally closes the buffered writer even when write
												// throws, so the file handle is released either way.
												try { bWriter.write(exportedSetting); } finally { bWriter.close(); }
											}catch(Exception e){
												Toast.makeText(SystemSetting.this, SystemSetting.this.getResources().getString(R.string.ExportError), Toast.LENGTH_LONG).show();
											}

											masterQrTitle.setVisibility(View.VISIBLE);

											// Each block becomes its own encode request with image
											// saving asked for. Codes 0, 1 and 2 tell
											// onActivityResult which view receives the returned
											// image path.
											Intent intent = new Intent("la.droid.qr.encode");
											intent.putExtra("la.droid.qr.code", masterQR);

											intent.putExtra("la.droid.qr.image", true); // <-- request image save



											try{startActivityForResult(intent, 0);}
											catch(ActivityNotFoundException e){
												Intent i = new Intent(android.content.Intent.ACTION_VIEW,
														Uri.parse("market://details?id=la.droid.qr"));
												startActivity(i);
											}
											// The server code is requested only when motors exist.
											// Otherwise its view is hidden, so no stale image from
											// an earlier export stays visible.
											if(tempSetting.getInt("NumberOfMotors", 0)>0) {
												serverQrTitle.setVisibility(View.VISIBLE);
												Intent sIntent = new Intent("la.droid.qr.encode");
												sIntent.putExtra("la.droid.qr.code", serverQR);

												sIntent.putExtra("la.droid.qr.image", true); // <-- request image save

												try{startActivityForResult(sIntent, 1);}
												catch(ActivityNotFoundException e){
													Intent i = new Intent(android.content.Intent.ACTION_VIEW,
															Uri.parse("market://details?id=la.droid.qr"));
													startActivity(i);
												}
											}else {
												serverQrView.setVisibility(View.GONE);
											}
											if(tempSetting.getInt("NumberOfCameras", 0)>0) {
												cameraQrTitle.setVisibility(View.VISIBLE);
												Intent cIntent = new Intent("la.droid.qr.encode");
												cIntent.putExtra("la.droid.qr.code", cameraQR);

												cIntent.putExtra("la.droid.qr.image", true); // <-- request image save

												try{startActivityForResult(cIntent, 2);}
												catch(ActivityNotFoundException e){
													Intent i = new Intent(android.content.Intent.ACTION_VIEW,
															Uri.parse("market://details?id=la.droid.qr"));
													startActivity(i);
												}
											}else {
												cameraQrView.setVisibility(View.GONE);
											}

										}
										else {
											// Shown when no master IP is stored. No file is
											// written and no code is requested.
											Toast.makeText(SystemSetting.this, SystemSetting.this.getResources().getString(R.string.ExportError), Toast.LENGTH_LONG).show();
										}

									}
								})
						.setNegativeButton(this.getResources().getString(R.string.Cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, final int id) {

									}
								}).show();
				break;
			case R.id.ExportCustomSetting:

				// Exports every preference in the field's file as one serialized map to
				// <fieldName>.d, next to the .def text export.
				builder = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.Theme_AppCompat_Dialog));
				builder.setMessage(this.getResources().getString(R.string.CautionExport))
						.setCancelable(false)
						.setIcon(R.drawable.appicon)
						.setPositiveButton(this.getResources().getString(R.string.check),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {

										// getAll yields every stored key with its typed value.
										// That map is the whole object written to the stream.
										SharedPreferences customSetting = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);

										try{
											File sdCard = Environment.getExternalStorageDirectory();
											File dir = new File(sdCard.getPath()+"/DEFihome_DM");
											if(!dir.exists()){
												dir.mkdir();
											}
											File file = new File(dir, DEFihomeService.fieldName+".d");
											if(!file.exists()){
												file.createNewFile();
											}

											// The file stream itself is closed in finally: the object stream's close
											// flushes first and, on a write error, never reaches the file.
											FileOutputStream fileStream = new FileOutputStream(file);
											try {
												ObjectOutputStream bWriter =new ObjectOutputStream(fileStream);
												// The object stream writes its header on
												// construction and the map here. flush pushes its
												// buffered bytes to the file stream before that
												// stream closes.
												bWriter.writeObject(customSetting.getAll());
												bWriter.flush();
											} finally {
												fileStream.close();
											}
											Toast.makeText(SystemSetting.this, SystemSetting.this.getResources().getString(R.string.SuccessedExportCustomSetting), Toast.LENGTH_LONG).show();
										}catch(Exception e){
											Toast.makeText(SystemSetting.this, SystemSetting.this.getResources().getString(R.string.ExportError), Toast.LENGTH_LONG).show();
										}
									}
								})
						.setNegativeButton(this.getResources().getString(R.string.Cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, int id) {

									}
								}).show();
				break;
			case R.id.SendCustomSetting:
				// Opens SendSystemFile; this screen passes it no extras.
				Intent sIntent = new Intent(SystemSetting.this, SendSystemFile.class);
				startActivity(sIntent);
				break;
			case R.id.ImportCustomSetting:
				Toast toastMessage;
				// Reads back the map written by the custom export. It restores the Boolean, Float,
				// Integer, Long and String entries and then overrides two values.
				SharedPreferences customSetting = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
				try{
					File sdCard = Environment.getExternalStorageDirectory();
					File file = new File(sdCard.getPath()+"/DEFihome_DM", DEFihomeService.fieldName+".d");

					// openSettingStream throws for a missing file, a file that is not an object
					// stream, or a non-listed class. All of these end in the failure toast.
					ObjectInputStream oInputStream = openSettingStream(file);
					SharedPreferences.Editor sEditor = customSetting.edit();
					Map<String, ?> entries;
					// The stream is closed whether or not readObject succeeds. Only the map is
					// used after that.
					try { entries = (Map<String, ?>)oInputStream.readObject(); } finally { oInputStream.close(); }

					// Entries are written over the current values key by key. Keys that are absent
					// from the file keep their current values.
					for (Map.Entry<String, ?> entry : entries.entrySet()) {
						Object v = entry.getValue();
						String key = entry.getKey();

						// Values of any other type, such as the string sets HashSet allows, match
						// no branch and are skipped.
						if (v instanceof Boolean)
							sEditor.putBoolean(key, ((Boolean) v).booleanValue());
						else if (v instanceof Float)
							sEditor.putFloat(key, ((Float) v).floatValue());
						else if (v instanceof Integer)
							sEditor.putInt(key, ((Integer) v).intValue());
						else if (v instanceof Long)
							sEditor.putLong(key, ((Long) v).longValue());
						else if (v instanceof String)
							sEditor.putString(key, ((String) v));
					}
					// The imported AuthorityKey is always replaced with this fixed value, so a key
					// carried in the file never survives the import.
					sEditor.putString("AuthorityKey", "000000000000");
					sEditor.commit();

					// DefaultUserClass lives in the shared PH0_Config file, not in the field's own
					// file. It is set only after the field's settings are committed.
					SharedPreferences.Editor systemSetting = DEFihomeService.appContext.getSharedPreferences("PH0_Config", 0).edit();
					systemSetting.putInt("DefaultUserClass", 2);
					systemSetting.commit();

					// The toast is created in either branch and shown once below, so success and
					// failure use the same display path.
					toastMessage = Toast.makeText(this, this.getResources().getString(R.string.SuccessedImportFromCustomFile), Toast.LENGTH_LONG);
				}catch(Exception e) {
					toastMessage = Toast.makeText(this, this.getResources().getString(R.string.FailedImportFromFile), Toast.LENGTH_LONG);
				}
				toastMessage.show();
				break;
		}
	}

	/**
	 * Must run before any click. It fills the static context and preferences name that every
	 * handler uses, then wires the views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// The context for this app's own package is stored in a static field, so the service
			// and this screen reach the same preferences. A failure is logged and toasted, and
			// setup continues.
			DEFihomeService.appContext = createPackageContext("com.welmeza.dm.android", Context.CONTEXT_IGNORE_SECURITY);
		}catch (Exception e){
			Log.e("TAG", "find package error!");
			Toast.makeText(this, this.getResources().getString(R.string.ConnectionCheck), Toast.LENGTH_LONG).show();
		}

		SharedPreferences SingleSetting = DEFihomeService.appContext.getSharedPreferences("PH0_Config", 0);
		// PH0 in PH0_Config names the active field. That name becomes the preferences file name
		// and the base name of the .def and .d export files.
		DEFihomeService.fieldName = SingleSetting.getString("PH0","NoDefaultField");

		setContentView(R.layout.system_setting);

		//Buttons for Import Setting
		helpButton = (ImageButton)findViewById(R.id.SystemSettingHelper);
		helpButton.setOnClickListener(this);
		importQrButton = (Button)findViewById(R.id.ImportFromQRcode);
		importQrButton.setOnClickListener(this);
		importFileButton = (Button)findViewById(R.id.ImportFromFile);
		importFileButton.setOnClickListener(this);

		//Buttons for Export and Custom Setting
		exportSettingButton = (Button)findViewById(R.id.ExportSetting);
		exportSettingButton.setOnClickListener(this);
		sendCustomButton = (Button)findViewById(R.id.SendCustomSetting);
		sendCustomButton.setOnClickListener(this);
		exportCustomButton = (Button)findViewById(R.id.ExportCustomSetting);
		exportCustomButton.setOnClickListener(this);
		importCustomButton = (Button)findViewById(R.id.ImportCustomSetting);
		importCustomButton.setOnClickListener(this);

		//Initializing imageView for QRcode
		masterQrView = (ImageView)findViewById(R.id.MasterQR);
		serverQrView = (ImageView)findViewById(R.id.ServerQR);
		cameraQrView = (ImageView)findViewById(R.id.CameraQR);
		masterQrTitle = (TextView)findViewById(R.id.MasterQRTitle);
		serverQrTitle = (TextView)findViewById(R.id.ServerQRTitle);
		cameraQrTitle = (TextView)findViewById(R.id.CameraQRTitle);

		// The titles stay hidden until an export begins; the export then shows each title whose
		// code it requests.
		masterQrTitle.setVisibility(View.INVISIBLE);
		serverQrTitle.setVisibility(View.INVISIBLE);
		cameraQrTitle.setVisibility(View.INVISIBLE);
	}

}
