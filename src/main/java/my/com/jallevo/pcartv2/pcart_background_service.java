/*
 * Runs as a started, sticky foreground service. On each start command it makes sure the local
 * database is open, queries t_setting and posts an ongoing notification with a restart action,
 * then starts a background_uploader. Android 8 and later get a notification channel and a compat
 * builder; older versions use the framework builder. onDestroy closes the database handle opened
 * here.
 */
package my.com.jallevo.pcartv2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

public class pcart_background_service extends Service{
	/**
	 * Opened lazily in onStartCommand, shared by later start commands, and closed in onDestroy.
	 */
	SQLiteDatabase posDB; 
	/**
	 * Replaced with a new uploader, started each time, on every start command.
	 */
	background_uploader mybackground_uploader;

	/**
	 * Binding is not supported, so the service only runs through start commands.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		Toast.makeText(this, "PCart Server On", Toast.LENGTH_LONG).show();
				
		
		// Reopens only when there is no open handle, so repeated start commands do not pile up
		// connections.
		if(posDB==null||!posDB.isOpen())
			posDB=this.openOrCreateDatabase("pcart_db",MODE_PRIVATE,null);
		Cursor cur=posDB.rawQuery("select * from t_setting ",null);
		
		if(cur!=null)
			cur.moveToFirst();

		cur.close();

		Intent intenttoback = new Intent(this,MainActivity.class);

		// The notification's restart button sends a broadcast with the action "RESTART_SERVER";
		// request code 303 identifies this PendingIntent.
		Intent restartServiceIntent=new Intent("RESTART_SERVER");
		PendingIntent restartPendingIntent=PendingIntent.getBroadcast(this,303,restartServiceIntent,0);

		// Used both to create the channel and to build the notification, so the two must match for
		// the notification to reach the channel.
		String NOTIFICATION_CHANNEL_ID = "my.com.jallevo.pcartv2kff";

		// From Android 8 a notification needs a channel; creating one with an existing id does not
		// duplicate it, so doing this on every start is harmless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The user-visible name of the channel.
			CharSequence name = "PCart KFF Background Service";
			//Create the channel object with the notification importance
			NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,name,NotificationManager.IMPORTANCE_NONE);
			mChannel.setLightColor(Color.BLUE);
			//Set the notification to be shown even on locked screen
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			// Get the notification manager
			NotificationManager mNotificationManager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Set the created notification the channel of notification
			mNotificationManager.createNotificationChannel(mChannel);

			// Show app icon on the notifications
			Bitmap bm= BitmapFactory.decodeResource(getResources(), R.drawable.logo);
			Uri uri_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)

							.setLargeIcon(bm)
							.setOngoing(true)
							.setSound(uri_sound)

							.setSmallIcon(getNotificationIcon())
							.setContentTitle("PCart Service")
							.setContentText("Service is running")
							.setPriority(NotificationCompat.PRIORITY_HIGH)
							.setCategory(Notification.CATEGORY_SERVICE)
							.addAction(R.drawable.syn_22313f,"Restart PCart Service",restartPendingIntent)
							;


			Notification notification = mBuilder.build();
			// Moves the service to the foreground; 0x539 is the same id as the 1337 used in the
			// other branch, so the notification id is the same on every Android version.
			startForeground(0x539, notification);


		}
		else {


			Bitmap bm= BitmapFactory.decodeResource(getResources(), R.drawable.logo);

			Uri uri_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Notification notification = new Notification.Builder(this)
					.setLargeIcon(bm)
					.setSound(uri_sound)
					.setSmallIcon(getNotificationIcon())
					.setContentTitle("PCart Service")
					.setContentText("Service is running")
					.addAction(R.drawable.syn_22313f,"Restart PCart Service",restartPendingIntent)
					.build();

			startForeground(1337, notification);

		}

		mybackground_uploader=new background_uploader(this);
		mybackground_uploader.startUploader();


		// START_STICKY asks the system to recreate the service after it is killed and to call this
		// method again with a null intent, which is fine here because the intent is never read.
		return START_STICKY;
		
	}
	

	/**
	 * Returns the same drawable on every API level.
	 */
	private int getNotificationIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	return R.drawable.logo_pcloud;
        	
        }
        return R.drawable.logo_pcloud;
    } 

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		// Guarded so a destroy without a successful start does not touch a missing handle.
		if(posDB!=null&&posDB.isOpen())
			posDB.close();
		
		Toast.makeText(this, "PCart Service Off", Toast.LENGTH_LONG).show();
	}
	

	
	

}
