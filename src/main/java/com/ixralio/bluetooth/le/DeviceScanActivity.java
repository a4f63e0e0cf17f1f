/*
 * Scans for Bluetooth LE devices, lists each one once, and on a tap connects to it and opens
 * BTCSendActivity. The click handler stops the scan, looks the address up in con.txt for a saved
 * name and seven-digit number, and starts the GATT connection. The callback then discovers
 * services and opens the send screen only when discovery succeeds, after which writeChar6 writes
 * through the static connection.
 */
package com.ixralio.bluetooth.le;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.UUID;

/**
 * 扫描蓝牙LE设备，选中后连接并打开发送界面
 */
public class DeviceScanActivity extends ListActivity {
	public static String devname, dnum, bluetoothAddress;
	public static ArrayAdapter<BluetoothDevice> mLeDeviceListAdapter;
	/**
	 * The current connection, replaced on each tap; writeChar6 needs it connected with services
	 * discovered.
	 */
	public static BluetoothGatt mBLE;
	static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	static final UUID CHAR6 = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
	private BluetoothAdapter mBluetoothAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLeDeviceListAdapter = new ArrayAdapter<BluetoothDevice>(this, android.R.layout.simple_list_item_1) {
			//显示设备名称和地址
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				BluetoothDevice device = getItem(position);
				view.setText(device.getName() + "\n" + device.getAddress());
				return view;
			}
		};
		setListAdapter(mLeDeviceListAdapter);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				public void run() {
					// getPosition compares with equals, which for BluetoothDevice goes by address,
					// so a device advertising again is not added twice.
					if (mLeDeviceListAdapter.getPosition(device) < 0)
						mLeDeviceListAdapter.add(device);
				}
			});
		}
	};

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		BluetoothDevice device = mLeDeviceListAdapter.getItem(position);
		// Scanning stops first, so the list no longer grows once a device is chosen.
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		bluetoothAddress = device.getAddress();
		devname = device.getName();
		dnum = "";
		//con.txt每行为地址、门名字和7位门编号
		try {
			BufferedReader reader = new BufferedReader(new FileReader(new File(getFilesDir(), "con.txt")));
			String line;
			while ((line = reader.readLine()) != null) {
				// A line needs 17 address characters plus 7 digits; "11:22:33:44:55:66前门7654321"
				// gives name "前门" and number "7654321". Shorter lines are skipped, and a later
				// match overrides an earlier one.
				if (line.length() >= 24 && line.startsWith(bluetoothAddress)) {
					devname = line.substring(17, line.length() - 7);
					dnum = line.substring(line.length() - 7);
				}
			}
			reader.close();
		} catch (Exception e) {
		}
		// A missing or unreadable con.txt keeps the scanned name and an empty number; the
		// connection is made either way.
		mBLE = device.connectGatt(this, false, mGattCallback);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED)
				gatt.discoverServices();
		}

		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Waiting for discovery means the service writeChar6 looks up exists before the send
			// screen can write.
			if (status == BluetoothGatt.GATT_SUCCESS)
				startActivity(new Intent(DeviceScanActivity.this, BTCSendActivity.class));
		}
	};

	/**
	 * 向Char6写入数据
	 */
	public static void writeChar6(byte[] data) {
		BluetoothGattService service = mBLE.getService(SERVICE);
		BluetoothGattCharacteristic c = service.getCharacteristic(CHAR6);
		c.setValue(data);
		mBLE.writeCharacteristic(c);
	}
}
