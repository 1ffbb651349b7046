/*
 * Lets the user edit one product's five group prices and its five package prices with their
 * quantities, all stored in the local pcart_db SQLite database. onCreate applies the screen
 * orientation from the first t_setting row. It then fills the fields from the t_product row whose
 * pdt_id came in the launching intent's "pdt_id" extra, and wires the save button. Saving writes
 * every field back as text with a modified_date stamp and closes the screen. The database handle
 * opened in onCreate is shared by the load and the save, and onDestroy closes it. Two static
 * helpers select a spinner entry, one by its display value and one by its map key.
 */
package my.com.jallevo.pcartv2;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Map;

public class product_price extends AppCompatActivity {
	
	/**
	 * Rebuilt on each save as year-month-day hour:minute:second with a trailing space, and written
	 * to modified_date.
	 */
	String this_time_stamp = "";
	/**
	 * Filled from the "pdt_id" extra; it is the lookup key when loading and the where value when
	 * saving.
	 */
	String selected_product_id = "";
	String selected_product_code = "";
	/**
	 * Only the save handler fills these date and time parts, and they are used only to build
	 * this_time_stamp.
	 */
	private int yr;
	private int mon;
	private int dy;
	private int hr;
	private int min;
	private int sec;	
	EditText fpri_group_1;
	EditText fpri_group_2;
    EditText fpri_group_3;
    EditText fpri_group_4;
    EditText fpri_group_5;
 
    EditText fpri_package_1;
    EditText fpri_package_2;
    EditText fpri_package_3;
    EditText fpri_package_4;
    EditText fpri_package_5;
 
    EditText fpri_package_1_quantity;
    EditText fpri_package_2_quantity;
    EditText fpri_package_3_quantity;
    EditText fpri_package_4_quantity;
    EditText fpri_package_5_quantity;

