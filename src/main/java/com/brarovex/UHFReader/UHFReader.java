/*
 * Cordova plugin that drives a UHF RFID reader from JavaScript. execute maps action names to
 * handlers. "start" keeps the caller's callback open, powers the reader through a shell write to a
 * sysfs node, registers this object as the reader's callback and starts a multi-tag query. The
 * reader then calls method() for each tag reading, and showMessage sends it to the stored
 * callback. "close" stops the query and powers the reader off. setPower, getPower and writeTag
 * each power the reader on first, send one command through UHFClient.mUHF, and retry recursively
 * while count is below 3.
 */
package com.brarovex.UHFReader;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uhf.api.MultiLableCallBack;
import uhf.api.Multi_query_epc;
import uhf.api.Power;
import uhf.api.ShareData;
import uhf.api.Tags_data;

public class UHFReader extends CordovaPlugin implements MultiLableCallBack {

	private static final String TAG = "UHFReader";
	
	/**
	 * Set only by the "start" action and used by showMessage for every reading, so a later "start"
	 * call redirects all readings to the newer listener.
	 */
	private CallbackContext rfidListenCallback;
	private boolean rfidIsListening = false;
	long currenttime =0;
	
	@Override
	public boolean execute(String action, JSONArray rawArgs, CallbackContext callbackContext) throws JSONException {
		Log.v(TAG, "UHFReader Action " + action );
		
		if (action.equals("start")) {
			rfidListenCallback = callbackContext;
			PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
			// NO_RESULT with keepCallback leaves the JavaScript callback registered, so the later
			// OK results from showMessage still reach it.
			result.setKeepCallback(true);
			rfidStartListen();
			callbackContext.sendPluginResult(result);
		} 
		else if (action.equals("close")) {
			rfidStopListen();
			PluginResult result = new PluginResult(PluginResult.Status.OK);
			callbackContext.sendPluginResult(result);
		} 
		else if (action.equals("setPower")){
			// The first argument is the power as a numeric string, used for both read and write
			// power.
			callbackContext.sendPluginResult(rfidSetPower(rawArgs.getString(0), 0));
		}
		else if (action.equals("getPower")){
			callbackContext.sendPluginResult(rfidGetPower(0));
		}
		else if (action.equals("writeTag")) {
			// Arguments are the write data, then the tag EPC used as a filter; an empty tag writes
			// without a filter.
			callbackContext.sendPluginResult(rfidWriteTag(rawArgs.getString(0),rawArgs.getString(1),0));
		}
		else {
			return false;
		}
		return true;
	}

	@Override
	public void method(char[] data) {
		if (data.length > 0) {
			int pc,temp_pc;
			// Builds the big-endian PC word, masking each char to one byte.
			temp_pc = ((data[0] & 0xff) << 8) | (data[1] & 0xff);

			// upper 5 bits of the PC word give the EPC length in words
			pc = temp_pc & 0xf800;
			pc = pc >> 11;
			char[] epc_chars = new char[pc * 2];
			System.arraycopy(data, 2, epc_chars, 0, epc_chars.length);
			String str_epc = ShareData.CharToString(epc_chars, epc_chars.length);

			str_epc = str_epc.replace(" ", "");
			// The RSSI bytes sit directly after the EPC bytes.
			String str_rssi = "" + rssi_calculate(data[pc * 2 + 2], data[pc * 2 + 2 + 1]);
			
				showMessage(str_epc, str_rssi, false);
			
		}

	}



		/**
		 * The short cast makes the 16-bit value signed before scaling by tenths. For example, 0xFF
		 * and 0x38 give 0xFF38, which is -200 as a short and returns -20.0.
		 */
		private double rssi_calculate(char rssi_msb, char rssi_lsb) {
			int temp_rssi = (rssi_msb << 8) + rssi_lsb;

			return (short) temp_rssi / 10.0;
		}
		
		/**
		 * Sends a one-element JSON array and keeps the callback alive for further readings. Any
		 * exception, including one from sending, is printed and that reading is dropped.
		 */
		private void showMessage(String data, String rssi,boolean ishead) {
			try {
				JSONArray currentEPCs = new JSONArray();
				JSONObject obj = new JSONObject();
				obj.put("data",data);
				obj.put("rssi",rssi);
				obj.put("ishead",ishead);
	
				currentEPCs.put(obj);

				PluginResult result = new PluginResult(PluginResult.Status.OK, currentEPCs);
				result.setKeepCallback(true);

				rfidListenCallback.sendPluginResult(result);		

			} catch (Exception e) {
				e.printStackTrace();
			}

		
		}

