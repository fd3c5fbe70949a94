/*
 * Lets the user view and edit up to twelve two-byte parameters of one motor, named by the
 * MotorName extra, by trading byte buffers with DEFihomeService through its shared parameterData
 * list and commandQueue. onStart schedules retrieveParameters on a worker thread. That method
 * marks the motor's slot with 0xfe, queues a RetrieveParameter request and polls until the first
 * byte changes; on 0xcc it asks messageHandler to fill the fields. onClick checks and packs the
 * fields, stores them in the same slot, queues UpdateParameter, polls for 0xfd and then reads the
 * values back. The last digit of the Address extra picks the mode: 2 shows values with one decimal
 * place, 1 shows six whole-number fields.
 */
package com.welmeza.dm.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;

public class ParameterSetting extends Activity implements View.OnClickListener {
    /**
     * Static, so it is shared by every instance of this screen; it is set true in onStart,
     * onRestart and onResume and false in onStop and onDestroy.
     */
    static boolean activityVisible = false;
    /**
     * Created and first acquired in onCreate, then acquired again in each onStart; each acquire is
     * matched by a release in onStop or onDestroy.
     */
    PowerManager.WakeLock wl = null;
    /**
     * Comes from the MotorName extra. Its position in DEFihomeService.motorNames picks the slot of
     * parameterData that this screen reads and writes, and it prefixes every queued command
     * string.
     */
    String motorName = "";
	TextView nameView = null;
    Button updateButton = null;
    ProgressBar progressBar = null;
    /**
     * Only its last decimal digit is used: 2 selects one-decimal values with degree units, 1
     * selects six whole-number fields, and any other digit leaves the layout labels unchanged and
     * makes the update button do nothing.
     */
    int address = 0;

	/**
	 * Field n maps to bytes 2n-1 and 2n of a retrieval reply, and to bytes 2n-2 and 2n-1 of the
	 * buffer that onClick sends.
	 */
	EditText paramInput1 = null;
	EditText paramInput2 = null;
	EditText paramInput3 = null;
	EditText paramInput4 = null;
	EditText paramInput5 = null;
	EditText paramInput6 = null;
	EditText paramInput7 = null;
	EditText paramInput8 = null;
	EditText paramInput9 = null;
	EditText paramInput10 = null;
	EditText paramInput11 = null;
	EditText paramInput12 = null;

	/**
	 * Parameter names. Their text is set in onCreate from string resources for the current mode.
	 */
	TextView paramLabel1 = null;
	TextView paramLabel2 = null;
	TextView paramLabel3 = null;
	TextView paramLabel4 = null;
	TextView paramLabel5 = null;
	TextView paramLabel6 = null;
	TextView paramLabel7 = null;
	TextView paramLabel8 = null;
	TextView paramLabel9 = null;
	TextView paramLabel10 = null;
	TextView paramLabel11 = null;
	TextView paramLabel12 = null;

