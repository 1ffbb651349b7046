/*
 * Receives events posted by the connectivity layer, relays most of them to the UI handler, and
 * parses printer replies according to which command is awaited. ServiceManager sets
 * mCurrentProcess just before writing a command. Incoming byte chunks then go to dispatchMessage,
 * which truncates, accumulates or slices the reply and posts it to the UI, usually as what 2, or
 * as what 1 for the model check. It then resets the process to 0. Connection events drive a
 * model-name query and a ten-second timer that disconnects when no known model has been recorded.
 */
package com.bixolon.labelprinter.service;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bixolon.labelprinter.BixolonLabelPrinter;

import java.util.Arrays;

public class PrinterHandler extends Handler {

	private static final String		TAG		= "PrinterHandler";
	private static final boolean	D		= false;

	private ServiceManager			mServiceManager;

	private Handler					mUiHandler;
	/**
	 * Which command's reply is awaited, where 0 means incoming data is dropped; ServiceManager
	 * sets it before each write and it is reset here once a reply has been handled.
	 */
	private int						mCurrentProcess;
	/**
	 * The pending no-model timer, kept so that a model reply can cancel it; null when none is
	 * pending.
	 */
	private CountDownTimer			countDownTimer	= null;

	/**
	 * Without a looper the Handler binds to the calling thread's looper, so this constructor must
	 * run on a thread that has one.
	 */
	public PrinterHandler(ServiceManager serviceManager, Context context, Handler mHandler) {
		mServiceManager = serviceManager;
		mUiHandler = mHandler;
		mCurrentProcess = 0;
	}

	public PrinterHandler(ServiceManager serviceManager, Context context, Handler mHandler, Looper looper) {
		super(looper);
		mServiceManager = serviceManager;
		mUiHandler = mHandler;
		mCurrentProcess = 0;
	}

	public int getCurrentProcess() {
		return mCurrentProcess;
	}

	public void setCurrentProcess(int process) {
		mCurrentProcess = process;
	}

