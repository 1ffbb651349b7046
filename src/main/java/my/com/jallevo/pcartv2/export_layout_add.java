/*
 * Lets the user pick one field and append it as a new column of the export layout. onCreate takes
 * the full code-to-label map from the intent, drops codes already present in t_export_layout, and
 * lists the remaining labels. It fills field_codes and field_labels together, so a tapped position
 * maps straight to its code. Ordinary codes go directly to add_field, while codes starting with
 * "blank_" first pass through a text dialog. add_field writes the layout row, plus the blank text
 * when one is given, then finishes.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

/**
 * Opened from export_layout_edit with its field labels: lists the fields not yet in t_export_layout. A tap adds the field
 * after the last column (exp_sorting = highest + 1). A blank column first asks for the text it writes
 * on every row, kept in t_export_layout_blank. Returning to export_layout_edit shows the new column.
 */
public class export_layout_add extends AppCompatActivity {

    SQLiteDatabase posDB;
    String this_time_stamp = "";
    private int yr, mon, dy, hr, min, sec;
    /**
     * TreeMap keeps the keys sorted, so the list follows field-code order rather than label order:
     * "ivi_qty", "blank_1" and "ivh_date" show as blank_1, ivh_date, ivi_qty.
     */
    Map<String, String> column_name = new TreeMap<String, String>();
    ArrayList<String> field_codes = new ArrayList<>();
    ArrayList<String> field_labels = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export_layout_add);

        posDB = openOrCreateDatabase("pcart_db", MODE_PRIVATE, null);

        // The field codes and labels, with the custom blank labels, come from export_layout_edit; ordered by code
        column_name.putAll((Map<String, String>) getIntent().getSerializableExtra("column_name"));

        // Fields already in the layout are left out, since the layout holds each field once.
        for (Map.Entry<String, String> entry : column_name.entrySet()) {
            // Runs one query per field; any existing row, however many, keeps the field out of the
            // list.
            Cursor c = posDB.rawQuery("SELECT exp_id FROM t_export_layout where exp_field_name = ? ", new String[]{entry.getKey()});
            if (c.getCount() == 0) {
                field_codes.add(entry.getKey());
                field_labels.add(entry.getValue());
            }
            c.close();
        }

        ListView list_field = (ListView) findViewById(R.id.list_export_field);
        // Shows field_labels, which stays index-aligned with field_codes.
        list_field.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, field_labels));
        list_field.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Declared final so the dialog's button listener can capture it.
                final String field_code = field_codes.get(position);
                if (!field_code.startsWith("blank_")) {
                    add_field(field_code, null);
                    return;
                }
                // A new EditText is built for each tap. It starts with the field's label, so
                // pressing Add without editing stores the label as the column text.
                final EditText blank_value = new EditText(export_layout_add.this);
                blank_value.setId(R.id.blank_field_value);
                blank_value.setText(field_labels.get(position));
                new AlertDialog.Builder(export_layout_add.this)
                        .setTitle("Blank Column")
                        .setMessage("Text written in this column on every row")
                        .setView(blank_value)
                        .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Passes whatever was typed, including nothing at all;
                                // getText().toString() gives a non-null string, so add_field still
                                // writes a t_export_layout_blank row.
                                add_field(field_code, blank_value.getText().toString());
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        posDB.close();
    }

    /**
     * exp_field_type follows the code's prefix: HEADER (ivh_), DETAIL (ivi_) or BLANK (blank_), the
     * split export_data makes when it picks its query.
     */
    public void add_field(String field_code, String blank_value) {
        // Builds "yyyy-MM-dd HH:mm:ss " with a trailing space; MONTH counts from 0, hence mon + 1.
        final Calendar cal = Calendar.getInstance();
        yr = cal.get(Calendar.YEAR);
        mon = cal.get(Calendar.MONTH);
        dy = cal.get(Calendar.DAY_OF_MONTH);
        hr = cal.get(Calendar.HOUR_OF_DAY);
        min = cal.get(Calendar.MINUTE);
        sec = cal.get(Calendar.SECOND);
        this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
        this_time_stamp = this_time_stamp + String.format("%02d", hr) + ":" + String.format("%02d", min) + ":" + String.format("%02d", sec) + " ";

        // "ivh_date" gives HEADER, "ivi_price" gives DETAIL, and "blank_2" gives BLANK, as does
        // any code with another prefix.
        String field_type = field_code.startsWith("ivh_") ? "HEADER" : field_code.startsWith("ivi_") ? "DETAIL" : "BLANK";

        // The position is computed inside the insert itself: on an empty table max() is null, so
        // ifnull gives -1 and the first column gets 0; with columns at 0 to 3 the new one gets 4.
        posDB.execSQL("insert into t_export_layout ( exp_sorting, exp_field_name, exp_field_type, created_date, modified_date ) " +
                        " values ( (select ifnull(max(exp_sorting), -1) + 1 from t_export_layout), ?, ?, ?, ? );",
                new Object[]{field_code, field_type, this_time_stamp, this_time_stamp});

        // Null for every non-blank field, since the click handler passes null for those.
        if (blank_value != null) {
            // Deleting first keeps at most one text per blank field, replacing any row left from
            // an earlier add of the same code.
            posDB.execSQL("delete from t_export_layout_blank where blk_field_name = ? ;", new Object[]{field_code});
            posDB.execSQL("insert into t_export_layout_blank ( blk_field_name, blk_field_value, created_date, modified_date ) values ( ?, ?, ?, ? );",
                    new Object[]{field_code, blank_value, this_time_stamp, this_time_stamp});
        }

        Toast toast = Toast.makeText(getApplicationContext(), "Column Added", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 10);
        toast.show();
        // Ends the screen after one column; adding another field needs a new visit.
        finish();
    }
}
