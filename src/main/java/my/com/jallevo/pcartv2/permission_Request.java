/*
 * Checks a fixed set of permissions on Android 6 and later and asks for every missing one in a
 * single system request. The return value says whether everything was already granted; the user's
 * answer reaches the activity's permission result callback later, tagged with request_code.
 */
package my.com.jallevo.pcartv2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

public class permission_Request {

	/**
	 * LOLLIPOP_MR1 is API 22, so this is true from API 23 onward, when runtime permissions apply.
	 */
	public static boolean useRunTimePermissions()
	{
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
	}

	/**
	 * Returns true when nothing is missing, which is always the case below API 23. Returns false
	 * after launching the request, and the caller must wait for the result callback.
	 */
	public static boolean getAllNeededPermission(Activity mainActivity,int request_code)
	{

		final ArrayList<String> listPermissionNeeded=new ArrayList<>();
		
		if(useRunTimePermissions())
		{
			// Activity.checkSelfPermission exists only from API 23, which the enclosing check
			// guarantees.
			if (mainActivity.checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				listPermissionNeeded.add(android.Manifest.permission.CAMERA);

			}

			// Bluetooth, network state and internet are install-time permissions, so on most
			// devices they pass this check and are not requested.
			if (mainActivity.checkSelfPermission(android.Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
				listPermissionNeeded.add(android.Manifest.permission.BLUETOOTH);

			}
			
			if (mainActivity.checkSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
				listPermissionNeeded.add(android.Manifest.permission.ACCESS_NETWORK_STATE);

			}

			if (mainActivity.checkSelfPermission(android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
				listPermissionNeeded.add(android.Manifest.permission.INTERNET);

			}

			
			if (mainActivity.checkSelfPermission(
					android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				listPermissionNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);

			}

			if (mainActivity.checkSelfPermission(
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				listPermissionNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
          
			}
			
			
			if (mainActivity.checkSelfPermission(
					android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				listPermissionNeeded.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);

			}

			
			if (mainActivity.checkSelfPermission(
					android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				listPermissionNeeded.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);

			}
			
			if (mainActivity.checkSelfPermission(
					android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				listPermissionNeeded.add(android.Manifest.permission.ACCESS_FINE_LOCATION);

			}
			
		} //end if marshmallow and above
		
		// The list may hold duplicates; the array is passed as is with request_code so the
		// activity can match the answer.
		if (!listPermissionNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(mainActivity,
					listPermissionNeeded.toArray(new String[listPermissionNeeded.size()]), request_code);

			return false;
		} else {
			return true;

		}

		
	}
	

	
}
