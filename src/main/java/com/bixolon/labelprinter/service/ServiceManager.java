/*
 * Front end over the connectivity layer. It creates the PrinterHandler, gives it to the
 * ConnectivityManager as the receiver of connection events and data, and forwards discovery,
 * connect, disconnect and write calls. Commands whose reply must be parsed go through the
 * executeCommand overloads that take a process number. These set the handler's current process
 * before writing, so the reply reaches the right parser. The class also holds per-connection state
 * read by the handler and callers: code page, response length, and the model name and width in
 * inches that setPrinterModel decodes from the printer's reply.
 */
package com.bixolon.labelprinter.service;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;

import com.bixolon.labelprinter.connectivity.ConnectivityManager;
import com.bixolon.labelprinter.utility.Command;

import java.nio.ByteBuffer;

public class ServiceManager {
	public static final boolean		D			= false;
	public static final String		TAG			= "ServiceManager";

	private ConnectivityManager		mConnectivityManager;
	private PrinterHandler			mPrinterHandler;
	private Context					mContext;

	/**
	 * Starts at 6 and is set to -1 by disconnect; the value is only stored and returned here.
	 */
	private int						mCodePage	= 6;
	/**
	 * Empty means no recognized model; PrinterHandler compares against "" to decide whether to
	 * report failure or disconnect.
	 */
	private String					mPrinterModel = "";
	/**
	 * Width in inches of the recognized model, 0 when none.
	 */
	private int						mPrinterInch = 0;
	private int						mPrintSpeed;
	private int						mPrintDensity;
	/**
	 * Read by PrinterHandler for process 7 replies; a value that is 0, negative or not shorter
	 * than the chunk leaves the chunk whole.
	 */
	private int						mResponseLength;

	/**
	 * A null looper gives a handler bound to the calling thread's looper. The handler is built
	 * first because the ConnectivityManager receives it at construction.
	 */
	public ServiceManager(Context context, Handler mHandler, Looper looper) {
		mContext = context;
		if (looper == null)
			mPrinterHandler = new PrinterHandler(this, mContext, mHandler);
		else
			mPrinterHandler = new PrinterHandler(this, mContext, mHandler, looper);

		mConnectivityManager = new ConnectivityManager(mContext, mPrinterHandler);
	}

	public void findBluetoothPrinters() {
		mConnectivityManager.findBluetoothPrinters();
	}

	public void findNetworkPrinters(int timeout) {
		mConnectivityManager.findNetworkPrinters(timeout);
	}

	public void findUsbPrinters() {
		mConnectivityManager.findUsbPrinters();
	}

	public void connect(String address) {
		mConnectivityManager.connect(address);
	}

	public void connect(String address, int type) {
		mConnectivityManager.connect(address, type);
	}

	public void connect(String address, int port, int timeout) {
		mConnectivityManager.connect(address, port, timeout);
	}

	public void connect(UsbDevice usbDevice) {
		mConnectivityManager.connect(usbDevice);
	}

	public void connect() {
		mConnectivityManager.connect();
	}

	public boolean isConnected() {
		return mConnectivityManager.isConnected();
	}

	public void disconnect() {
		// Resetting the process to 0 before closing makes the handler drop any late reply bytes.
		mCodePage = -1;
		mPrinterHandler.setCurrentProcess(0);
		mConnectivityManager.disconnect();
	}

	public int getCodePage() {
		return mCodePage;
	}

	public void setCodePage(int codePage) {
		this.mCodePage = codePage;
	}

	int getPrintSpeed() {
		return mPrintSpeed;
	}

	void setPrintSpeed(int printSpeed) {
		mPrintSpeed = printSpeed;
	}

	int getPrintDensity() {
		return mPrintDensity;
	}

	void setPrintDenstiy(int printDenstiy) {
		mPrintDensity = printDenstiy;
	}

	public int getResponseLength() {
		return mResponseLength;
	}

	public void setResponseLength(int responseLength) {
		mResponseLength = responseLength;
	}