	/**
	 * Unit captions beside each field. In mode 1, captions 7 to 12 are removed from the layout.
	 */
	TextView unitLabel1 = null;
	TextView unitLabel2 = null;
	TextView unitLabel3 = null;
	TextView unitLabel4 = null;
	TextView unitLabel5 = null;
	TextView unitLabel6 = null;
	TextView unitLabel7 = null;
	TextView unitLabel8 = null;
	TextView unitLabel9 = null;
	TextView unitLabel10 = null;
	TextView unitLabel11 = null;
	TextView unitLabel12 = null;

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there. That
	 * lets the worker threads update views only by sending what codes: 0 shows a toast with
	 * msg.obj, 1 fills the fields, 2 shows the progress bar and 3 hides it.
	 */
	@SuppressLint("HandlerLeak") Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.obj is a String only for code 0; for codes 1 to 3 it is null and is not used.
			String message = (String)msg.obj;
			switch (msg.what) {
				case 0:
					Toast.makeText(ParameterSetting.this, message, Toast.LENGTH_SHORT).show();
					break;
				case 1:
					// This is 10.0, the divisor that turns a stored tenth-unit count into a value
					// with one decimal place.
					float sf = (float) Math.pow(10.0, 1.0);

					// Each parameter is two big-endian bytes; 0xfe marks a byte that was not received
					if ((DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[1] != -2) && (DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[2] != -2)){
						// The read layout starts at index 1 because index 0 holds the reply
						// status. Masking each byte with 0xff stops sign extension; for example,
						// bytes 0x01 and 0x2C give 256 + 44 = 300, which mode 2 shows as "30.0"
						// and mode 1 as "300".
						int iFPA = ((DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[1] & 0xff) << 8) + (DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[2] & 0xff);
						if(address % 10 == 2)
							paramInput1.setText(Float.toString((iFPA) / sf));
						else if(address % 10 == 1){
							paramInput1.setText(Integer.toString(iFPA));
						}
					} else
						paramInput1.setText("-1");

					// Fields 2 and 3 are shown as whole numbers in both modes, which matches
					// checkDecimalPlaces forbidding a dot in them.
					if ((DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[3] != -2) && (DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[4] != -2)){
						int iLFL = ((DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[3] & 0xff) << 8) + (DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[4] & 0xff);
						if(address % 10 == 2)
							paramInput2.setText(Integer.toString(iLFL));
						else if(address % 10 == 1)
							paramInput2.setText(Integer.toString(iLFL));
					} else
						paramInput2.setText("-1");

					if ((DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[5] != -2) && (DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[6] != -2)){
						int iDelay = ((DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[5] & 0xff) << 8) + (DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[6] & 0xff);
						if(address % 10 == 2)
							paramInput3.setText(Integer.toString(iDelay));
						else if(address % 10 == 1)
							paramInput3.setText(Integer.toString(iDelay));
					} else
						paramInput3.setText("-1");

					if ((DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[7] != -2) && (DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[8] != -2)){
						int iCold = ((DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[7] & 0xff) << 8) + (DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[8] & 0xff);
						// Fields 4 to 12 follow the pattern of field 1: mode 2 divides by 10, so
						// 255 shows as "25.5", and mode 1 shows the raw count.
						if(address % 10 == 2)
							paramInput4.setText(Float.toString((iCold) / sf));
						else if(address % 10 == 1)
							paramInput4.setText(Integer.toString(iCold));
					} else
						paramInput4.setText("-1");

					if ((DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[9] != -2) && (DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[10] != -2)){
						int iHot = ((DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[9] & 0xff) << 8) + (DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[10] & 0xff);
						if(address % 10 == 2)
							paramInput5.setText(Float.toString((iHot) / sf));
						else if(address % 10 == 1)
							paramInput5.setText(Integer.toString(iHot));
					} else
						paramInput5.setText("-1");

					if ((DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[11] != -2) && (DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[12] != -2)){
						int iFH = ((DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[11] & 0xff) << 8) + (DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[12] & 0xff);
						if(address % 10 == 2)
							paramInput6.setText(Float.toString((iFH) / sf));
						else if(address % 10 == 1)
							paramInput6.setText(Integer.toString(iFH));
					} else
						paramInput6.setText("-1");

					if ((DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[13] != -2) && (DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[14] != -2)) {
						int iFCP = ((DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[13] & 0xff) << 8) + (DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[14] & 0xff);
						if(address % 10 == 2)
							paramInput7.setText(Float.toString((iFCP) / sf));
						else if(address % 10 == 1)
							paramInput7.setText(Integer.toString(iFCP));
					} else
						paramInput7.setText("-1");

					if ((DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[15] != -2) && (DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[16] != -2)){
						int iRSP1 = ((DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[15] & 0xff) << 8) + (DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[16] & 0xff);
						if(address % 10 == 2)
							paramInput8.setText(Float.toString((iRSP1) / sf));
						else if(address % 10 == 1)
							paramInput8.setText(Integer.toString(iRSP1));
					} else
						paramInput8.setText("-1");

					if ((DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[17] != -2) && (DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[18] != -2)){
						int iRSP2 = ((DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[17] & 0xff) << 8) + (DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[18] & 0xff);
						if(address % 10 == 2)
							paramInput9.setText(Float.toString((iRSP2) / sf));
						else if(address % 10 == 1)
							paramInput9.setText(Integer.toString(iRSP2));
					} else
						paramInput9.setText("-1");

					if ((DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[19] != -2) && (DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[20] != -2)){
						int iRSP3 = ((DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[19] & 0xff) << 8) + (DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[20] & 0xff);
						if(address % 10 == 2)
							paramInput10.setText(Float.toString((iRSP3) / sf));
						else if(address % 10 == 1)
							paramInput10.setText(Integer.toString(iRSP3));
					} else
						paramInput10.setText("-1");

					if ((DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[21] != -2) && (DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[22] != -2)){
						int iRSP4 = ((DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[21] & 0xff) << 8) + (DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[22] & 0xff);
						if(address % 10 == 2)
							paramInput11.setText(Float.toString((iRSP4) / sf));
						else if(address % 10 == 1)
							paramInput11.setText(Integer.toString(iRSP4));
					} else
						paramInput11.setText("-1");

					if ((DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[23] != -2) && (DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[24] != -2)){
						int iRSP5 = ((DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[23] & 0xff) << 8) + (DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[24] & 0xff);
						// Field 12 takes reply bytes 23 and 24, the last of the 24 value bytes
						// this screen uses out of the 120-byte slot.
						if(address % 10 == 2)
							paramInput12.setText(Float.toString((iRSP5) / sf));
						else if(address % 10 == 1)
							paramInput12.setText(Integer.toString(iRSP5));
					} else
						paramInput12.setText("-1");
					break;
				case 2:
					// Code 2 comes from onStart and from onClick before their waits. Code 3 comes
					// after each retrieval and after a successful update.
					progressBar.setVisibility(View.VISIBLE);
					break;
				case 3:
					progressBar.setVisibility(View.INVISIBLE);
					break;
			}
		}
	};

	/**
	 * Posted from onStart to run one retrieval on a new thread, so its wait does not hold the main
	 * thread.
	 */
	Runnable startRetrieval = new Runnable() {
		@Override
		public void run() {
			new Thread() {
				@Override
				public void run() {
					retrieveParameters();
				}
			}.start();
		}
	};

	/**
	 * Runs only off the main thread, from startRetrieval or from the thread started in onClick,
	 * because it sleeps in 100 ms steps. It talks to the views only through messageHandler.
	 */
	private void retrieveParameters(){
		String message;

		message = getResources().getString(R.string.RetrievingParameter);
		messageHandler.sendMessage(messageHandler.obtainMessage(0, message));

		// Filling the whole slot with 0xfe before queueing means index 0 still equal to 0xfe
		// signals "no reply yet". Any value byte the service does not write stays 0xfe, and the
		// handler then shows that field as -1.
		byte[] Out = new byte[120];
		int i;
		for(i = 0; i < 120; i++)
			Out[i] = (byte)0xfe;
		DEFihomeService.parameterData.set(DEFihomeService.motorNames.indexOf(motorName), Out);
		String requestCommand = motorName + " " + "RetrieveParameter";
		// The contains check keeps a single entry per motor and request type, so a retrieval
		// started while another is still pending does not queue a second command.
		if(!DEFihomeService.commandQueue.contains(requestCommand))
			DEFihomeService.commandQueue.add(requestCommand);

		// Wait up to about 10 s for the service to fill in the reply
		i = 0;
		while(DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[0] == (byte)0xfe) {
			// The toast repeats when i is 10, 30, 50, 70 and 90, which is about every 2 s starting
			// after 1 s, so the user keeps seeing that the request is pending.
			if(i % 20 == 10) {
				messageHandler.sendMessage(messageHandler.obtainMessage(0, message));
			}
			try {
				Thread.sleep(100);
			} catch (Exception ie) {}
			// After 100 sleeps of 100 ms, i reaches 100 and the loop stops. On success the loop
			// ends with i below 100, so the check below tells the two exits apart.
			if(++i >= 100)
				break;
		}
		// The request is removed whether or not it was answered, so a late answer is not acted on
		// again through the queue.
		DEFihomeService.commandQueue.remove(requestCommand);
		// On timeout the progress bar is hidden too, and the fields keep whatever text they had.
		if(i >= 100){
			messageHandler.sendMessage(messageHandler.obtainMessage(0, getResources().getString(R.string.FailtoRetrievingParameter)));
			messageHandler.sendMessage(messageHandler.obtainMessage(3));
			return;
		}
		else
			messageHandler.sendMessage(messageHandler.obtainMessage(3));

		// Only status 0xcc fills the fields. Any other reply byte just hides the progress bar and
		// leaves the fields as they were.
		if(DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[0] == (byte)0xcc)
			messageHandler.sendMessage(messageHandler.obtainMessage(1));
	}

	/**
	 * Returns true only if fields 1 and 4 to 12 each split on a dot into exactly two parts whose
	 * second part has DecimalPlaces characters, and fields 2 and 3 contain no dot. With 1, "25.5"
	 * and ".5" pass, while "25", "25.50" and "5." fail, because split drops the trailing empty
	 * part of "5.". Any exception yields false.
	 */
	private boolean checkDecimalPlaces(int DecimalPlaces){
		boolean valid = false;

		try{
			// The length check comes before indexing [1] in each pair, so && stops before a
			// one-part split is indexed.
			if((paramInput1.getText().toString().split("\\.").length == 2) && (paramInput1.getText().toString().split("\\.")[1].length() == DecimalPlaces)
					&& (!paramInput2.getText().toString().contains(".")) && (!paramInput3.getText().toString().contains(".")) && (paramInput4.getText().toString().split("\\.").length == 2) && (paramInput4.getText().toString().split("\\.")[1].length() == DecimalPlaces)
					&& (paramInput5.getText().toString().split("\\.").length == 2) && (paramInput5.getText().toString().split("\\.")[1].length() == DecimalPlaces)
					&& (paramInput6.getText().toString().split("\\.").length == 2) && (paramInput6.getText().toString().split("\\.")[1].length() == DecimalPlaces)
					&& (paramInput7.getText().toString().split("\\.").length == 2) && (paramInput7.getText().toString().split("\\.")[1].length() == DecimalPlaces)
					&& (paramInput8.getText().toString().split("\\.").length == 2) && (paramInput8.getText().toString().split("\\.")[1].length() == DecimalPlaces)
					&& (paramInput9.getText().toString().split("\\.").length == 2) && (paramInput9.getText().toString().split("\\.")[1].length() == DecimalPlaces)
					&& (paramInput10.getText().toString().split("\\.").length == 2) && (paramInput10.getText().toString().split("\\.")[1].length() == DecimalPlaces)
					&& (paramInput11.getText().toString().split("\\.").length == 2) && (paramInput11.getText().toString().split("\\.")[1].length() == DecimalPlaces)
					&& (paramInput12.getText().toString().split("\\.").length == 2) && (paramInput12.getText().toString().split("\\.")[1].length() == DecimalPlaces))
				valid = true;
		}catch (Exception ex) {}

		return valid;
	}

	/**
	 * Checks all twelve fields, including the six hidden in mode 1, so a dot in a hidden field
	 * also blocks an update.
	 */
	private boolean hasDecimalPoint(){
		boolean hdp = false;

		if((paramInput1.getText().toString().contains(".")) || (paramInput2.getText().toString().contains(".")) || (paramInput3.getText().toString().contains(".")) || (paramInput4.getText().toString().contains(".")) || (paramInput5.getText().toString().contains("."))
				|| (paramInput6.getText().toString().contains(".")) || (paramInput7.getText().toString().contains(".")) || (paramInput8.getText().toString().contains(".")) || (paramInput9.getText().toString().contains(".")) || (paramInput10.getText().toString().contains(".")) || (paramInput11.getText().toString().contains(".")) || (paramInput12.getText().toString().contains(".")))
			hdp = true;

		return hdp;
	}

	@Override
	public void onBackPressed() {
		// Closes the screen with finish, which in turn reaches onStop and onDestroy.
		finish();
	}

	/**
	 * Validates the text, packs every field into two bytes, queues an UpdateParameter request,
	 * waits on a new thread up to about 10 s for the acknowledgement and then reads the values back.
	 */
	@Override
	public void onClick(View v) {
		String message = "";
        // Only the update button is registered with this listener in onCreate.
        if (v.getId() == R.id.UpdateParameter) {
			if(address % 10 == 2) {
				if(!checkDecimalPlaces(1)){
					// The digit 1 is appended to the resource text, which states the required
					// number of decimal places.
					message = getResources().getString(R.string.FloatDotInputError1) + "1";
					messageHandler.sendMessage(messageHandler.obtainMessage(0, message));
					return;
				}
			} else if(address % 10 == 1){
				if(hasDecimalPoint()){
					message = getResources().getString(R.string.FloatDotInputError2);
					messageHandler.sendMessage(messageHandler.obtainMessage(0, message));
					return;
				}
			} else
				return;

			// Every field is parsed before parameterData is touched. A NumberFormatException from
			// an empty field, a lone sign or a number beyond the int range lands in the catch
			// below, so bad input shows InvalidData and nothing is queued.
			try{
				byte[] Out = new byte[120];
				byte[] sf = new byte[4];

				if(address % 10 == 2){
					ByteBuffer byteBuffer = ByteBuffer.allocate(4);
					// Because checkDecimalPlaces allowed exactly one digit after the dot, removing
					// the dot multiplies by ten: "25.5" becomes 255. This is the inverse of the
					// division by sf in the handler.
					int FPA = Integer.parseInt(paramInput1.getText().toString().replaceAll("[.]", ""));
					sf = byteBuffer.putInt(FPA).array();
				} else if(address % 10 == 1){
					ByteBuffer byteBuffer = ByteBuffer.allocate(4);
					int FPA = Integer.parseInt(paramInput1.getText().toString());
					sf = byteBuffer.putInt(FPA).array();
				}
				// putInt writes big-endian, so bytes 2 and 3 are the low 16 bits. For example, 300
				// gives 00 00 01 2C, stored as 0x01 and 0x2C. Values above 65535 lose their upper
				// bits, and -1 is sent as 0xFF 0xFF.
				Out[0] = sf[2];
				Out[1] = sf[3];

				if(address % 10 == 2){
					ByteBuffer byteBuffer = ByteBuffer.allocate(4);
					// Field 2 is parsed as a whole number in both modes, since a dot in it has
					// already been rejected.
					int LFL = Integer.parseInt(paramInput2.getText().toString());
					sf = byteBuffer.putInt(LFL).array();
				} else if(address % 10 == 1){
					ByteBuffer byteBuffer = ByteBuffer.allocate(4);
					int LFL = Integer.parseInt(paramInput2.getText().toString());
					sf = byteBuffer.putInt(LFL).array();
				}
				Out[2] = sf[2];
				Out[3] = sf[3];

				if(address % 10 == 2){
					ByteBuffer byteBuffer = ByteBuffer.allocate(4);
					int Delay = Integer.parseInt(paramInput3.getText().toString());
					sf = byteBuffer.putInt(Delay).array();
				} else if(address % 10 == 1){
					ByteBuffer byteBuffer = ByteBuffer.allocate(4);
					int Delay = Integer.parseInt(paramInput3.getText().toString());
					sf = byteBuffer.putInt(Delay).array();
				}
				Out[4] = sf[2];
				Out[5] = sf[3];

				if(address % 10 == 2){
					ByteBuffer byteBuffer = ByteBuffer.allocate(4);
					// From field 4 onward, mode 2 strips the dot again, so "18.0" is sent as 180.
					int ATTC = Integer.parseInt(paramInput4.getText().toString().replaceAll("[.]", ""));
					sf = byteBuffer.putInt(ATTC).array();
				} else if(address % 10 == 1){
					ByteBuffer byteBuffer = ByteBuffer.allocate(4);
					int ATTC = Integer.parseInt(paramInput4.getText().toString());
					sf = byteBuffer.putInt(ATTC).array();
				}
				Out[6] = sf[2];
				Out[7] = sf[3];

				if(address % 10 == 2){
					ByteBuffer byteBuffer = ByteBuffer.allocate(4);
					int ATTH = Integer.parseInt(paramInput5.getText().toString().replaceAll("[.]", ""));
					sf = byteBuffer.putInt(ATTH).array();
				} else if(address % 10 == 1){
					ByteBuffer byteBuffer = ByteBuffer.allocate(4);
					int ATTH = Integer.parseInt(paramInput5.getText().toString());
					sf = byteBuffer.putInt(ATTH).array();
				}
				Out[8] = sf[2];
				Out[9] = sf[3];

				if(address % 10 == 2){
					ByteBuffer byteBuffer = ByteBuffer.allocate(4);
					int FH = Integer.parseInt(paramInput6.getText().toString().replaceAll("[.]", ""));
					sf = byteBuffer.putInt(FH).array();
				} else if(address % 10 == 1){
					ByteBuffer byteBuffer = ByteBuffer.allocate(4);
					int FH = Integer.parseInt(paramInput6.getText().toString());
					sf = byteBuffer.putInt(FH).array();
				}
				Out[10] = sf[2];
				Out[11] = sf[3];

				if(address % 10 == 2){
					ByteBuffer byteBuffer = ByteBuffer.allocate(4);
					int FCP = Integer.parseInt(paramInput7.getText().toString().replaceAll("[.]", ""));
					sf = byteBuffer.putInt(FCP).array();
				} else if(address % 10 == 1){
					ByteBuffer byteBuffer = ByteBuffer.allocate(4);
					int FCP = Integer.parseInt(paramInput7.getText().toString());
					sf = byteBuffer.putInt(FCP).array();
				}
				Out[12] = sf[2];
				Out[13] = sf[3];

				if(address % 10 == 2){
					ByteBuffer byteBuffer = ByteBuffer.allocate(4);
					int RSP1 = Integer.parseInt(paramInput8.getText().toString().replaceAll("[.]", ""));
					sf = byteBuffer.putInt(RSP1).array();
				} else if(address % 10 == 1){
					ByteBuffer byteBuffer = ByteBuffer.allocate(4);
					int RSP1 = Integer.parseInt(paramInput8.getText().toString());
					sf = byteBuffer.putInt(RSP1).array();
				}
				Out[14] = sf[2];
				Out[15] = sf[3];

				if(address % 10 == 2){
					ByteBuffer byteBuffer = ByteBuffer.allocate(4);
					int RSP2 = Integer.parseInt(paramInput9.getText().toString().replaceAll("[.]", ""));
					sf = byteBuffer.putInt(RSP2).array();
				} else if(address % 10 == 1){
					ByteBuffer byteBuffer = ByteBuffer.allocate(4);
					int RSP2 = Integer.parseInt(paramInput9.getText().toString());
					sf = byteBuffer.putInt(RSP2).array();
				}
				Out[16] = sf[2];
				Out[17] = sf[3];

				if(address % 10 == 2){
					ByteBuffer byteBuffer = ByteBuffer.allocate(4);
					int RSP3 = Integer.parseInt(paramInput10.getText().toString().replaceAll("[.]", ""));
					sf = byteBuffer.putInt(RSP3).array();
				} else if(address % 10 == 1){
					ByteBuffer byteBuffer = ByteBuffer.allocate(4);
					int RSP3 = Integer.parseInt(paramInput10.getText().toString());
					sf = byteBuffer.putInt(RSP3).array();
				}
				Out[18] = sf[2];
				Out[19] = sf[3];

				if(address % 10 == 2){
					ByteBuffer byteBuffer = ByteBuffer.allocate(4);
					int RSP4 = Integer.parseInt(paramInput11.getText().toString().replaceAll("[.]", ""));
					sf = byteBuffer.putInt(RSP4).array();
				} else if(address % 10 == 1){
					ByteBuffer byteBuffer = ByteBuffer.allocate(4);
					int RSP4 = Integer.parseInt(paramInput11.getText().toString());
					sf = byteBuffer.putInt(RSP4).array();
				}
				Out[20] = sf[2];
				Out[21] = sf[3];

				if(address % 10 == 2){
					ByteBuffer byteBuffer = ByteBuffer.allocate(4);
					int RSP5 = Integer.parseInt(paramInput12.getText().toString().replaceAll("[.]", ""));
					sf = byteBuffer.putInt(RSP5).array();
				} else if(address % 10 == 1){
					ByteBuffer byteBuffer = ByteBuffer.allocate(4);
					int RSP5 = Integer.parseInt(paramInput12.getText().toString());
					sf = byteBuffer.putInt(RSP5).array();
				}
				Out[22] = sf[2];
				// Out[23] is the last byte written. Indexes 24 to 119 stay zero in the buffer that
				// is sent.
				Out[23] = sf[3];

				message = getResources().getString(R.string.ParameterUpdating);
				messageHandler.sendMessage(messageHandler.obtainMessage(0, message));
				messageHandler.sendMessage(messageHandler.obtainMessage(2));

				// The slot is overwritten with the outgoing values before the command is queued,
				// so the service finds them when it handles UpdateParameter. The same slot later
				// receives the acknowledgement byte.
				DEFihomeService.parameterData.set(DEFihomeService.motorNames.indexOf(motorName), Out);
				// Final so the anonymous thread below can remove the same string from the queue.
				final String requestCommand = motorName + " " + "UpdateParameter";
				if(!DEFihomeService.commandQueue.contains(requestCommand))
					DEFihomeService.commandQueue.add(requestCommand);
				// The wait and the read-back run on a new thread, so the main thread stays free to show
				// the toasts and the progress bar meanwhile.
				new Thread() {
					@Override
					public void run() {
						int i;
						// The service writes 0xfd into the first byte once the update is acknowledged
						i = 0;
						// Polls in 100 ms steps for at most 100 rounds, the same timeout as in
						// retrieveParameters.
						while(DEFihomeService.parameterData.get(DEFihomeService.motorNames.indexOf(motorName))[0] != (byte)0xfd) {
							try {
								Thread.sleep(100);
							} catch (Exception ie) {}
							if(++i >= 100)
								break;
						}
						// The request leaves the queue on both success and timeout.
						DEFihomeService.commandQueue.remove(requestCommand);
						if(i >= 100){
							// On timeout only the failure toast is sent; the read-back below still
							// runs.
							messageHandler.sendMessage(messageHandler.obtainMessage(0, getResources().getString(R.string.FailtoUpdateParameter)));
						}
						else{
							messageHandler.sendMessage(messageHandler.obtainMessage(3));
							messageHandler.sendMessage(messageHandler.obtainMessage(0, getResources().getString(R.string.ReCheckParameterHint)));
						}
						// Reading back resets the slot to 0xfe and refreshes the fields from the
						// device, so the user sees the stored values rather than the typed ones.
						retrieveParameters();
					}
				}.start();
			}catch (Exception ex) {
				message = getResources().getString(R.string.InvalidData);
				messageHandler.sendMessage(messageHandler.obtainMessage(0, message));
			}
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.parameter_setting);

		// Keeps the display on while this window is visible, alongside the wake lock below.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK together with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired.
		// The lock is reference counted by default, so every acquire needs its own release.
		wl = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "DEFi:TAG");
		wl.acquire();
		final Intent intent = getIntent();
		motorName = intent.getStringExtra("MotorName");
		// A missing Address extra gives 0, whose last digit matches neither mode.
		address = intent.getIntExtra("Address", 0);

        nameView = (TextView)findViewById(R.id.Name);
        nameView.setText(motorName);
		updateButton = (Button)findViewById(R.id.UpdateParameter);
        updateButton.setOnClickListener(this);
        progressBar = (ProgressBar)findViewById(R.id.UpdateProgressBar);
		progressBar.setVisibility(View.INVISIBLE);

		paramInput1 = (EditText)findViewById(R.id.editText_P1);
		paramInput2 = (EditText)findViewById(R.id.editText_P2);
		paramInput3 = (EditText)findViewById(R.id.editText_P3);
		paramInput4 = (EditText)findViewById(R.id.editText_P4);
		paramInput5 = (EditText)findViewById(R.id.editText_P5);
		paramInput6 = (EditText)findViewById(R.id.editText_P6);
		paramInput7 = (EditText)findViewById(R.id.editText_P7);
		paramInput8 = (EditText)findViewById(R.id.editText_P8);
		paramInput9 = (EditText)findViewById(R.id.editText_P9);
		paramInput10 = (EditText)findViewById(R.id.editText_P10);
		paramInput11 = (EditText)findViewById(R.id.editText_P11);
		paramInput12 = (EditText)findViewById(R.id.editText_P12);

		// Fields start empty, and stay so until a retrieval with status 0xcc fills them.
		paramInput1.setText("");
		paramInput2.setText("");
		paramInput3.setText("");
		paramInput4.setText("");
		paramInput5.setText("");
		paramInput6.setText("");
		paramInput7.setText("");
		paramInput8.setText("");
		paramInput9.setText("");
		paramInput10.setText("");
		paramInput11.setText("");
		paramInput12.setText("");

		paramLabel1 = (TextView)findViewById(R.id.textView_P1);
		paramLabel2 = (TextView)findViewById(R.id.textView_P2);
		paramLabel3 = (TextView)findViewById(R.id.textView_P3);
		paramLabel4 = (TextView)findViewById(R.id.textView_P4);
		paramLabel5 = (TextView)findViewById(R.id.textView_P5);
		paramLabel6 = (TextView)findViewById(R.id.textView_P6);
		paramLabel7 = (TextView)findViewById(R.id.textView_P7);
		paramLabel8 = (TextView)findViewById(R.id.textView_P8);
		paramLabel9 = (TextView)findViewById(R.id.textView_P9);
		paramLabel10 = (TextView)findViewById(R.id.textView_P10);
		paramLabel11 = (TextView)findViewById(R.id.textView_P11);
		paramLabel12 = (TextView)findViewById(R.id.textView_P12);

		unitLabel1 = (TextView)findViewById(R.id.Unit_P1);
		unitLabel2 = (TextView)findViewById(R.id.Unit_P2);
		unitLabel3 = (TextView)findViewById(R.id.Unit_P3);
		unitLabel4 = (TextView)findViewById(R.id.Unit_P4);
		unitLabel5 = (TextView)findViewById(R.id.Unit_P5);
		unitLabel6 = (TextView)findViewById(R.id.Unit_P6);
		unitLabel7 = (TextView)findViewById(R.id.Unit_P7);
		unitLabel8 = (TextView)findViewById(R.id.Unit_P8);
		unitLabel9 = (TextView)findViewById(R.id.Unit_P9);
		unitLabel10 = (TextView)findViewById(R.id.Unit_P10);
		unitLabel11 = (TextView)findViewById(R.id.Unit_P11);
		unitLabel12 = (TextView)findViewById(R.id.Unit_P12);

		// Mode 2 uses all twelve rows, with seconds for rows 2 and 3 and degrees Celsius for the
		// rest, which matches the fields parsed as whole numbers in onClick.
		if(address % 10 == 2) {
			paramLabel1.setText(getResources().getString(R.string.SV));
			paramLabel2.setText(getResources().getString(R.string.TON));
			paramLabel3.setText(getResources().getString(R.string.OFF));
			paramLabel4.setText(getResources().getString(R.string.RSP1));
			paramLabel5.setText(getResources().getString(R.string.RSP2));
			paramLabel6.setText(getResources().getString(R.string.RSP3));
			paramLabel7.setText(getResources().getString(R.string.RSP4));
			paramLabel8.setText(getResources().getString(R.string.RSP5));
			paramLabel9.setText(getResources().getString(R.string.RSP6));
			paramLabel10.setText(getResources().getString(R.string.RSP7));
			paramLabel11.setText(getResources().getString(R.string.RSP8));
			paramLabel12.setText(getResources().getString(R.string.RSP9));

			unitLabel1.setText("℃");
			unitLabel2.setText("s");
			unitLabel3.setText("s");
			unitLabel4.setText("℃");
			unitLabel5.setText("℃");
			unitLabel6.setText("℃");
			unitLabel7.setText("℃");
			unitLabel8.setText("℃");
			unitLabel9.setText("℃");
			unitLabel10.setText("℃");
			unitLabel11.setText("℃");
			unitLabel12.setText("℃");
		}
		else if(address % 10 == 1){
			paramLabel1.setText(getResources().getString(R.string.SP));
			paramLabel2.setText(getResources().getString(R.string.GAPL));
			paramLabel3.setText(getResources().getString(R.string.AL1));
			paramLabel4.setText(getResources().getString(R.string.GAP1));
			paramLabel5.setText(getResources().getString(R.string.AL2));
			paramLabel6.setText(getResources().getString(R.string.GAP2));
			// GONE also removes the space these rows took, so the six remaining rows close up.
			paramLabel7.setVisibility(View.GONE);
			paramLabel8.setVisibility(View.GONE);
			paramLabel9.setVisibility(View.GONE);
			paramLabel10.setVisibility(View.GONE);
			paramLabel11.setVisibility(View.GONE);
			paramLabel12.setVisibility(View.GONE);

			unitLabel1.setText("w/m2");
			unitLabel2.setText("s");
			unitLabel3.setText("w/m2");
			unitLabel4.setText("s");
			unitLabel5.setText("w/m2");
			unitLabel6.setText("s");
			unitLabel7.setVisibility(View.GONE);
			unitLabel8.setVisibility(View.GONE);
			unitLabel9.setVisibility(View.GONE);
			unitLabel10.setVisibility(View.GONE);
			unitLabel11.setVisibility(View.GONE);
			unitLabel12.setVisibility(View.GONE);

			// The hidden inputs are still read by hasDecimalPoint and parsed by onClick, so they
			// must hold whole numbers, as a successful retrieval leaves them.
			paramInput7.setVisibility(View.GONE);
			paramInput8.setVisibility(View.GONE);
			paramInput9.setVisibility(View.GONE);
			paramInput10.setVisibility(View.GONE);
			paramInput11.setVisibility(View.GONE);
			paramInput12.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clears the service flag when the screen is destroyed, as onStop also does.
		DEFihomeService.parameterScreenShown = false;
		activityVisible = false;
		// Releases the hold taken in onCreate; onStop releases the one taken in onStart.
		wl.release();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Returning from the background passes through onRestart, onStart and onResume, and each
		// one sets the flag.
		activityVisible = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		activityVisible = true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		activityVisible = true;
		// This second acquire is matched by the release in onStop, so a stop and restart keeps the
		// lock count in balance.
		wl.acquire();
		// The progress bar shows at once, while the retrieval is posted to start 2 s later on a
		// new thread.
		messageHandler.sendMessage(messageHandler.obtainMessage(2));
		// The Handler is created on the main thread, so startRetrieval runs there after 2000 ms
		// and only starts the worker thread. Since each onStart schedules one, every return to the
		// foreground reloads the values.
		new Handler().postDelayed(startRetrieval, 2000);
	}

	/**
	 * Clears the service flag and the visibility flag whenever the screen leaves the foreground, and
	 * releases the wake lock hold taken in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		DEFihomeService.parameterScreenShown = false;
		activityVisible = false;
		// Releases the hold taken in onStart. The hold from onCreate stays until onDestroy.
		wl.release();
	}
}