		/**
		 * This retries recursively while count is below 3, so it makes at most four attempts. Each
		 * attempt calls start() again and waits about five seconds. A non-numeric power throws
		 * NumberFormatException. After the last failure, or without a reader, it returns ERROR.
		 */
		PluginResult rfidSetPower(String power,int count){
			start();
			Log.e("TAG", "rfidSetPower power="+power+", count="+count);
		  	Power mPower = new Power();
			
			// com_type 0 matches the '\0' command code sent below; rfidGetPower pairs 12 with '\f'
			// in the same way.
			mPower.com_type = 0;
			mPower.loop = 0;
			mPower.read = Integer.parseInt(power);
			mPower.write = Integer.parseInt(power);
			
			UHFClient client = UHFClient.getInstance();
			if(client!=null)
			{
				// set power command
				boolean ret = UHFClient.mUHF.command('\0', mPower);
				if(ret){
					Log.e("TAG", "setPower OK");
					return new PluginResult(PluginResult.Status.OK,String.valueOf(mPower.read));	
				}
				else
				{
					if(count<3){
						return rfidSetPower(power,count+1);
					}
					Log.e("TAG", "setPower FAIL");
				}
			}
			return new PluginResult(PluginResult.Status.ERROR, "setPower FAIL");
		}
		
		/**
		 * This makes at most four attempts, like rfidSetPower. After the last failure, or without a
		 * reader, it returns ERROR.
		 */
		PluginResult rfidGetPower(int count){
			start();
			Log.e("TAG", "rfidGetPower count="+count);
		  	Power mPower = new Power();
			
			mPower.com_type = 12;
			mPower.loop = 0;
			mPower.read = 0;
			mPower.write = 0;
			
			UHFClient client = UHFClient.getInstance();
			if(client!=null){
				// get power command
				boolean ret = UHFClient.mUHF.command('\f', mPower);
				if(ret){
					Log.e("TAG", "Get Power Ok");
					// On success, the command fills mPower.read with the reader's current power.
					return new PluginResult(PluginResult.Status.OK,String.valueOf(mPower.read));	
				}
				else
				{
					if(count<3){
						return rfidGetPower(count+1);
					}
					Log.e("TAG", "Get Power Fail");
				}

			}
			return new PluginResult(PluginResult.Status.ERROR, "Get Power Fail");
		}
		

		//写数据
		PluginResult rfidWriteTag(String str_data, String tag,int count) {
			
			start();
			Log.e("TAG", "rfidWriteTag str_data="+str_data+",  tag="+tag+", count="+count);
			int int_bank = 1;
			// A given tag (its EPC as start reports it, or as "AA BB" text) is the one written.
			int int_filter = tag.length() > 0 ? 1 : 0;
			// Strips spaces, then re-inserts one after every pair except the last: "AABBCC"
			// becomes "AA BB CC", and filterData gets (8+2)/3 = 3 bytes.
			String str_filter = tag.replace(" ", "").replaceAll("..(?!$)", "$0 ");
			int int_offset = 2;
			int int_length = 6;
			
			int count_data = 0;
			
			// Estimates the byte count from "XX " groups: 35 characters give (35+1)/3 = 12. The
			// later check needs count_data/2 to equal int_length, which is 6.
			if(str_data.length() <= 0){
				count_data = 0;
			}else if(str_data.length() > 0 && str_data.length() <= 2){
				count_data = 1;
			}else{
				count_data = (str_data.length()+1)/3;
			}

			Log.e("TAG", "rfidWriteTag count_data="+count_data);

				String psd = "00000000";

				if (psd.length() != 8)
				{
					Log.e("TAG", "rfidWriteTag psd.length() != 8");
					return new PluginResult(PluginResult.Status.ERROR, "rfidWriteTag psd.length() != 8");
				}
				else {

					Tags_data mTags_data = new Tags_data();
					mTags_data.password = psd;
					mTags_data.FMB = int_filter;
					mTags_data.filterData = new char[(str_filter.length() + 2) / 3];
					mTags_data.filterData_len = mTags_data.filterData.length;
					mTags_data.start_addr = int_offset;
					mTags_data.data_len = int_length;
					mTags_data.mem_bank = int_bank;     

					// data gets one char per space-separated token, so doubled spaces add empty
					// tokens and change its length.
					String[] strArray = str_data.split(" ");
					char[] data = new char[strArray.length];
            
					// A false return from either conversion stops the write with ERROR before any
					// command is sent.
					if (!ShareData.StringToChar(str_data, data, strArray.length)
							|| !ShareData.StringToChar(str_filter, mTags_data.filterData, mTags_data.filterData_len))
					{
						Log.e("TAG", "rfidWriteTag !ShareData.StringToChar(str_data, data,strArray.length)");
						return new PluginResult(PluginResult.Status.ERROR, "Data and tag must be hex bytes");
					}
					Log.e("TAG", "writeTag data="+String.valueOf(data));
					// Requires at least data_len*2 = 12 bytes. The next check also requires
					// exactly 6 words, judged by text length.
					if (mTags_data.data_len * 2 > data.length)
					{
						Log.e("TAG", String.valueOf(mTags_data.data_len));
						Log.e("TAG", String.valueOf(data.length));
						Log.e("TAG", "rfidWriteTag mTags_data.data_len*2>data.length");
						return new PluginResult(PluginResult.Status.ERROR, "Write data must be " + int_length * 2 + " bytes");
					}
					else if (count_data % 2 != 0 || count_data / 2 != int_length)
					{	
						Log.e("TAG", "rfidWriteTag Write Data Hex number must be multiples of 4 and = Length");
						return new PluginResult(PluginResult.Status.ERROR, "Write data must be " + int_length * 2 + " bytes");
					}
					else
					{

						mTags_data.data = data;

						UHFClient client = UHFClient.getInstance();
						if(client!=null) {
							// write data command
							boolean ret = UHFClient.mUHF.command('\u001a', mTags_data);
							if(ret) {
								Log.e("TAG", "writeTag OK");
								return new PluginResult(PluginResult.Status.OK);	
							} 
							else {
								if(count<3){
									// A retry repeats start() and all validation before resending.
									return rfidWriteTag(str_data, tag, count+1);
								}
								Log.e("TAG", "writeTag FAIL");
							}
						}
						// Reached when there is no client, or after the fourth failed write.
						return new PluginResult(PluginResult.Status.ERROR, "writeTag FAIL");
					}
				}
		}