	/**
	 * Raw write with no terminator and no change to the handler's process.
	 */
	public void bytesWrite(byte[] bytes) {
		mConnectivityManager.write(bytes);
	}

	public void executeCommand(String command, boolean getResponse) {
		executeCommand(command.getBytes(), getResponse);
	}

	/**
	 * Appends the terminator and writes. The handler's process is left as it is, so a reply is
	 * parsed under whatever process is already set, or dropped if that is 0.
	 */
	public void executeCommand(byte[] bytes, boolean getResponse) {
		ByteBuffer byteBuffer = ByteBuffer.allocate(bytes.length + Command.TERMINATER.getBytes().length);
		byteBuffer.put(bytes);
		byteBuffer.put(Command.TERMINATER.getBytes());

		mConnectivityManager.write(byteBuffer.array());
	}

	public void executeCommand(int process, String command) {
		executeCommand(process, command.getBytes());
	}

	/**
	 * Only process 7 is handled; any other number writes nothing.
	 */
	public void executeCommand(int process, byte[] bytes) {
		switch (process) {
			case 7:
				ByteBuffer byteBuffer = ByteBuffer.allocate(bytes.length + 2);

				byteBuffer.put(bytes);
				byteBuffer.put(Command.TERMINATER.getBytes());

				// Setting the process before the write keeps a fast reply from reaching the
				// handler while it is still 0 and being dropped.
				mPrinterHandler.setCurrentProcess(process);
				mConnectivityManager.write(byteBuffer.array());
				break;
		}
	}

	/**
	 * Each case sets the process, then writes a fixed query. The handler keeps 1 byte of a process
	 * 3 reply and 2 bytes of a process 4 reply, and reads process 5 and 6 replies as CR-terminated
	 * lines. Any other process writes nothing.
	 */
	public void executeCommand(int process, int mode) {
		switch (process) {
			case 3:
				mPrinterHandler.setCurrentProcess(process);
				mConnectivityManager.write("^cu" + Command.TERMINATER);
				break;
			case 4:
				mPrinterHandler.setCurrentProcess(process);
				mConnectivityManager.write("^cp" + Command.TERMINATER);
				break;
			case 5:
				mPrinterHandler.setCurrentProcess(process);
				// Process 5 is the query PrinterHandler sends on connection; its reply is decoded
				// by setPrinterModel while the model flag is set.
				mConnectivityManager.write("^PI0" + Command.TERMINATER);
				break;
			case 6:
				mPrinterHandler.setCurrentProcess(process);
				mConnectivityManager.write("^PI2" + Command.TERMINATER);
				break;
		}
	}

	
	/**
	 * Sent to the UI in arg2 of the successful model report.
	 */
	public int getPrinterInch()
	{
		return mPrinterInch;
	}
	
	public String getPrinterModel() {
		return mPrinterModel;
	}

