/*
 * Activation screen: it shows the device's Android ID, takes a license key, and stores that key in
 * the local pcart_db settings table before opening the main activity. A trial button opens the
 * trial registration form instead. The database handle is opened in onCreate, used by the activate
 * click handler, and closed in onDestroy.
 */
package my.com.jallevo.pcartv2;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class auth extends AppCompatActivity {

    final Context context = this;
    SQLiteDatabase posDB;
    TextView fdevice_id;
    EditText flicense_key;
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.auth);

        //Open POS DB
        posDB = openOrCreateDatabase("pcart_db", MODE_PRIVATE, null);

        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null) {
            cursor_setting.moveToFirst();
            cursor_setting.close();
        }

        fdevice_id = (TextView) findViewById(R.id.txt_device_id);
        flicense_key = (EditText) findViewById(R.id.txt_license_key);

        // The device's Android ID is only displayed here; this screen does not write it to the
        // database.
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        fdevice_id.setText(android_id);

        //let the window take focus and input method
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        //show keyboard on startup
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        //ACTIVATE

        Button button_activate = (Button) findViewById(R.id.btn_activate);
        button_activate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String Query = "Select * from t_setting ; ";
                Cursor cursor = posDB.rawQuery(Query, null);

                // t_setting is treated as a single-row table. With no row, one is inserted;
                // otherwise the update below has no WHERE clause, so it rewrites every existing
                // row.
                if (cursor.getCount() <= 0) {
                    //initailse - insert
                    cursor.close();
                    // Single quotes are stripped from the typed key because it is concatenated
                    // inside quoted SQL literals. The same cleaned text goes into both
                    // set_client_key and set_special_password, so O'K1 is stored as OK1 in each.
                    posDB.execSQL("INSERT INTO t_setting ( set_client_key,  set_special_password )  VALUES  ('" + flicense_key.getText().toString().replaceAll("'", "") + "', '" + flicense_key.getText().toString().replaceAll("'", "") + "' );");
                } else {
                    //subsequent - update
                    cursor.close();
                    posDB.execSQL("update  t_setting set set_client_key = '" + flicense_key.getText().toString().replaceAll("'", "") + "' ,       set_special_password = '" + flicense_key.getText().toString().replaceAll("'", "") + "'   ;");
                }

                // Finishing before starting MainActivity drops this screen from the back stack, so
                // Back from the main screen does not return here.
                finish();
                Intent act_open_app = new Intent(v.getContext(), MainActivity.class);
                startActivity(act_open_app);

            }
        });


        //TRIAL


        Button button_trial = (Button) findViewById(R.id.btn_trial);
        button_trial.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                finish();
                Intent act_open_app = new Intent(v.getContext(), form_register_trial.class);
                startActivity(act_open_app);

            }
        });
    }

    /**
     * Back just closes the activity without saving anything typed.
     */
    public void onBackPressed() {

        finish();
    }

    protected void onDestroy() {
        if (posDB != null) {
            posDB.close();
        }
        super.onDestroy();
    }
}
