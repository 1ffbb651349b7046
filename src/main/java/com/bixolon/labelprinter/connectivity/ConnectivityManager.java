/*
 * Routes label-printer discovery, connection and output through one of four transports: classic
 * Bluetooth, Bluetooth LE, WLAN or USB. Each connect overload creates or reuses the service object
 * for its transport and records the transport in mConnectivity, which isConnected, disconnect and
 * write then switch on. Results reach the caller only as handler messages: what 5 carries a
 * "toast" string, 7 a set of paired Bluetooth printers or null, and 10 a set of USB printers or
 * null. A connect call must come before write, which expects the service for the current transport
 * to exist.
 */
package com.bixolon.labelprinter.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bixolon.labelprinter.service.PrinterHandler;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class ConnectivityManager {
	private static final String TAG = "ConnectivityManager";
	private static final boolean D = false;

	// Member fields
	private enum Connectivity {
		CONNECT_NONE, CONNECT_BLUETOOTH, CONNECT_BLUETOOTH_LE, CONNECT_WLAN, CONNECT_USB,
	};

	/**
	 * Transport chosen by the last connect call; it starts as CONNECT_NONE and disconnect returns
	 * it there, after which write and isConnected do nothing for any service.
	 */
	private Connectivity mConnectivity;

	private Context mContext;
	private Handler mHandler;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothService mBluetoothService = null;
	private BluetoothLEService mBluetoothLEService = null;
	private WiFiService mWifiService = null;
	private UsbService mUsbService = null;
	private BroadcastThread mBroadcastThread;

	// Constructors
	public ConnectivityManager(Context context, PrinterHandler handler) {
		mContext = context;
		mHandler = handler;
		mConnectivity = Connectivity.CONNECT_NONE;
	}

	/*****************************************************************************
	 *
	 * Bluetooth
	 *
	 *****************************************************************************/
	public void connect(String address, int version){
		// Version 0 takes the classic Bluetooth path; any other value builds a fresh BLE service,
		// disconnecting and discarding an earlier one first.
		if(version == 0)
			connect(address);
		else{
			if(mBluetoothLEService != null){
				mBluetoothLEService.disconnect();
				mBluetoothLEService = null;
			}
			mBluetoothLEService = new BluetoothLEService(mContext,mHandler);
			try {
				// The transport is set before the attempt, so it stays CONNECT_BLUETOOTH_LE even
				// when connect throws; the exceptions are only printed, and the caller learns
				// nothing from the return.
				mConnectivity = Connectivity.CONNECT_BLUETOOTH_LE;
				mBluetoothLEService.connect(address);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
	}
	
	public void connect(String address) {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Without an adapter only the toast is sent, and the current transport and its service
		// stay as they were.
		if (mBluetoothAdapter == null) {
			// Device does not support Bluetooth; send a toast message (5)
			Message msg = mHandler.obtainMessage(5);
			Bundle bundle = new Bundle();
			bundle.putString("toast", "Bluetooth is not available");
			msg.setData(bundle);
			mHandler.sendMessage(msg);
			return;
		}

		// With Bluetooth off this method does nothing and sends no message. disconnect clears
		// mBluetoothService only when classic Bluetooth is the current transport, so the stop
		// below catches a service left over while another transport was current.
		if (mBluetoothAdapter.isEnabled()) {
			disconnect();
			if (mBluetoothService != null)
				mBluetoothService.stop();
			mBluetoothService = new BluetoothService(mContext, mHandler);

			// State 0: no connection
			if ((mBluetoothService != null)
					&& (mBluetoothService.getState() == 0)) {
				// Set only when the fresh service reports state 0. On API level 8 (FROYO) or lower
				// the device is connected with secure true, on later levels with secure false.
				mConnectivity = Connectivity.CONNECT_BLUETOOTH;
				// Attempt to connect to the device
				if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.FROYO)
					connectDevice(address, true);
				else
					connectDevice(address, false);
			}
		}
	}

	/**
	 * Every path sends exactly one message 7, whose object is either a non-empty set of printers
	 * or null.
	 */
	public void findBluetoothPrinters() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth; send a toast (5) and an empty result (7)
			Message msg = mHandler.obtainMessage(5);
            Bundle bundle = new Bundle();
            bundle.putString("toast", "Bluetooth is not available");
            msg.setData(bundle);
            mHandler.sendMessage(msg);
            mHandler.obtainMessage(7, null).sendToTarget();
            return;
		}
		
		// If BT is not on, report it and send an empty result
        if (!mBluetoothAdapter.isEnabled()) {
            // Here message 7 is sent before the toast, the reverse of the order used when there is
            // no adapter.
            Message msg = mHandler.obtainMessage(5);
            Bundle bundle = new Bundle();
            bundle.putString("toast", "Requested that Bluetooth be enabled");
            mHandler.obtainMessage(7, null).sendToTarget();
            msg.setData(bundle);
            mHandler.sendMessage(msg);
            return;
        }
		
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

		// If there are paired devices
		HashSet<BluetoothDevice> pairedPrinters = new HashSet<BluetoothDevice>();
		if (pairedDevices.size() > 0) {
			// Loop through paired devices
			for (BluetoothDevice device : pairedDevices) {
				// Keep paired devices whose MAC address has a printer prefix
				String address = device.getAddress();
				// A bonded device counts as a printer only if its address starts with one of three
				// fixed prefixes; for example "74:F0:..." is kept and "00:11:..." is dropped.
				if(address.startsWith("00:10")
						|| address.startsWith("74:F0")
						|| address.startsWith("00:15"))
					pairedPrinters.add(device);
			}
		}

		// An empty result is sent as null rather than an empty set, so receivers must test for
		// null.
		if (pairedPrinters.size() > 0) {
			// If there are paired printers, send pairedPrinters to handler
			mHandler.obtainMessage(7, pairedPrinters).sendToTarget();
		} else {
			// If there are no paired printers, send null to handler
			mHandler.obtainMessage(7, null).sendToTarget();
		}
	}
	
	/**
	 * A null address connects to every bonded device with a printer prefix, each through the same
	 * mBluetoothService in turn. A given address is upper-cased, so "aa:bb:cc:dd:ee:ff" and
	 * "AA:BB:CC:DD:EE:FF" name the same device.
	 */
	private void connectDevice(String address, boolean secure) {
		// If there is no received MAC address, identify paired printers
		if (null == address) {
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			if (pairedDevices.size() > 0) {
				// Loop through paired devices
				for (BluetoothDevice device : pairedDevices) {
					// Connect to paired devices whose MAC address has a printer prefix
					String macAddressOfDevice = device.getAddress();
					if (macAddressOfDevice.startsWith("00:10")
							|| macAddressOfDevice.startsWith("74:F0")
							|| macAddressOfDevice.startsWith("00:15"))
						mBluetoothService.connect(device, secure);
				}
			} else {
				return;
			}
		} else {
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address.toUpperCase(Locale.getDefault()));
			mBluetoothService.connect(device, secure);
		}
	}

	/*****************************************************************************
	 *
	 * WLAN
	 *
	 *****************************************************************************/
	public void findNetworkPrinters(int timeout) {
		// Any earlier discovery thread has its mStop flag set and its reference dropped, so only
		// the new thread, with the new timeout, is held here.
		if (mBroadcastThread != null) {
			mBroadcastThread.mStop = true;
			mBroadcastThread = null;
		}		
		
		mBroadcastThread = new BroadcastThread(mHandler, timeout);
		mBroadcastThread.start();
	}
	
	/**
	 * Returns silently if no WifiManager is available. A WiFiService is created only when Wi-Fi is
	 * on and none exists, while an existing one is reused. Unlike the classic Bluetooth path, no
	 * disconnect happens here, so a service from another transport is not stopped.
	 */
	public void connect(String address, int port, int timeout) {
		WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		if (wifi == null) {
			return;
		}
		
		if (wifi.isWifiEnabled() && mWifiService == null) {
			mWifiService = new WiFiService(mHandler);
		}

		// State 0: no connection
		if ((mWifiService != null) && (mWifiService.getState() == 0)) {
			mConnectivity = Connectivity.CONNECT_WLAN;
			// Runs only when the service reports state 0, so a call while a connection is in
			// progress or established does nothing; start precedes connect on each attempt.
			mWifiService.start();
			mWifiService.connect(address, port, timeout);
		}
	}

	/*****************************************************************************
	 *
	 * USB
	 *
	 *****************************************************************************/

	public void findUsbPrinters() {
		// Class 7, subclass 1, protocol 2 is the USB printer class with a bidirectional interface.
		// The HashSet keeps a device with several matching interfaces only once.
		UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		HashSet<UsbDevice> usbDeviceList = new HashSet<UsbDevice>();

		for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
			// If device is a printer
			int nInterfaces = usbDevice.getInterfaceCount();
			for (int nIndex = 0; nIndex < nInterfaces; nIndex++) {
				UsbInterface usbInterface = usbDevice.getInterface(nIndex);
				if (usbInterface.getInterfaceClass() == 7
						&& usbInterface.getInterfaceSubclass() == 1
						&& usbInterface.getInterfaceProtocol() == 2) {
					usbDeviceList.add(usbDevice);
				}
			}
		}

		// Message 10: USB enumeration result
		if (usbDeviceList.size() > 0)
			mHandler.obtainMessage(10, usbDeviceList).sendToTarget();
		else
			mHandler.obtainMessage(10, null).sendToTarget();
	}

	public void connect(UsbDevice usbDevice) {
		// Below API level 12 (HONEYCOMB_MR1) the call does nothing, so the transport is not
		// changed. An existing UsbService is reused rather than replaced.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1){
			if(mUsbService == null)
				mUsbService = new UsbService(mHandler);
			
			if(mUsbService != null){
				mConnectivity = Connectivity.CONNECT_USB;
				mUsbService.connect((UsbManager)mContext.getSystemService(Context.USB_SERVICE), usbDevice, null);
			}
		}
	}

	/**
	 * Same as the overload above, but it passes null as the device.
	 */
	public void connect() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1){
			if(mUsbService == null)
				mUsbService = new UsbService(mHandler);
			
			if(mUsbService != null){
				mConnectivity = Connectivity.CONNECT_USB;
				mUsbService.connect((UsbManager)mContext.getSystemService(Context.USB_SERVICE), null, null);
			}
		}
	}

	/*****************************************************************************
	 *
	 * Common
	 *
	 *****************************************************************************/

	public boolean isConnected() {
		// Stays 0 for CONNECT_NONE or a missing service, so the result is true only when the
		// current transport's service reports state 2.
		int nState = 0;

		switch (mConnectivity) {
			case CONNECT_BLUETOOTH:
				if (mBluetoothService != null)
					nState = mBluetoothService.getState();
				break;
			case CONNECT_BLUETOOTH_LE:
				if(mBluetoothLEService != null)
					nState = mBluetoothLEService.getState();
				break;
			case CONNECT_WLAN:
				if (mWifiService != null)
					nState = mWifiService.getState();
				break;
			case CONNECT_USB:
				if (mUsbService != null)
					nState = mUsbService.getState();
				break;
			default:
				break;
		}

		// State 2: connected
		if (nState == 2) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Stops and clears only the current transport's service. A second call does nothing more,
	 * since the transport is already CONNECT_NONE.
	 */
	public void disconnect() {
		switch (mConnectivity) {
			case CONNECT_BLUETOOTH:
				if (mBluetoothService != null) {
					mBluetoothService.stop();
					mBluetoothService = null;
				}
				break;
			case CONNECT_BLUETOOTH_LE:
				if(mBluetoothLEService != null){
					mBluetoothLEService.stop();
					mBluetoothLEService = null;
				}
				break;
			case CONNECT_WLAN:
				if (mWifiService != null) {
					mWifiService.stop();
					mWifiService = null;
				}
				break;
			case CONNECT_USB:
				if (mUsbService != null) {
					mUsbService.stop();
					mUsbService = null;
				}
				break;
			default:
				break;
		}
		mConnectivity = Connectivity.CONNECT_NONE;
	}

	public void write(String buffer) {
		// getBytes uses the platform default charset, so any non-ASCII text is encoded by that
		// charset. A null buffer throws here, before the null check in write(byte[]).
		write(buffer.getBytes());
	}

	public void write(byte[] command) {
		if (command != null) {
			// Null commands and the CONNECT_NONE state are ignored without any message to the
			// handler.
			switch (mConnectivity) {
				case CONNECT_BLUETOOTH:
					mBluetoothService.write(command);
					break;
				case CONNECT_BLUETOOTH_LE:
					mBluetoothLEService.write(command);
					break;
				case CONNECT_WLAN:
					mWifiService.write(command);
					break;
				case CONNECT_USB:
					mUsbService.write(command);
					break;
				default:
					break;
			}
		}
	}
}
