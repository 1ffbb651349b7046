/*
 * Sends one string to a display host over a plain TCP socket on a background thread. The
 * constructor reads the host from set_pdisplay_address in the first t_setting row, sets the port
 * to 6666 and stores the text. doInBackground connects, writes the text, and records "OK" or
 * "Fail" in send_result with a friendly_message. The finally block closes the socket whenever one
 * was opened. The pre- and post-execute hooks only log.
 */
package my.com.jallevo.pcartv2;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.w3c.dom.NodeList;

public class send_pdisplay_data extends AsyncTask<Void, Void, Void> {
	
	String dstAddress;
	int dstPort;
	String response = "";
	String data_to_send = "";
	String friendly_message = "";
	
	NodeList nodelist_response;

	Context this_context;
	SQLiteDatabase posDB;
	String send_result;
	
	TextView textResponse;
	ProgressDialog pDialog;

	 
	/**
	 * Opens the database only for this one read and closes it before returning, so the running
	 * task holds no database handle. If the settings table has no row, dstAddress stays null.
	 */
	send_pdisplay_data(Context context , String data) {
		
		this_context = context;
		posDB = this_context.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
		
		Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
		if (cursor != null  ) {
				if  (cursor.moveToFirst()) {
					dstAddress = cursor.getString(cursor.getColumnIndex("set_pdisplay_address" ));
				}
		}
		cursor.close();
		posDB.close();
		dstPort = 6666;
		data_to_send = data;
		send_result = "";
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		//  output in logcat
		Log.d("PDisplay", "PreExecute Start");
		Log.d("PDisplay", "PreExecute Completed");
	}
	 
	@Override
	protected Void doInBackground(Void... arg0) {
 
		Socket socket = null;
		Log.d("PDisplay", "Connecting to: "+dstAddress);
		send_result = "";
		try {
			// An empty payload skips the connection entirely and leaves send_result empty, neither
			// "OK" nor "Fail".
			if (!(data_to_send.equals(""))) {
				socket = new Socket(dstAddress, dstPort);
			    Log.d("PDisplay", "Connected to: "+dstAddress);

				// The 2000 ms read timeout is set only after the constructor has connected, so it
				// does not limit the connect itself.
				socket.setSoTimeout(2000);
				OutputStream outputStream = socket.getOutputStream();
				
				Log.d("PDisplay", "Pending to Send");

				// Closing the PrintStream also closes the socket's output stream. PrintStream
				// records write errors instead of throwing them, so "OK" means the write was
				// attempted, not acknowledged.
				PrintStream printStream = new PrintStream(outputStream);

				printStream.print(data_to_send);
				printStream.flush();
				printStream.close();
				send_result = "OK";
			}
		} catch ( UnknownHostException e) {
			e.printStackTrace();
			response =  "UnknownHostException: " + e.toString();
			friendly_message = "Cannot find Server Host";
			send_result = "Fail";
			Log.d("PDisplay", "Error:" +friendly_message );
		} catch (SocketTimeoutException e) {
				if (socket.isConnected() ) {
					try {
						socket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				friendly_message = "Connection Timeout";
				send_result = "Fail";
				Log.d("PDisplay", "Error:" +friendly_message );
				
		} catch (IOException e) {
			e.printStackTrace();
			response =  "IOException: " + e.toString();
			friendly_message = "Connection Problem";
			send_result = "Fail";
			Log.d("PDisplay", "Error:" +friendly_message );
		} finally {
			// Runs after every branch; closing a socket that is already closed has no effect.
			if (socket != null) {
				try {
				    socket.close();
				} catch ( IOException e ) {
					e.printStackTrace();
					friendly_message = "Disconnection Problem";
					Log.d("PDisplay", "Error:" +friendly_message );
				}
			}
		}
		return null;
	}
 
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	  
		Log.d("PDisplay", "Done");
	}
 
}