	TextView textView_product_name;
	SQLiteDatabase posDB;
	boolean pricing_entry;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_price);

		// Opens the app's private database, creating it if absent; the load, the save listener and
		// onDestroy all use this handle.
		posDB = openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);

		// Only the first settings row is read; an orientation value other than "PORTRAIT" or
		// "LANDSCAPE" leaves the requested orientation unchanged.
		Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
		if (cursor_setting != null  ) {
				if  (cursor_setting.moveToFirst()) {
					String set_orientation = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
					if ( set_orientation.equals("PORTRAIT")) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					if ( set_orientation.equals("LANDSCAPE")) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
				}
		}
		cursor_setting.close();


		textView_product_name = (TextView)findViewById(R.id.product_name); 
		  
		fpri_group_1 = (EditText)findViewById(R.id.pri_group_1);
		fpri_group_2 = (EditText)findViewById(R.id.pri_group_2);
		fpri_group_3 = (EditText)findViewById(R.id.pri_group_3);
		fpri_group_4 = (EditText)findViewById(R.id.pri_group_4);
		fpri_group_5 = (EditText)findViewById(R.id.pri_group_5);
		
		pricing_entry = false;

		fpri_package_1 = (EditText)findViewById(R.id.pri_package_1);
		fpri_package_2 = (EditText)findViewById(R.id.pri_package_2);
		fpri_package_3 = (EditText)findViewById(R.id.pri_package_3);
		fpri_package_4 = (EditText)findViewById(R.id.pri_package_4);
        fpri_package_5 = (EditText)findViewById(R.id.pri_package_5);

		fpri_package_1_quantity = (EditText)findViewById(R.id.pri_package_1_quantity);
		fpri_package_2_quantity = (EditText)findViewById(R.id.pri_package_2_quantity);
		fpri_package_3_quantity = (EditText)findViewById(R.id.pri_package_3_quantity);
		fpri_package_4_quantity = (EditText)findViewById(R.id.pri_package_4_quantity);
        fpri_package_5_quantity = (EditText)findViewById(R.id.pri_package_5_quantity);

		ImageButton button_save = (ImageButton) findViewById(R.id.btn_price_save);
		
		// Without extras no product is loaded and every field keeps its layout default.
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			  selected_product_id = extras.getString("pdt_id");
			  Log.d("Got item id", " "+selected_product_id);

			  	// The id is bound as a parameter, and only the first matching row fills the
			  	// fields; if nothing matches, moveToFirst is false and the fields stay empty.
			  	Cursor cursor = posDB.rawQuery("select * from t_product where pdt_id = ? ", new String[] { String.valueOf(selected_product_id) });

				if (cursor != null  ) {
						if  (cursor.moveToFirst()) {
							// Every column is read with getString, so numeric values appear in
							// their SQLite text form.
							textView_product_name.setText(cursor.getString(cursor.getColumnIndex("pdt_name")));
		 					fpri_group_1.setText(cursor.getString(cursor.getColumnIndex("pdt_price_group_1")));
		 					fpri_group_2.setText(cursor.getString(cursor.getColumnIndex("pdt_price_group_2")));
		 					fpri_group_3.setText(cursor.getString(cursor.getColumnIndex("pdt_price_group_3")));
		 					fpri_group_4.setText(cursor.getString(cursor.getColumnIndex("pdt_price_group_4")));
		 					fpri_group_5.setText(cursor.getString(cursor.getColumnIndex("pdt_price_group_5")));
		 					
			
		 					fpri_package_1.setText(cursor.getString(cursor.getColumnIndex("pdt_package_price_1")));
		 					fpri_package_2.setText(cursor.getString(cursor.getColumnIndex("pdt_package_price_2")));
		 					fpri_package_3.setText(cursor.getString(cursor.getColumnIndex("pdt_package_price_3")));
		 					fpri_package_4.setText(cursor.getString(cursor.getColumnIndex("pdt_package_price_4")));
		 					fpri_package_5.setText(cursor.getString(cursor.getColumnIndex("pdt_package_price_5")));
			
		 					fpri_package_1_quantity.setText(cursor.getString(cursor.getColumnIndex("pdt_package_price_1_qty")));
		 					fpri_package_2_quantity.setText(cursor.getString(cursor.getColumnIndex("pdt_package_price_2_qty")));
		 					fpri_package_3_quantity.setText(cursor.getString(cursor.getColumnIndex("pdt_package_price_3_qty")));
		 					fpri_package_4_quantity.setText(cursor.getString(cursor.getColumnIndex("pdt_package_price_4_qty")));
		 					fpri_package_5_quantity.setText(cursor.getString(cursor.getColumnIndex("pdt_package_price_5_qty")));
						}
				}
				cursor.close();
			 
		}

		button_save.setOnClickListener( new View.OnClickListener() {
			@Override
		  public void onClick(View v) {
				
				boolean entry_error = false;
											
				if(String.valueOf(fpri_group_1.getText().toString()).equals("")) {

				};
 						
		
				if	(entry_error == false) {
					
					Calendar c = Calendar.getInstance();
					// Calendar.MONTH is zero-based, hence the mon + 1 below; March gives 2, which
					// is written as "03".
					yr = c.get(Calendar.YEAR);
			        mon = c.get(Calendar.MONTH);
			        dy = c.get(Calendar.DAY_OF_MONTH);
			        hr = c.get(Calendar.HOUR_OF_DAY);
			        min = c.get(Calendar.MINUTE);
			        sec = c.get(Calendar.SECOND);
					// Each part except the year is zero-padded to two digits, so day 5 at 9:07:03
					// yields "...-05 09:07:03 ".
					this_time_stamp = yr + "-" + String.format("%02d",mon + 1) + "-" + String.format("%02d",dy) + " ";
					this_time_stamp = this_time_stamp + String.format("%02d",hr + 0) + ":" + String.format("%02d",min + 0) + ":" + String.format("%02d",sec) + " ";
					// The bound values follow the set clauses in the same order: the fifteen field
					// texts, then the stamp, then the id. Reordering either list writes values
					// into the wrong columns. An empty field is stored as an empty string, not as
					// null.
					posDB.execSQL("update t_product " +
					 " set pdt_price_group_1 = ?, " +
							 "     pdt_price_group_2 = ?, " +
							 "     pdt_price_group_3 = ?, " +
							 "     pdt_price_group_4 = ?, " +
							 "     pdt_price_group_5 = ?, " +
							 "     pdt_package_price_1 = ?, " +
							 "     pdt_package_price_2 = ?, " +
							 "     pdt_package_price_3 = ?, " +
							 "     pdt_package_price_4 = ?, " +
							 "     pdt_package_price_5 = ?, " +
							 "     pdt_package_price_1_qty = ?, " +
							 "     pdt_package_price_2_qty = ?, " +
							 "     pdt_package_price_3_qty = ?, " +
							 "     pdt_package_price_4_qty = ?, " +
							 "     pdt_package_price_5_qty = ?, " +
							 "     modified_date = ? "+	
					 "     where pdt_id = ? " + 
					 "     ;",
					 new Object[] {
							 fpri_group_1.getText().toString(),
							 fpri_group_2.getText().toString(),
							 fpri_group_3.getText().toString(),
							 fpri_group_4.getText().toString(),
							 fpri_group_5.getText().toString(),
							 fpri_package_1.getText().toString(),
							 fpri_package_2.getText().toString(),
							 fpri_package_3.getText().toString(),
							 fpri_package_4.getText().toString(),
							 fpri_package_5.getText().toString(),
							 fpri_package_1_quantity.getText().toString(),
							 fpri_package_2_quantity.getText().toString(),
							 fpri_package_3_quantity.getText().toString(),
							 fpri_package_4_quantity.getText().toString(),
							 fpri_package_5_quantity.getText().toString(),
							 this_time_stamp,
							 selected_product_id });
					// Finishes right after the write and returns to the calling screen; onDestroy
					// then closes posDB.
					product_price.this.finish();
				}

		  }

		 });
		
	}

	
	/**
	 * Rounds by formatting with the pattern "#.##" and parsing the result back, so 3.14159 becomes
	 * "3.14" and then 3.14.
	 */
	double roundTwoDecimals(double d) {
    	DecimalFormat twoDForm = new DecimalFormat("#.##");
    	return Double.valueOf(twoDForm.format(d));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the handle opened in onCreate, after which the save listener can no longer write.
		posDB.close();
	}
	
 	
 	/**
 	 * Scans the adapter from position 0 and selects the first item equal to value; if nothing
 	 * matches, the selection is left as it was. The spinner's adapter must be an ArrayAdapter, or
 	 * the cast throws ClassCastException.
 	 */
 	public static void SelectSpinnerItemByValue(Spinner spnr, String value) 
	{
	    ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter(); 
	    for (int position = 0; position < adapter.getCount(); position++) 
	    {
	        if(adapter.getItem(position).equals(value)) 
	        {
	            spnr.setSelection(position);
	            return;
	        }
	    }
	}

	/**
	 * Runs the same scan, but the adapter must be a LinkedHashMapAdapter whose items are map
	 * entries. It matches value against the entry key, not the shown text.
	 */
	public static void SelectSpinnerItemByKey(Spinner spnr, String value) 
	{
	    LinkedHashMapAdapter adapter = (LinkedHashMapAdapter) spnr.getAdapter(); 
	    for (int position = 0; position < adapter.getCount(); position++) 
	    {
	    	Map.Entry<String, String> item = adapter.getItem(position); 
	        if(item.getKey().equals(value)) 
	        {
	            spnr.setSelection(position);
	            return;
	        }
	    }
	}

}