	/**
	 * Matches by substring, so a reply with extra text around the name still matches, and the
	 * first branch whose substring occurs wins. Text with none of the listed substrings, including
	 * "", sets the model to "" and the width to 0.
	 */
	void setPrinterModel(String printerModel)
	{
		if (printerModel.indexOf("SLP-T400") >= 0)
		{
			mPrinterModel = "SLP-T400";
			mPrinterInch = 4;
		}
		else if (printerModel.indexOf("SLP-D400") >= 0)
		{
			mPrinterModel = "SLP-D400";
			mPrinterInch = 4;
		}
		else if (printerModel.indexOf("SLP-T403") >= 0)
		{
			mPrinterModel = "SLP-T403";
			mPrinterInch = 4;
		}
		else if (printerModel.indexOf("SLP-D403") >= 0)
		{
			mPrinterModel = "SLP-D403";
			mPrinterInch = 4;
		}
		else if (printerModel.indexOf("SLP-TX400") >= 0)
		{
			mPrinterModel = "SLP-TX400";
			mPrinterInch = 4;
		}
		else if (printerModel.indexOf("SLP-TX403") >= 0)
		{
			mPrinterModel = "SLP-TX403";
			mPrinterInch = 4;
		}
		else if (printerModel.indexOf("SLP-D220") >= 0)
		{
			mPrinterModel = "SLP-D220";
			mPrinterInch = 2;
		}
		else if (printerModel.indexOf("SLP-D223") >= 0)
		{
			mPrinterModel = "SLP-D223";
			mPrinterInch = 2;
		}
		else if (printerModel.indexOf("SLP-DX220") >= 0)
		{
			mPrinterModel = "SLP-DX220";
			mPrinterInch = 2;
		}
		else if (printerModel.indexOf("SLP-DX223") >= 0)
		{
			mPrinterModel = "SLP-DX223";
			mPrinterInch = 2;
		}
		else if (printerModel.indexOf("SLP-D420") >= 0)
		{
			mPrinterModel = "SLP-D420";
			mPrinterInch = 4;
		}
		else if (printerModel.indexOf("SLP-D423") >= 0)
		{
			mPrinterModel = "SLP-D423";
			mPrinterInch = 4;
		}
		else if (printerModel.indexOf("SLP-DX420") >= 0)
		{
			mPrinterModel = "SLP-DX420";
			mPrinterInch = 4;
		}
		else if (printerModel.indexOf("SLP-DX423") >= 0)
		{
			mPrinterModel = "SLP-DX423";
			mPrinterInch = 4;
		}
		else if (printerModel.indexOf("SRP-770") >= 0)
		{
			// Unlike the other branches, this one needs an exact match. A reply that contains the
			// prefix but equals neither name leaves the model and width as they were.
			if (printerModel.equals("SRP-770II"))
			{
				mPrinterModel = "SRP-770II";
				mPrinterInch = 4;
			}
			else if (printerModel.equals("SRP-770III"))
			{
				mPrinterModel = "SRP-770III";
				mPrinterInch = 4;
			}
		}
		else if (printerModel.indexOf("SRP-E770III") >= 0)
		{
			mPrinterModel = "SRP-E770III";
			mPrinterInch = 4;
		}
		else if (printerModel.indexOf("SLP-TX420") >= 0)
		{
			mPrinterModel = "SLP-TX420";
			mPrinterInch = 4;
		}
		else if (printerModel.indexOf("SLP-TX423") >= 0)
		{
			mPrinterModel = "SLP-TX423";
			mPrinterInch = 4;
		}
		else if (printerModel.indexOf("SLP-TX220") >= 0)
		{
			mPrinterModel = "SLP-TX220";
			mPrinterInch = 2;
		}
		else if (printerModel.indexOf("SLP-TX223") >= 0)
		{
			mPrinterModel = "SLP-TX223";
			mPrinterInch = 2;
		}
		else if (printerModel.indexOf("SLP-DL410") >= 0)
		{
			mPrinterModel = "SLP-DL410";
			mPrinterInch = 4;
		}
		else if (printerModel.indexOf("SLP-DL413") >= 0)
		{
			mPrinterModel = "SLP-DL413";
			mPrinterInch = 4;
		}
		else if (printerModel.indexOf("SPP-L3000") >= 0)
		{
			mPrinterModel = "SPP-L3000";
			mPrinterInch = 3;
		}
		else if (printerModel.indexOf("XT5-40") >= 0)
		{
			mPrinterModel = "XT5-40";
			mPrinterInch = 4;
		}
		else if (printerModel.indexOf("XT5-43") >= 0)
		{
			mPrinterModel = "XT5-43";
			mPrinterInch = 4;
		}
		else if (printerModel.indexOf("XT5-46") >= 0)
		{
			mPrinterModel = "XT5-46";
			mPrinterInch = 4;
		}
		else
		{
			// An empty model is what PrinterHandler treats as unrecognized, reporting arg1 0 to
			// the UI.
			mPrinterModel = "";
			mPrinterInch = 0;
		}
	}
}
