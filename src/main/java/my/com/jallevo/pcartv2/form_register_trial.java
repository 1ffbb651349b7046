/*
 * Validates and saves the form in one click handler: the values go into t_setting of the local
 * pcart_db database, then this form closes and MainActivity opens.
 */
package my.com.jallevo.pcartv2;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

// Trial registration: opened from auth's TRIAL button; keeps the company and e-mail and marks the licence as TRIAL
public class form_register_trial extends AppCompatActivity {

    /**
     * Opened in onCreate and kept for the activity's life; the click handler writes through it.
     */
    SQLiteDatabase posDB;
    EditText fcompany_name, femail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_register_trial);
        posDB = openOrCreateDatabase("pcart_db", MODE_PRIVATE, null);

        fcompany_name = (EditText) findViewById(R.id.reg_company_name);
        femail = (EditText) findViewById(R.id.reg_email);

        Button button_register = (Button) findViewById(R.id.btn_register_trial);
        button_register.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trimmed first, so a name of only spaces counts as empty and the form stays open
                // with a toast.
                String company_name = fcompany_name.getText().toString().trim();
                if (company_name.equals("")) {
                    Toast.makeText(getApplicationContext(), "Company Name is empty", Toast.LENGTH_LONG).show();
                    return;
                }
                // The e-mail is only trimmed, not checked, so an empty value is saved as is.
                String email = femail.getText().toString().trim();

                // Only the row count is used: with no rows a row is inserted, otherwise the
                // update, which has no WHERE clause, rewrites every row.
                Cursor cursor = posDB.rawQuery("Select * from t_setting ; ", null);
                if (cursor.getCount() <= 0) {
                    posDB.execSQL("INSERT INTO t_setting ( set_company_name, set_email, set_client_key )  VALUES  (?, ?, 'TRIAL');", new Object[]{company_name, email});
                } else {
                    posDB.execSQL("update t_setting set set_company_name = ?, set_email = ?, set_client_key = 'TRIAL' ;", new Object[]{company_name, email});
                }
                cursor.close();

                // Finishing first takes this form off the back stack, so Back from MainActivity
                // does not return here.
                finish();
                startActivity(new Intent(v.getContext(), MainActivity.class));
            }
        });
    }
}
