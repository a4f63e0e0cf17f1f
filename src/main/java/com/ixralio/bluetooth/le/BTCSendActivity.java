/*
 * Streams text and commands to a BLE display controller through DeviceScanActivity.writeChar6. On
 * creation it copies bitmap font files from raw resources into app storage. For each character of
 * the entered text it turns a font glyph into an inverted, column-ordered bitmap and sends it. A
 * 100 ms Timer posts the current sendtype to sendhand, whose main-thread handler runs the upload
 * in order: one settings frame (1), glyph chunks one per tick (2), then a clock frame and button
 * reset (3). The open, stop, close and time buttons each send one XOR-checked frame at once, and
 * before switching devices the edited name and 7-character number are stored per Bluetooth address
 * in con.txt.
 */
package com.ixralio.bluetooth.le;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.amoheartrate.bluetooth.le.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class BTCSendActivity extends Activity {
	Button  writeButton, timeButton, changeButton, openButton, stopButton, closeButton;
	Spinner fontSpinner, speedSpinner;
	
	EditText writeText, writeDname, writeNum;
	ProgressBar horizonP;
	Drawable originalDrawable;
	CheckBox timecheck;
	public SharedPreferences sharePrefSettings;
    private static final int REQUEST_CODE = 1;
	public String act_string;
	private int idnum;
    public boolean bConfiged = false;
	public Context global_context;
	/**
	 * sendnum indexes the next character of writeText to upload; address is the device-side write
	 * address, starting at 0x0100 and advanced by each glyph's size after its last chunk.
	 */
	int sendnum = 0, address;	
	/**
	 * sendtype selects the step the timer fires (0 idle, 1 settings frame, 2 glyph upload, 3
	 * finish); sendtime is the chunk step within the current character; speednum is sent in the
	 * settings frame.
	 */
	byte sendtype = 0, sendtime = 0, speednum;
	/**
	 * Filled by readfont: 16 bytes for an 8-column glyph, 32 bytes for a 16-column glyph, two
	 * bytes per column, inverted.
	 */
	byte[] value_EN = new byte[16];
	byte[] value_CH = new byte[32];
	/**
	 * Whole glyph frames are kept in fields because sendcode sends each one in several chunks over
	 * consecutive timer ticks: 42 bytes around a 32-byte glyph, 26 around a 16-byte one.
	 */
	byte[] Send_CH = new byte[42];
	byte[] Send_EN = new byte[26];
	/**
	 * The open, stop and close buttons fill and send only the first 9 bytes.
	 */
	private byte [] sendbuf=new byte[15];
	int delaytick;
	String fontstr, doorname1, doornum1, doornum;	
	/**
	 * Created on the main thread while the activity is built, so every frame build and view change
	 * below runs on the UI thread even though the timer posts from its own thread.
	 */
	Handler sendhand = new Handler() {
        public void handleMessage(Message msg) { // handle message
            switch (msg.what) {
            case 1:
            	setdisplay();
                break;	
            case 2:
            	sendcode();
                break;
            case 3:
            	settime();
            	// Back to 0 stops the timer from posting; so each text upload ends by sending the
            	// clock frame automatically.
            	sendtype = 0;
            	writeButton.setEnabled(true);
            	writeButton.setText("发送");
                break;
            }
            super.handleMessage(msg);
        }
	};
	Timer timer = new Timer();
	TimerTask task = new TimerTask(){
		@Override
		public void run() {					
			// Runs every 100 ms on the timer thread; nothing is posted while idle, otherwise
			// exactly one handler step, and so at most one BLE write, happens per tick.
			if(sendtype > 0){
				Message message = new Message();
				message.what = sendtype;
				sendhand.sendMessage(message);
			}
		}	
	};

	/**
	 * Both listeners only copy the chosen item into fields that are read later, when frames are
	 * built.
	 */
	public class MyOnFontSelectedListener implements AdapterView.OnItemSelectedListener {		
		//获取选择的字体
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// readfont compares this text to exact font names to pick the glyph file and lookup
			// branch.
			fontstr = parent.getItemAtPosition(position).toString();
		}
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}	
	
	public class MyOnSpeedSelectedListener implements AdapterView.OnItemSelectedListener {		
		//获取选择的速度
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Items must be integer strings, since parseInt throws otherwise; values above 127
			// wrap when cast to byte.
			speednum = (byte)Integer.parseInt(parent.getItemAtPosition(position).toString());			
		}
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}	

    /**
     * Builds the UI, prefills the device name and number from DeviceScanActivity, copies the font
     * files and starts the 100 ms timer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
		writeText = (EditText) findViewById(R.id.WriteText);
		writeDname = (EditText) findViewById(R.id.editText);
		writeNum = (EditText) findViewById(R.id.editText2);
        global_context=this;
		writeButton = (Button) findViewById(R.id.WriteButton);
		timeButton = (Button) findViewById(R.id.TimeButton);
		changeButton = (Button) findViewById(R.id.button);
		openButton = (Button) findViewById(R.id.button2);
		stopButton = (Button) findViewById(R.id.button3);
		closeButton = (Button) findViewById(R.id.button4);

		//设置下拉文本列表
		fontSpinner = (Spinner) findViewById(R.id.fonts);		
		ArrayAdapter<CharSequence> fontadapter = ArrayAdapter.createFromResource(
							this,R.array.font_string, R.layout.my_spinner_textview);
		fontadapter.setDropDownViewResource(R.layout.my_spinner_textview);		
		fontSpinner.setAdapter(fontadapter);
		fontSpinner.setGravity(Gravity.CENTER_VERTICAL);
		// fontstr and speednum are also set directly to match the default selections, so they hold
		// values before the selection listeners first run.
		fontSpinner.setSelection(3);
		fontstr = "微软黑体";		
		//设置下拉文本列表
		speedSpinner = (Spinner) findViewById(R.id.speed);		
		ArrayAdapter<CharSequence> speedadapter = ArrayAdapter.createFromResource(
							this,R.array.speed_string, R.layout.my_spinner_textview);
		speedadapter.setDropDownViewResource(R.layout.my_spinner_textview);			
		speedSpinner.setAdapter(speedadapter);
		speedSpinner.setGravity(Gravity.CENTER_VERTICAL);
		speedSpinner.setSelection(15);
		speednum = 16;
		
		horizonP = (ProgressBar) findViewById(R.id.progressBar1);
		horizonP.setProgress(0);
		
		//下拉文本列表
		fontSpinner.setOnItemSelectedListener(new MyOnFontSelectedListener());		
		speedSpinner.setOnItemSelectedListener(new MyOnSpeedSelectedListener());	
		timecheck = (CheckBox) findViewById(R.id.checkBox2);
		//按键恢复默认
		timeButton.setEnabled(true);
		writeButton.setEnabled(true);		
		openButton.setEnabled(true);
		writeText.setText("欢迎光临！");
		writeDname.setText(DeviceScanActivity.devname);
		writeNum.setText(DeviceScanActivity.dnum);
        // savedname compares the fields against these starting values to decide whether anything
        // changed.
        doorname1 = writeDname.getText().toString();//保存门名字
        doornum1 =  writeNum.getText().toString();//保存门编号
        createFile();//复制字库文件		
	    // Starts polling at once; it stays idle until sendtype is set and is cancelled in
	    // onDestroy.
	    timer.schedule(task, 0, 100);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }   

	public void onOpenButtonClicked(View view){
		byte sum;
		doornum = writeNum.getText().toString();
		idnum = 0;
		// With any other length, or seven characters that are not a number, the toast is shown,
		// but the frame is still sent with ID 0.
		if(doornum.length()== 7){
			try {
				idnum = Integer.parseInt(doornum);
			} catch (NumberFormatException e) {
				Toast.makeText(this, "ID号必需是7位", Toast.LENGTH_LONG).show();
			}
			if(idnum>9999999)
				idnum = 9999999;
		} else {
			Toast.makeText(this, "ID号必需是7位", Toast.LENGTH_LONG).show();
		}
		// Frame: 0xcc, 0x09, XOR slot, 0, three ID bytes high first, command byte (0x01 here),
		// 0x0d.
		sendbuf[0] = (byte)0xcc;
		sendbuf[1] = 0x09;
		sendbuf[2] = 0x00;//xorsum=0
		sendbuf[3] = 0x00;
		sendbuf[4] = (byte)(idnum>>16);
		sendbuf[5] = (byte)(idnum>>8);
		sendbuf[6] = (byte)(idnum);
		sendbuf[7] = 0x01;
		sendbuf[8] = 0x0d;
		sum = 0; 
		// XOR over all 9 bytes while byte 2 is still 0, so storing the result in byte 2 makes the
		// whole frame XOR to 0; for ID 1234567 (0x12D687) byte 2 becomes 0x8A.
		for(byte i=0; i<9; i++) sum = (byte) (sum ^ sendbuf[i]);
		sendbuf[2] = sum;
		BtcSendData(9, sendbuf);		
	}

	/**
	 * Same frame and ID handling as onOpenButtonClicked, with command byte 0x02.
	 */
	public void onStopButtonClicked(View view){
		byte sum;
		doornum = writeNum.getText().toString();
		idnum = 0;
		if(doornum.length()== 7){
			try {
				idnum = Integer.parseInt(doornum);
			} catch (NumberFormatException e) {
				Toast.makeText(this, "ID号必需是7位", Toast.LENGTH_LONG).show();
			}
			if(idnum>9999999)
				idnum = 9999999;
		} else {
			Toast.makeText(this, "ID号必需是7位", Toast.LENGTH_LONG).show();
		}		
		sendbuf[0] = (byte)0xcc;
		sendbuf[1] = 0x09;
		sendbuf[2] = 0x00;//xorsum=0
		sendbuf[3] = 0x00;
		sendbuf[4] = (byte)(idnum>>16);
		sendbuf[5] = (byte)(idnum>>8);
		sendbuf[6] = (byte)(idnum);
		sendbuf[7] = 0x02;
		sendbuf[8] = 0x0d;
		sum = 0; 
		for(byte i=0; i<9; i++) sum = (byte) (sum ^ sendbuf[i]);
		sendbuf[2] = sum;
		BtcSendData(9, sendbuf);			
	}

	/**
	 * Same frame and ID handling as onOpenButtonClicked, with command byte 0x03.
	 */
	public void onCloseButtonClicked(View view){
		byte sum;	
		doornum = writeNum.getText().toString();
		idnum = 0;
		if(doornum.length()== 7){
			try {
				idnum = Integer.parseInt(doornum);
			} catch (NumberFormatException e) {
				Toast.makeText(this, "ID号必需是7位", Toast.LENGTH_LONG).show();
			}
			if(idnum>9999999)
				idnum = 9999999;
		} else {
			Toast.makeText(this, "ID号必需是7位", Toast.LENGTH_LONG).show();
		}
		sendbuf[0] = (byte)0xcc;
		sendbuf[1] = 0x09;
		sendbuf[2] = 0x00;//xorsum=0
		sendbuf[3] = 0x00;
		sendbuf[4] = (byte)(idnum>>16);
		sendbuf[5] = (byte)(idnum>>8);
		sendbuf[6] = (byte)(idnum);
		sendbuf[7] = 0x03;
		sendbuf[8] = 0x0d;
		sum = 0; 
		for(byte i=0; i<9; i++) sum = (byte) (sum ^ sendbuf[i]);
		sendbuf[2] = sum;
		BtcSendData(9, sendbuf);		
	}
	
	/**
	 * 更改设备
	 */

    public void onCButtonClicked(View view){		
        // Stays disabled until onResume, so repeated taps cannot start several scans; the current
        // name and number are saved while the old device address is still current.
        changeButton.setEnabled(false);//按键锁定
		savedname();//保存当前设备信息
		// The device list is cleared and the old link disconnected and closed before the scan
		// activity is started for a result.
		DeviceScanActivity.mLeDeviceListAdapter.clear();
		DeviceScanActivity.mBLE.disconnect();
		DeviceScanActivity.mBLE.close();		
        final Intent intent = new Intent();
        intent.setClass(this,DeviceScanActivity.class);
        startActivityForResult(intent,REQUEST_CODE);
    } 

	public void onTimeButtonClicked(View view){		
		// Sends the clock frame directly, outside the timer-driven upload.
		settime();
		Toast.makeText(this, "校时间完成", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * 开始发送字符串内容
	 */
	public void onWriteButtonClicked(View view) {
		// Only arms the upload: the next tick sends the settings frame, then glyphs start from the
		// first character at address 0x0100; the button stays disabled until the finish step.
		address = 0x0100;
		sendnum = 0;
		sendtype = 1;
		writeButton.setText("下载中");
		writeButton.setEnabled(false);
	}
	   
    /**
     * Copies the first num bytes into an exactly sized array so the BLE write carries num bytes,
     * not the whole buffer; num must not exceed buffer.length.
     */
    public void BtcSendData(int num, byte[] buffer){		
        byte [] tmp=new byte [num]; 
        for(int i = 0; i < num; i++) tmp[i] = buffer[i];
        DeviceScanActivity.writeChar6(tmp);
    }	

	/**
	 * 发送指令代码
	 */
	void sendcode(){
	    // Called once per tick while sendtype is 2; each call sends at most one chunk.
	    byte [] tmp = new byte [19];
  		if(sendnum < writeText.length()){   		
  			// sendtime 0 reads a glyph and sends its first chunk; 1 sends the rest of a 16-byte
  			// glyph; 2 and 3 send the second and third chunks of a 32-byte glyph.
  			switch(sendtime){
			case 0://发送字符串第i个字符
		    	int progress;
				// If readfont returns 0, the character is skipped.
				byte fonttype = readfont(writeText.getText().toString().substring(sendnum, sendnum+1));
				if(fonttype == 1){//写入数据(16点阵字符)
					// 26-byte frame: 0xcc, 0, XOR seed 0x01, 0x89, 0x15, address high and low, 16
					// glyph bytes, two zeros, XOR byte.
					Send_EN[0] = (byte) (0xcc);
					Send_EN[1] = 0x00;
					Send_EN[2] = 0x01;//sumxor
					Send_EN[3] = (byte) (0x89);
					// 0x15 is 21, the number of bytes after this one (26 minus 5); the 42-byte
					// frame likewise uses 0x25, which is 37.
					Send_EN[4] = 0x15;
                    // Clamped so the address fits the two bytes written next.
                    if(address > 0xffff) address = 0xffff;
					Send_EN[5] = (byte) (address/256);
					Send_EN[6] = (byte) (address%256);
					for(byte j=0; j<16; j++) Send_EN[7+j] = value_EN[j];
					Send_EN[23] = 0x00;
					Send_EN[24] = 0x00;
					/* Compute the sum of all the options bytes */
					Send_EN[25] = 0x00;
					// XOR of bytes 0 to 24 including the 0x01 seed, so the whole 26-byte frame
					// XORs to 0.
					for(byte j=0; j<25; j++) Send_EN[25] = (byte) (Send_EN[25] ^ Send_EN[j]);
					// First chunk is prefix 0x01 plus frame bytes 0 to 17, 19 bytes; bytes 18 to
					// 25 follow on the next tick with prefix 0x08.
					for(byte j=0; j<18; j++) tmp[1+j] = Send_EN[j];
					tmp[0] = 0x01;
		        	BtcSendData(19, tmp);
					sendtime = 1;
				}else if(fonttype == 2){//写入数据(32点阵字符)
					Send_CH[0] = (byte) (0xcc);
					Send_CH[1] = 0x00;
					Send_CH[2] = 0x01;//sumxor
					Send_CH[3] = (byte) (0x89);
					Send_CH[4] = 0x25;
                    if(address > 0xffff) address = 0xffff;
					Send_CH[5] = (byte) (address/256);
					Send_CH[6] = (byte) (address%256);
					for(byte j=0; j<32; j++) Send_CH[7+j] = value_CH[j];
					Send_CH[39] = 0x00;
					Send_CH[40] = 0x00;
					// For 越南文, byte 39 holds the address step: 0x12 (18) when glyph bytes 18 and
					// 19 are both 0xff, otherwise 0x14 (20); case 3 adds it to address instead of
					// 32.
					if(fontstr.compareTo("越南文")==0){
						System.out.println(Integer.toHexString(10));
						System.out.println(Integer.toHexString(value_CH[18]));
						System.out.println(Integer.toHexString(value_CH[19]));
						if((value_CH[18]&0xff)==0xff && (value_CH[19]&0xff)==0xff)
							Send_CH[39] = 0x12;
						else
							Send_CH[39] = 0x14;
					}
					/* Compute the sum of all the options bytes */
					Send_CH[41] = 0x00;
					for(byte j=0; j<41; j++) Send_CH[41] = (byte) (Send_CH[41] ^ Send_CH[j]);
					// The 42-byte frame goes out over three ticks: bytes 0 to 17 with prefix 0x01,
					// 18 to 35 with 0x02, 36 to 41 with 0x06.
					for(byte j=0; j<18; j++) tmp[1+j] = Send_CH[j];
					tmp[0] = 0x01;
		        	BtcSendData(19, tmp);
					sendtime = 2;
				}
				// Percentage done counting this character; for a 4-character text at sendnum 1 it
				// is 2/4*100 = 50.
				progress = (int) (((double) (sendnum+1) / writeText.length()) * 100);
				horizonP.setProgress(progress);
				// A skipped character advances here; the others advance only after their last
				// chunk in case 1 or 3.
				if(fonttype == 0) sendnum += 1;
				break;
			case 1:
				for(byte j=0; j<8; j++) tmp[j+1] = Send_EN[j+18];
				tmp[0] = 0x08;
		       	BtcSendData(9, tmp);
				// A 16-byte glyph takes 16 bytes of device address space.
				address += 16;
				sendnum += 1;
				sendtime = 0;		
				break;
			case 2:	      
				for(byte j=0; j<18; j++) tmp[j+1] = Send_CH[j+18];
				tmp[0] = 0x02;
		       	BtcSendData(19, tmp);
				sendtime = 3;
				break;
			case 3:
				for(byte j=0; j<6; j++) tmp[j+1] = Send_CH[j+36];
				tmp[0] = 0x06;
		       	BtcSendData(7, tmp);
				if(fontstr.compareTo("越南文")==0)
					address += Send_CH[39];/*When address is added,the data length is added*/
				else
					address += 32;
				sendnum += 1;
				sendtime = 0;
				break;
			}
        }
		// Also true at once for empty text, so no glyph is sent and the next tick runs the finish
		// step.
		if(sendnum >= writeText.length()){
			sendtype = 3;
		} 
	}
	
	/**
	 * Sends the 11-byte settings frame, then sets sendtype to 2 so glyph upload starts on the next
	 * tick; does nothing unless sendtype is still 1.
	 */
	void setdisplay(){
	    byte [] tmp = new byte [11];  
		if(sendtype==1) {
			tmp[0] = (byte) (0xcc);
			tmp[1] = 0x00;
			tmp[2] = 0x01;//sumxor
			tmp[3] = (byte) (0x8c);
			tmp[4] = 0x06;
			tmp[5] = 0x01;
			// Byte 6 is the speed value; byte 7 is 0x02 when timecheck is ticked, 0x01 otherwise;
			// byte 4, 0x06, counts the bytes after it.
			tmp[6] = speednum;
			if(timecheck.isChecked()){
				tmp[7] = 0x02;
	        }else{
				tmp[7] = 0x01;
			}
			tmp[8] = 0x00;
			tmp[9] = 0x00;
			/* Compute the sum of all the options bytes */
			tmp[10] = 0;
			// tmp[10] starts at 0 and becomes the XOR of bytes 0 to 9, so the frame XORs to 0.
			for(byte j=0; j<10; j++) tmp[10] = (byte) (tmp[10] ^ tmp[j]);
	        BtcSendData(11, tmp); 
			sendtype = 2;
		}
	}
	
	/**
	 * Builds a 15-byte clock frame from the device's current local time, each field packed as two
	 * BCD digits.
	 */
	void settime(){
		byte [] tmp = new byte [15];  
		tmp[0] = (byte) (0xcc);
		tmp[1] = 0x00;
		tmp[2] = 0x01;//sumxor
		tmp[3] = 0x62;
		tmp[4] = 0x0a;
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
  		// Only the last two year digits are kept; tens go in the high nibble and units in the low,
  		// so minute 45 becomes 0x45 and hour 9 becomes 0x09.
  		year = year%100;
  		byte myear = (byte) (year/10);
  		myear = (byte) (myear<<4);
  		myear = (byte)(myear | year%10);
		tmp[5] = myear;    			
  		// Calendar months count from 0, hence +1.
  		int month = cal.get(Calendar.MONTH)+1;
  		byte mmonth = (byte) (month/10);
  		mmonth = (byte) (mmonth<<4);
  		mmonth = (byte)(mmonth | month%10);
  		tmp[6] = mmonth;

  		int day = cal.get(Calendar.DAY_OF_MONTH);
  		byte mday = (byte) (day/10);
  		mday = (byte) (mday<<4);
  		mday = (byte)(mday | day%10);
  		tmp[7] = mday;
  		
  		int hour = cal.get(Calendar.HOUR_OF_DAY);
  		byte mhour = (byte) (hour/10);
  		mhour = (byte) (mhour<<4);
  		mhour = (byte)(mhour | hour%10);
  		tmp[8] = mhour;
  		
  		int minute = cal.get(Calendar.MINUTE);
  		byte mminute = (byte) (minute/10);
  		mminute = (byte) (mminute<<4);
  		mminute = (byte)(mminute | minute%10);
  		tmp[9] = mminute;
  		
  		int second = cal.get(Calendar.SECOND);
  		byte msecond = (byte) (second/10);
  		msecond = (byte) (msecond<<4);
  		msecond = (byte)(msecond | second%10);
  		tmp[10] = msecond;
  		
  		// Calendar gives 1 for Sunday through 7 for Saturday; this maps Monday to 1 through Sunday
  		// to 7.
  		tmp[11] = (byte)cal.get(Calendar.DAY_OF_WEEK);
  		if(tmp[11]==1)
  			tmp[11] = 7;
  		else
  			tmp[11] -= 1;
  		
  		// Bytes 12 and 13 are zero and tmp[14] starts at 0, then becomes the XOR of bytes 0 to 13.
  		tmp[12] = 0x00;
  		tmp[13] = 0x00;
  		tmp[14] = 0x00;
  		/* Compute the sum of all the options bytes */
  		for(byte j=0; j<14; j++) tmp[14] = (byte) (tmp[14] ^ tmp[j]);
  		BtcSendData(15, tmp);
	}
	
    /**
     * 从字库中读出字模，并在数据中置有效位
     * @param s
     */
    protected byte readfont( String s){
    	// Finds one character's glyph in a file copied by createFile, chosen by fontstr and the
    	// character's encoding; returns 2 after filling value_CH, 1 after filling value_EN, or 0
    	// if any exception occurs, such as a missing file or a negative seek offset.
    	byte [] tmpbuf = new byte [32];
    	byte [] tmpaddr = new byte [4];
    	// Masks from the high bit down; k[n] picks pixel n of an 8-pixel byte.
    	byte [] k = new byte[]{
    	    (byte)0x80,
    	    (byte)0x40,
    	    (byte)0x20,
    	    (byte)0x10,
    	    (byte)0x08,
    	    (byte)0x04,
    	    (byte)0x02,
    	    (byte)0x01, 
    	};
    	String p = getFilesDir().getPath();
		byte result = 0;
		try {
			// The 越南文 file is indexed: a 4-byte little-endian entry per character, from offset
			// 0x18, gives the glyph's offset, of which only the low 16 bits are used.
			if(fontstr.compareTo("越南文")==0){
				char cct;
				int  cc, addr;
				cct = s.charAt(0);
				/* Get the value of the unicode character you want */
				System.out.println((int)cct);
				System.out.println(Integer.toHexString(cct));
				// For 'A' (0x41) the entry is at (0x41 - 0x20) * 4 + 0x18 = 0x9C; characters below
				// 0x20 give a negative offset, so seek throws and the character is skipped.
				cc = ((cct-0x20)*4)+0x18;
				System.out.println(Integer.toHexString(cc));
				p += "/vu16.bin";
				for(byte i=0; i<32; i++){value_CH[i]=0;tmpbuf[i]=0;}
				for(byte i=0; i<4; i++){tmpaddr[i]=0;}
				RandomAccessFile raf2 = new RandomAccessFile(new File(p),"r");
				try {
					raf2.seek(cc);
					raf2.read(tmpaddr);//Data
					//将四个字节组合在一起，只取低16位作为偏移
					addr = (((tmpaddr[3]&0xff)<<24)+((tmpaddr[2]&0xff)<<16)+
							((tmpaddr[1]&0xff)<<8)+(tmpaddr[0]&0xff))&0xffff;
					System.out.println(Integer.toHexString(addr));
					raf2.seek(addr);
					raf2.read(tmpbuf);//Data
				} finally {
					raf2.close();
				}
    			// Transposes the 16x16 glyph from rows to columns: row i is tmpbuf[2i] (left 8
    			// pixels) and tmpbuf[2i+1] (right 8); column j becomes value_CH[2j] for rows 0 to
    			// 7 and value_CH[2j+1] for rows 8 to 15, top row in the high bit. A lone top-left
    			// pixel, tmpbuf[0] = 0x80, sets value_CH[0] to 0x80.
    			for(byte j=0; j<8; j++){
    				for(byte i=0; i<8; i++){
	        			if((tmpbuf[i*2] & k[j]) != 0)
	           				value_CH[j*2] = (byte) (value_CH[j*2] | k[i]);
    				}
    				for(byte i=8; i<16; i++){
	        			if((tmpbuf[i*2] & k[j]) != 0)
	           				value_CH[j*2+1] = (byte) (value_CH[j*2+1] | k[i-8]);
    				}
        		}
    			// Same transpose for columns 8 to 15, taken from the odd bytes of each row.
    			for(byte j=8; j<16; j++){
    				for(byte i=0; i<8; i++){
	        			if((tmpbuf[i*2+1] & k[j-8]) != 0)
	           				value_CH[j*2] = (byte) (value_CH[j*2] | k[i]);
    				}
    				for(byte i=8; i<16; i++){
	        			if((tmpbuf[i*2+1] & k[j-8]) != 0)
	           				value_CH[j*2+1] = (byte) (value_CH[j*2+1] | k[i-8]);
    				}
        		}
    			// Inverting makes lit pixels 0 bits; the lone-pixel example ends as 0x7F in
    			// value_CH[0] and 0xFF in value_CH[1].
    			for(byte j=0; j<32; j++) value_CH[j] = (byte) (value_CH[j]^0xff);//显示0
    			result = 2;
				return result;
			}else if(fontstr.compareTo("韩文")==0){
				// Only characters encoding to more than one byte with a lead byte of at least 0x81
				// are handled here; anything else falls through to the GB2312 lookup below.
				byte [] codes = s.getBytes("Cp949");
				if(codes.length>1){//32位点阵字符
					int  k1,k2,cc;
					k1 = codes[0] & 0xff;//高位
					k2 = codes[1] & 0xff;//低位
					if(k1>=0x81){
					    if((k2>=0x41) && (k2<=0x7e)){//1片
					    	// Each lead byte spans 188 trail values, 62 in 0x41..0x7e then 126 in
					    	// 0x81..0xfe, 32 bytes per glyph plus 0x10; lead 0xB0, trail 0xA1
					    	// gives ((47*188 + 32 + 62) * 32) + 16 = 285776.
					    	cc = (((k1-0x81)*188+(k2-0x41))*32)+0x10;
					    }else if((k2>=0x81) && (k2<=0xfe)){//2片
					    	cc = (((k1-0x81)*188+(k2-0x81)+62)*32)+0x10;
					    }else
					    	cc = 0;
						System.out.println(cc);
						p += "/kcp949.bin";
						for(byte i=0; i<32; i++){value_CH[i]=0;tmpbuf[i]=0;}
						RandomAccessFile raf2 = new RandomAccessFile(new File(p),"r");
						raf2.seek(cc);
						raf2.read(tmpbuf);//Data
						raf2.close();
						
		    			for(byte j=0; j<8; j++){
		    				for(byte i=0; i<8; i++){
			        			if((tmpbuf[i*2] & k[j]) != 0)
			           				value_CH[j*2] = (byte) (value_CH[j*2] | k[i]);
		    				}
		    				for(byte i=8; i<16; i++){
			        			if((tmpbuf[i*2] & k[j]) != 0)
			           				value_CH[j*2+1] = (byte) (value_CH[j*2+1] | k[i-8]);
		    				}
		        		}
		    			for(byte j=8; j<16; j++){
		    				for(byte i=0; i<8; i++){
			        			if((tmpbuf[i*2+1] & k[j-8]) != 0)
			           				value_CH[j*2] = (byte) (value_CH[j*2] | k[i]);
		    				}
		    				for(byte i=8; i<16; i++){
			        			if((tmpbuf[i*2+1] & k[j-8]) != 0)
			           				value_CH[j*2+1] = (byte) (value_CH[j*2+1] | k[i-8]);
		    				}
		        		}
		    			
		    			for(byte j=0; j<32; j++) value_CH[j] = (byte) (value_CH[j]^0xff);//显示0
		    			result = 2;
						return result;
					}
				}
			}
			// The two-byte and single-byte paths below both start from the character's GB2312
			// bytes.
			byte [] codes = s.getBytes("GB2312");			
			if(codes.length>1){//16位点阵字符
				
				int  k1,k2,cc;
				// Negative bytes are made unsigned by adding 256.
				k1 = codes[0];//高位
				if(k1<0) k1 += 256;
				k2 = codes[1];//低位
				if(k2<0) k2 += 256;
				// With both bytes at least 0xa1, glyphs sit in rows of 94: lead 0xB0, trail 0xA1
				// gives (15*94 + 0) * 32 = 45120. Only this case follows fontstr; the other
				// two-byte cases always read gbk16.bin.
				if((k1>=0xa1) && (k2>=0xa1)){
				    cc = (((k1-0xa1)*94+(k2-0xa1)))*32;
					if(fontstr.compareTo("宋体") == 0)
						p += "/gbk16.bin";
					else if(fontstr.compareTo("黑体") == 0)
						p += "/hzk16.bin";
					else if(fontstr.compareTo("微软宋体") ==0)
						p += "/hzk16w.bin";
					else if(fontstr.compareTo("微软黑体") == 0)
						p += "/hzk16ws.bin";
					else
						p += "/gbk16.bin";
				}else{
				    // A lead byte below 0xa1 with trail at least 0xa1 uses 94 slots per lead byte;
				    // every other pair, including trails below 0xa1, uses the 96-slot layout.
				    if((k1<0xa1) && (k2>=0xa1)){//1片
				    	cc = (((k1-0x81)*94+(k2-0xa1)+8836))*32;
				    }else{//1,3片
				    	// Compacts trail bytes into 96 slots: 0x40..0x7e map to 0..62 and
				    	// 0x80..0xa0 to 63..95 (0x80: 128 - 64 - 1 = 63).
				    	k2 = k2-64-k2/128;
				    	cc = (((k1-0x81)*96+k2)+11844)*32;
				    }
				    p += "/gbk16.bin";
				}
				
				for(byte i=0; i<32; i++){value_CH[i]=0;tmpbuf[i]=0;} 
				RandomAccessFile raf2 = new RandomAccessFile(new File(p),"r");
				raf2.seek(cc);
				raf2.read(tmpbuf);//Data
				raf2.close();
    			for(byte j=0; j<8; j++){
    				for(byte i=0; i<8; i++){
	        			if((tmpbuf[i*2] & k[j]) != 0)
	           				value_CH[j*2] = (byte) (value_CH[j*2] | k[i]);
    				}
    				for(byte i=8; i<16; i++){
	        			if((tmpbuf[i*2] & k[j]) != 0)
	           				value_CH[j*2+1] = (byte) (value_CH[j*2+1] | k[i-8]);
    				}
        		}
    			for(byte j=8; j<16; j++){
    				for(byte i=0; i<8; i++){
	        			if((tmpbuf[i*2+1] & k[j-8]) != 0)
	           				value_CH[j*2] = (byte) (value_CH[j*2] | k[i]);
    				}
    				for(byte i=8; i<16; i++){
	        			if((tmpbuf[i*2+1] & k[j-8]) != 0)
	           				value_CH[j*2+1] = (byte) (value_CH[j*2+1] | k[i-8]);
    				}
        		}
    			for(byte j=0; j<32; j++) value_CH[j] = (byte) (value_CH[j]^0xff);//显示0
    			result = 2;
			}else{//8位点阵字符
				// Single-byte path: a 16-byte glyph, 8 pixels wide and 16 rows tall, one byte per
				// row, stored at code * 16, so 'A' (0x41) is read from 1040. A byte above 0x7f is
				// negative here, so seek throws and the character is skipped.
				tmpbuf = new byte [16];
				for(byte i=0; i<16; i++){value_EN[i]=0;tmpbuf[i]=0;} 
				if((fontstr.compareTo("宋体") == 0) || (fontstr.compareTo("微软宋体") == 0))
					p += "/asc16s.bin";
				else
					p += "/asc16.bin";
				int cc = codes[0];
				cc = cc * 16;
				RandomAccessFile raf2 = new RandomAccessFile(new File(p),"r");
				
				raf2.seek(cc);//Addr
				raf2.read(tmpbuf);//Data
				raf2.close();
    			// Same transpose into 8 columns: value_EN[2j] holds rows 0 to 7 of column j,
    			// value_EN[2j+1] rows 8 to 15.
    			for(byte j=0; j<8; j++){
    				for(byte i=0; i<8; i++){
	        			if((tmpbuf[i] & k[j]) != 0)
	           				value_EN[j*2] = (byte) (value_EN[j*2] | k[i]);
    				}
    				for(byte i=8; i<16; i++){
	        			if((tmpbuf[i] & k[j]) != 0)
	           				value_EN[j*2+1] = (byte) (value_EN[j*2+1] | k[i-8]);
    				}
        		}
    			for(byte j=0; j<16; j++) value_EN[j] = (byte) (value_EN[j]^0xff);//显示0
    			result = 1;
			}
		} catch (Exception e) {
			// Failures are only logged; result stays 0 and sendcode skips the character.
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * 创建文件目录
	 */
    private void createFile()
    {
    	// Copies each of eight font resources into getFilesDir() only when no file of that name
    	// exists yet, so later launches reuse the copies; readfont opens them by these exact
    	// names.
    	byte [] buffer;
    	String p = getFilesDir().getPath();
    	try 
    	{
    		File destDir = new File(p);
    		if (!destDir.exists()) 
    		{		   
    			if (!destDir.mkdirs()) 
    			{		    
	    			System.out.println("创建目录失败");
    			} 
    		}
	        // Each copy reads in chunks sized by available(); one catch at the end covers all
	        // eight, so an exception on one file skips every file after it.
	        p += "/asc16.bin"; 
    		File asc16File = new File(p);
	        if(!asc16File.exists()){
    			InputStream asc16Input = getResources().openRawResource(R.raw.asc16);
	    		FileOutputStream asc16Output = new FileOutputStream(asc16File);
	    		buffer = new byte[asc16Input.available()];  
				int count;  
				while ((count = asc16Input.read(buffer)) > 0) {  
					asc16Output.write(buffer, 0, count);  
				} 	    			
	    		asc16Output.close();
	    		asc16Input.close();
    		}
	        // Drops the last file name to get back to the directory before appending the next one.
	        p = p.substring(0, p.lastIndexOf("/"));
	        p += "/asc16s.bin"; 
    		File asc16sFile = new File(p);
	        if(!asc16sFile.exists()){
    			InputStream asc16sInput = getResources().openRawResource(R.raw.asc16s);
	    		FileOutputStream asc16sOutput = new FileOutputStream(asc16sFile);
	    		buffer = new byte[asc16sInput.available()];  
				int count;  
				while ((count = asc16sInput.read(buffer)) > 0) {  
					asc16sOutput.write(buffer, 0, count);  
				} 	    			
	    		asc16sOutput.close();
	    		asc16sInput.close();
    		}	        
	        p = p.substring(0, p.lastIndexOf("/"));
	        p += "/gbk16.bin"; 
    		File gbk16File = new File(p);
	        if(!gbk16File.exists()){
    			InputStream gbk16Input = getResources().openRawResource(R.raw.gbk16);
	    		FileOutputStream gbk16Output = new FileOutputStream(gbk16File);
	    		buffer = new byte[gbk16Input.available()];  
				int count;  
				while ((count = gbk16Input.read(buffer)) > 0) {  
					gbk16Output.write(buffer, 0, count);  
				} 	    			
	    		gbk16Output.close();
	    		gbk16Input.close();
    		}	        
	        p = p.substring(0, p.lastIndexOf("/"));
	        p += "/hzk16.bin"; 
    		File hzk16File = new File(p);
	        if(!hzk16File.exists()){
    			InputStream hzk16Input = getResources().openRawResource(R.raw.hzk16);
	    		FileOutputStream hzk16Output = new FileOutputStream(hzk16File);
	    		buffer = new byte[hzk16Input.available()];  
				int count;  
				while ((count = hzk16Input.read(buffer)) > 0) {  
					hzk16Output.write(buffer, 0, count);  
				} 	    			
	    		hzk16Output.close();
	    		hzk16Input.close();
    		}	        
	        p = p.substring(0, p.lastIndexOf("/"));
	        p += "/hzk16w.bin"; 
    		File hzk16wFile = new File(p);
	        if(!hzk16wFile.exists()){
    			InputStream hzk16wInput = getResources().openRawResource(R.raw.hzk16w);
	    		FileOutputStream hzk16wOutput = new FileOutputStream(hzk16wFile);
	    		buffer = new byte[hzk16wInput.available()];  
				int count;  
				while ((count = hzk16wInput.read(buffer)) > 0) {  
					hzk16wOutput.write(buffer, 0, count);  
				} 	    			
	    		hzk16wOutput.close();
	    		hzk16wInput.close();
    		}	        
	        p = p.substring(0, p.lastIndexOf("/"));
	        p += "/hzk16ws.bin"; 
    		File hzk16wsFile = new File(p);
	        if(!hzk16wsFile.exists()){
    			InputStream hzk16wsInput = getResources().openRawResource(R.raw.hzk16ws);
	    		FileOutputStream hzk16wsOutput = new FileOutputStream(hzk16wsFile);
	    		buffer = new byte[hzk16wsInput.available()];  
				int count;  
				while ((count = hzk16wsInput.read(buffer)) > 0) {  
					hzk16wsOutput.write(buffer, 0, count);  
				} 	    			
	    		hzk16wsOutput.close();
	    		hzk16wsInput.close();
    		}	        
	        p = p.substring(0, p.lastIndexOf("/"));
	        p += "/kcp949.bin"; 
    		File kcp949File = new File(p);
	        if(!kcp949File.exists()){
    			InputStream kcp949Input = getResources().openRawResource(R.raw.kcp949);
	    		FileOutputStream kcp949Output = new FileOutputStream(kcp949File);
	    		buffer = new byte[kcp949Input.available()];  
				int count;  
				while ((count = kcp949Input.read(buffer)) > 0) {  
					kcp949Output.write(buffer, 0, count);  
				} 	    			
	    		kcp949Output.close();
	    		kcp949Input.close();
    		}	        
	        p = p.substring(0, p.lastIndexOf("/"));
	        p += "/vu16.bin"; 
    		File vu16File = new File(p);
	        if(!vu16File.exists()){
    			InputStream vu16Input = getResources().openRawResource(R.raw.vu16);
	    		FileOutputStream vu16Output = new FileOutputStream(vu16File);
	    		buffer = new byte[vu16Input.available()];  
				int count;  
				while ((count = vu16Input.read(buffer)) > 0) {  
					vu16Output.write(buffer, 0, count);  
				} 	    			
	    		vu16Output.close();
	    		vu16Input.close();
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}; 
    }
    
	/**
	 * 把字符串写入文本文件
	 * @param  msg
	 * @param  num
	 */ 
    
	public void writeTxtToFile(String[] msg, byte num) {  
        // Rewrites con.txt from the first num entries of msg, each followed by CRLF, encoded with
        // the platform default charset.
        String p = getFilesDir().getPath();
		p = p + "/con.txt";
		
	    try {
			File file = new File(p);
	        if (!file.exists()) {
	            Log.i("TestFile",
	                    "Create the file:" + p);
	            file.getParentFile().mkdirs();
	            file.createNewFile();
	        }
	        RandomAccessFile mm = new RandomAccessFile(file, "rw");
	        mm.seek(0);

	        for(byte i=0; i<num; i++){
	        	mm.write(msg[i].getBytes());
	        	mm.write("\r\n".getBytes());
	        }
	        // Truncates at the end of the new content so lines left from a longer earlier file are
	        // dropped.
	        mm.setLength(mm.getFilePointer());
	        mm.close();	        
	    } catch (Exception e) {
	        Log.i("TestFile",
	                "Error on write File:" + e);
		    } 
	}

	/**
	 * 按行读取con.txt文件内容存入数组，返回行数
	 **/ 
 	public byte getFileContent(String[] OPS) {    
	    // Reads con.txt line by line into OPS and returns the count, 0 if the file is missing.
	    // After each line the next slot is set to "", so OPS needs room for one more than the
	    // lines read; the count is a byte.
	    byte al = 0;     
        String p = getFilesDir().getPath();
		p = p + "/con.txt";
	    File file = new File(p);    
	    if ((!file.isDirectory())&&(file.getName().endsWith("txt"))) {
            try {    
                InputStream instream = new FileInputStream(file);    
                    if (instream != null)     
                    {    
                        InputStreamReader inputreader    
                        = new InputStreamReader(instream, "UTF-8");    
                        BufferedReader buffreader = new BufferedReader(inputreader);    
                        String line = "";    
                        //分行读取    
                        OPS[0] = "";  
                        while (( line = buffreader.readLine()) != null) {    
                        	OPS[al] = line; 
                            al ++;    
                            OPS[al] = "";
                        }                                 
                        instream.close();    
                    }    
            } catch (FileNotFoundException e) {    
                Log.d("TestFile", "The File doesn't not exist.");    
            } catch (Exception e) {    
                Log.d("TestFile", e.getMessage());    
            }    
	    }
	    return al;    
 	}
 
    /**
     *  保存当前设备信息
     */
    void savedname(){
    	// Stores the displayed device as DeviceScanActivity.bluetoothAddress + name + number on
    	// one line of con.txt, only when name or number differs from the onCreate values, the name
    	// is not empty and the number has 7 characters.
    	String dn= writeDname.getText().toString();
    	String da= writeNum.getText().toString();
    	if((dn.compareTo(doorname1)!=0)||(da.compareTo(doornum1)!=0)){
	        if((dn.compareTo("")!=0) && (da.length()==7)){
	    		String []ss = new String [105];
	    		byte numt0 = getFileContent(ss);
	    		byte i = 0;
	    		for(i=0; i<numt0; i++){
	    			// Reached only when 101 lines were read and none of the first 100 matched: i
	    			// and numt0 both become 101 so the overwrite path below is taken.
	    			if(i>=100){
	    				numt0 = 101;
	    				i = 101;
	    				break;
	    			}
	    			// The first 17 characters of a line are the stored address; a match replaces
	    			// that line in place and keeps the line count.
	    			if((ss[i].substring(0, 17)).compareTo(DeviceScanActivity.bluetoothAddress)==0){
	    				ss[i] = DeviceScanActivity.bluetoothAddress+writeDname.getText().toString()+da;
	    				break;
	    			}
	    		}
	    		// No match, so the record is added.
	    		if(i==numt0){
	    			numt0 = (byte) (numt0+1);
	    			if(numt0==101){
	    				ss[0] = DeviceScanActivity.bluetoothAddress+writeDname.getText().toString()+da;
	    				ss[100] = String.valueOf(1);
	    				numt0 = 101;
	    			}else if(numt0<=101){
	    				// Fewer than 100 records: append at the old count.
	    				i = (byte) (numt0-1);
	    				ss[i] = DeviceScanActivity.bluetoothAddress+writeDname.getText().toString()+da;
	    			}else{
	    				i = (byte) Integer.parseInt(ss[100]);
	    				ss[i] = DeviceScanActivity.bluetoothAddress+writeDname.getText().toString()+da;
	    				if(i>=99)
	    					i = 0;
	    				else
	    					i = (byte) (i+1);
	    				ss[100] = String.valueOf(i);
	    				numt0 = 101;
	    			}
	    		}
	    		// Writes numt0 lines: 101 once the index line exists, otherwise one per record.
	    		writeTxtToFile(ss, numt0);//把输入框内容存入文件	
	    	}
    	}
    }
    
    /**
     * 在调用其他activity窗口返回显示
     */
    protected void onResume() {
    	// Re-enables the change button disabled in onCButtonClicked, including on return from the
    	// scan activity.
    	super.onResume();   
    	changeButton.setEnabled(true);
    }
    
    /**
     * Cancelling the timer stops further ticks, so no more frames are posted after the activity is
     * gone.
     */
    public void onDestroy() { // upon destroy
        super.onDestroy();
        timer.cancel();
    }           
    
}
