/*
 * Login screen that checks the entered name and password against t_user in pcart_db, after
 * applying the stored orientation and showing the device's ANDROID_ID. On a match, it writes the
 * user's full name, name and group into t_user_active, updating existing rows or inserting one
 * into an empty table. It then opens MainActivity and closes itself. Otherwise it accepts a
 * device-specific master ID built by md5 from the ANDROID_ID and a fixed suffix. The master ID
 * opens MainActivity without touching t_user_active.
 */
package my.com.jallevo.pcartv2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class login extends AppCompatActivity
{
    /**
     * Opened in onCreate and queried by the login listener on each click.
     */
    SQLiteDatabase posDB;

    TextView textView_android_id;
    String android_id;

    EditText fset_user_name;
    EditText fset_password;

    HttpURLConnection my_connection = null;

    NodeList nodelist;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // permitAll lifts StrictMode's thread checks, so disk or network work done on the main
        // thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Create Database
        posDB = openOrCreateDatabase("pcart_db", MODE_PRIVATE, null);

        // Get Setting
        String set_orientation = "";
        // Only the first t_setting row is read. Values other than PORTRAIT or LANDSCAPE leave the
        // orientation unchanged.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ",null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            set_orientation = cursor_setting.getString(
                    cursor_setting.getColumnIndex("set_orientation"));

            // part setting orientation
            if (set_orientation.equals("PORTRAIT"))
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if (set_orientation.equals("LANDSCAPE"))
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        cursor_setting.close();

        // map variable
        fset_user_name = (EditText) findViewById(R.id.fld_login_name);
        fset_password = (EditText) findViewById(R.id.fld_login_password);

        // The ANDROID_ID is shown on screen and is also the input to the master ID check below.
        android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        textView_android_id = (TextView) findViewById(R.id.textView_device_id);
        textView_android_id.setText(android_id);

        Button button_login = (Button) findViewById(R.id.btn_login);
        button_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both values are read fresh from the views on every click.
                String login_username = ((EditText) findViewById(R.id.fld_login_name)).getText().toString();
                String login_password = ((EditText) findViewById(R.id.fld_login_password)).getText().toString();

                // Validate EditText
               if ( login_username.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Login ID is empty", Toast.LENGTH_LONG).show();
                   return;
               }

                if ( login_password.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Password is empty", Toast.LENGTH_LONG).show();
                    return;
                }

                // Check on user_table
                Cursor cursor_user = posDB.rawQuery("select * from t_user   where usr_name = ?  and usr_password = ? ; ", new String[]{login_username, login_password});
                if (cursor_user != null && cursor_user.moveToFirst())
                {
                    // Login Success

                    // Insert to user_active if none, else update
                    Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ",null);
                    // The update has no where clause, so every existing row gets the same values.
                    // The insert runs only when the table is empty.
                    if (cursor_active != null && cursor_active.moveToFirst())
                    {
                        posDB.execSQL(
                                "update t_user_active set    " +
                                        "aur_full_name = ?,    " +
                                        "aur_name = ?,    " +
                                        "aur_group = ?  " +
                                        ";",
                                new Object[]{
                                        cursor_user.getString(cursor_user.getColumnIndex("usr_full_name")),
                                        cursor_user.getString(cursor_user.getColumnIndex("usr_name")),
                                        cursor_user.getString(cursor_user.getColumnIndex("usr_group"))}
                                );
                    }
                    else
                    {
                        posDB.execSQL(
                                "insert into t_user_active (   aur_full_name ,   aur_name ,   aur_group    ) values (  "
                                        + "?,   "
                                        + "?,   "
                                        + "?   "
                                        + ");",
                                new Object[]{
                                        cursor_user.getString(cursor_user.getColumnIndex("usr_full_name")),
                                        cursor_user.getString(cursor_user.getColumnIndex("usr_name")),
                                        cursor_user.getString(cursor_user.getColumnIndex("usr_group"))});
                    }
                    // Both cursors are closed before MainActivity starts.
                    if (cursor_active != null) cursor_active.close();
                    cursor_user.close();

                    Intent act_enter = new Intent(login.this, MainActivity.class);
                    startActivity(act_enter);
                    finish();
                }
                else
                {
                    if (cursor_user != null) cursor_user.close();

                    // Check Master User ID
                    String auth_key = md5( android_id + "MASTER_SALT_PLACEHOLDER" );
                    auth_key = auth_key.substring(0, 8);
                    if (login_username.equals(auth_key) && login_password.equals(auth_key))
                    {
                        Intent act_enter = new Intent(login.this, MainActivity.class);
                        startActivity(act_enter);
                        finish();
                        // The toast uses the application context, so it still shows after
                        // finish().
                        Toast.makeText(getApplicationContext(), "Login using Master ID", Toast.LENGTH_LONG).show();
                        return;
                    }



                    Toast.makeText(getApplicationContext(), "Invalid Login", Toast.LENGTH_LONG).show();
                }

            }
        });




    }

    private boolean isNetworkConnected() {
        // True when the system reports any active network. Whether that network actually reaches
        // anything is not checked.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
     * charset, or "" when MD5 is unavailable.
     */
    public static final String md5(final String toEncrypt) {
        try {

            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();

            final StringBuilder sb = new StringBuilder();
            for (byte aByte : bytes) {
                // Masking with 0xFF maps a negative byte to 0..255, and the loop left-pads to two
                // digits. For example, byte 10 gives "a" then "0a", and byte -1 gives "ff".
                String s = Integer.toHexString(aByte & 0xFF);
                while (s.length() < 2) {
                    s = '0' + s;
                }
                sb.append(s);
            }

            return sb.toString();
        }
        catch (final NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns the text of the first child of the first sTag element under eElement, or "" when
     * that element has no children. At least one sTag element must exist, since item(0) is
     * dereferenced directly.
     */
    private static String getNode(String sTag, Element eElement)
    {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();

        if (nlList.item(0) == null)
        {
            return "";
        }
        else
        {

            Node nValue = nlList.item(0);
            return nValue.getNodeValue();
        }
    }

}