		/**
		 * Writes 1 to the sysfs node, as root when available, then sleeps 5 s, so every caller
		 * waits at least that long. All exceptions are swallowed, so a failed power-on shows up
		 * only as later command failures.
		 */
		void start(){
			String cmd_open = "echo 1 > /sys/devices/soc.0/xt_dev.68/xt_dc_in_en";
			try {
				boolean asRoot = ShellUtils.checkRootPermission();
				Log.e("TAG","ret=" + asRoot);
				ShellUtils.CommandResult result = ShellUtils.execCommand(cmd_open,asRoot);
				Log.e("TAG","tt=" + result);
				Thread.sleep(5000);
					
			} catch (Exception e) {

			}
		}
		
        void rfidStartListen() {

			start();
			
			rfidIsListening = true;

			Multi_query_epc mMulti_query_epc = new Multi_query_epc();
			mMulti_query_epc.query_total	= 0;

			UHFClient client = UHFClient.getInstance();
			Boolean ret;
		    if(client!=null) {
                Log.e("TAG", "info != null");
                // The callback is registered before the query starts, so readings from the first
                // query reach method().
                UHFClient.mUHF.setCallBack(this);
                // multi query tags EPC command
                ret = UHFClient.mUHF.command('\u0017', mMulti_query_epc);
                Log.e("TAG", "MULTI_QUERY_TAGS_EPC = "+ ret);
            } else {
                Log.e("TAG", "info = null");
            }
        }
	    
	    /**
	     * Stops the query before writing 0 to the same sysfs node and sleeping 5 s. Shell errors
	     * are swallowed, as in start.
	     */
	    void rfidStopListen() {
			Log.e("TAG", "rfidStopListen");

			rfidIsListening = false;

		    UHFClient client = UHFClient.getInstance();
			Boolean ret;
			if(client!=null) {
                Log.e("TAG", "info != null");
                // stop multi query tags EPC command
                ret = UHFClient.mUHF.command('\u0018', null);
                Log.e("TAG", "STOP_MULTI_QUERY_TAGS_EPC = "+ ret);
            } else {
                Log.e("TAG", "info = null");
            }
			String cmd_close = "echo 0 > /sys/devices/soc.0/xt_dev.68/xt_dc_in_en";
			try {
				boolean asRoot = ShellUtils.checkRootPermission();
				Log.e("TAG","ret=" + asRoot);
				ShellUtils.CommandResult result = ShellUtils.execCommand(cmd_close,asRoot);
				Log.e("TAG","tt=" + result);
				Thread.sleep(5000);
					
			} catch (Exception e) {

			}
        }
}