	@Override
	public void handleMessage(Message msg) {

		switch (msg.what) {
			// connection state change
			case 1:
				// A connection event with arg1 2 is not forwarded; the UI learns of it only after
				// the model reply, as what 1 with arg1 2 and the printer width in arg2. The flag
				// makes the next line reply count as the model name.
				if (msg.arg1 == 2) {
					BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME = true;

					try {
						// Blocks this handler's thread for 300 ms before the query is written.
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// ask the printer for its model name
					mServiceManager.executeCommand(5, 0);
				} else if (msg.arg1 == 1) {
					mUiHandler.obtainMessage(msg.what, msg.arg1, msg.arg2).sendToTarget();

					// The timer starts only while no model is known, and onFinish checks again, so
					// a model recorded in the meantime keeps the connection.
					if (mServiceManager.getPrinterModel().equals("")) {
						// drop the connection if no known model is reported in time
						countDownTimer = new CountDownTimer(10000, 10000) {

							@Override
							public void onTick(long millisUntilFinished) {
							}

							@Override
							public void onFinish() {
								if (mServiceManager.getPrinterModel().equals("")) {
									mServiceManager.disconnect();
									// Reports arg1 0 to the UI, the same report used for an
									// unrecognized model reply.
									mUiHandler.obtainMessage(1, 0, -1, null).sendToTarget();
								}
							}
						};

						countDownTimer.start();
					}
				} else {
					mUiHandler.obtainMessage(msg.what, msg.arg1, msg.arg2).sendToTarget();
				}
				break;

			// data read
			case 2:
				// Chunks go to the private byte[] overload below, not to
				// Handler.dispatchMessage(Message).
				byte[] readBuf = (byte[]) msg.obj;
				dispatchMessage(readBuf);
				break;

			// data written
			case 3:
				byte[] writeBuf = (byte[]) msg.obj;

				break;

			// device name
			case 4:
				// save the connected device's name
				String connectedDeviceName = msg.getData().getString("device_name");

				// This only takes a pooled Message; sendMessage on the UI handler retargets it
				// there.
				Message message = obtainMessage(4);
				Bundle mBundle = new Bundle();
				mBundle.putString("device_name", connectedDeviceName);
				message.setData(mBundle);
				mUiHandler.sendMessage(message);
				break;

			// toast
			case 5:
				String Toast = msg.getData().getString("toast");

				message = obtainMessage(5);
				mBundle = new Bundle();
				mBundle.putString("toast", Toast);
				message.setData(mBundle);
				mUiHandler.sendMessage(message);
				// Clearing the model also resets the width to 0, since an empty string matches no
				// known model.
				mServiceManager.setPrinterModel("");
				break;

			// log
			case 6:
				String strLog = msg.getData().getString("log");

				message = obtainMessage(6);
				mBundle = new Bundle();
				mBundle.putString("log", strLog);
				message.setData(mBundle);
				mUiHandler.sendMessage(message);
				break;
			case 7:
			case 10:
			case 12:
				mUiHandler.obtainMessage(msg.what, msg.obj).sendToTarget();
				break;
		}
	}

	/** tempBuffer collects line-based responses until a newline arrives */
	public byte[] tempBuffer = new byte[1024];
	/**
	 * Next free index in tempBuffer; bytes past 1024 are discarded until the buffer is reset.
	 */
	public int tempPos = 0;

	private void dispatchMessage(byte[] message) {
		switch (mCurrentProcess) {
			case 0:
				break;

			case 3:
				mCurrentProcess = 0;
				// Keeps only the first byte of the chunk. The process is reset first, so any later
				// chunk of the same reply is dropped.
				mUiHandler.obtainMessage(2, 2, -1, Arrays.copyOfRange(message, 0, 1)).sendToTarget();
				break;

			case 4:
				mCurrentProcess = 0;
				// Same as process 3, but keeps the first two bytes.
				mUiHandler.obtainMessage(2, 2, -1, Arrays.copyOfRange(message, 0, 2)).sendToTarget();
				break;
			case 5:
			case 6:

				int terminatePosition = 0;
				// Chunks accumulate across calls until one ends with a newline.
				for (int i = 0; message != null && i < message.length && tempPos < tempBuffer.length; i++) {
					tempBuffer[tempPos++] = message[i];
				}

				if (message[message.length - 1] == '\n') {

					// the response text ends at the first carriage return
					for (int i = 0; i < tempBuffer.length; i++) {
						if (tempBuffer[i] == 0)
							break;

						if (tempBuffer[i] == 13) {
							terminatePosition = i;
							break;
						}
					}
					String receivedMessage = new String(tempBuffer, 0, terminatePosition);

					// Zeroing the whole buffer lets the zero-byte test above mark the end of fresh
					// data on the next reply.
					Arrays.fill(tempBuffer, (byte) 0);
					tempPos = 0;

					// While the model flag is set, the line is taken as the model name rather than
					// as a reply to process 5 or 6.
					if (BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME) {
						mServiceManager.setPrinterModel(receivedMessage);
						if (mServiceManager.getPrinterModel().equals("")) {
							// For an unrecognized model the UI gets arg1 0 with the raw text. The
							// connection is dropped here only if the timer was still pending.
							mUiHandler.obtainMessage(1, 0, -1, receivedMessage).sendToTarget();
							if (countDownTimer != null) {
								// drop the connection now, as the timer would have at expiry
								countDownTimer.cancel();
								countDownTimer = null;
								mServiceManager.disconnect();
							}
						} else {
							mUiHandler.obtainMessage(1, 2, mServiceManager.getPrinterInch(), receivedMessage).sendToTarget();
							if (countDownTimer != null) {
								countDownTimer.cancel();
								countDownTimer = null;
							}
						}
						mCurrentProcess = 0;
						BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME = false;
					} else {
						// Other line replies go to the UI as what 2, with the process number in
						// arg1.
						mUiHandler.obtainMessage(2, mCurrentProcess, -1, receivedMessage).sendToTarget();
						mCurrentProcess = 0;
					}
				}
				break;

			case 7:
				int responseLength = mServiceManager.getResponseLength();

				String data;

				// A positive response length shorter than the chunk trims it. With length 4 on a
				// 10-byte chunk, bytes 0 to 3 are kept, while 0 or 12 keeps all 10.
				if (responseLength > 0 && responseLength < message.length) {
					data = new String(message, 0, responseLength);
				} else {
					data = new String(message);
				}

				mUiHandler.obtainMessage(2, 7, -1, data).sendToTarget();
				mCurrentProcess = 0;
				break;
		}
	}

}
