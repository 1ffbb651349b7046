/*
 * Lets the user create, edit or delete one product row in the local SQLite database and attach a
 * photo that is kept as a JPEG file on external storage. onCreate opens the database, applies the
 * screen orientation stored in t_setting and fills every spinner from fixed lists or from the
 * t_gst and t_category tables. When the launching intent has extras, it loads the product named by
 * the ProductID extra into the form. The save handler validates the entry, inserts or updates the
 * row, writes the photo under the product's id and closes the screen. The delete handler removes
 * the row and logs the product code in t_sync_delete. Camera and gallery results only change the
 * image view, so nothing reaches disk until save.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An empty selected_product_id means the form is creating a product; a non-empty one means it is
 * editing that row, and the save, delete and price handlers all branch on that field.
 */
public class form_product extends AppCompatActivity {

    /**
     * These date-part fields are shared scratch space for the save and delete handlers, which
     * overwrite them from a fresh Calendar each time they build this_time_stamp.
     */
    private int dy;
    private int hr;
    private int mon;
    private int min;
    private int sec;
    private int yr;
    /**
     * Holds "yyyy-MM-dd HH:mm:ss " with a trailing space. It is rebuilt before each write and
     * stored in created_date, modified_date or the sync-delete record.
     */
    String this_time_stamp = "";

    /**
     * Opened once in onCreate and then used by every click listener, so the listeners rely on
     * onCreate having run first.
     */
    SQLiteDatabase posDB;
    EditText fpdt_code;
    EditText fpdt_barcode;
    EditText fpdt_name;
    /**
     * Unlike the other spinners, this one uses a LinkedHashMapAdapter whose items are Map.Entry
     * objects. It is read with getKey() on save and selected with SelectSpinnerItemByKey on load.
     */
    Spinner fpdt_category_code;
    EditText fpdt_price;
    EditText fpdt_cost;
    EditText fpdt_uom;
    Spinner fpdt_featured;
    Spinner fpdt_decimal_quantity;
    Spinner fpdt_status;
    Spinner fpdt_inventory_tracking;
    Spinner fpdt_gst_code;
    Spinner fpdt_gst_mode;
    Spinner fpdt_discount_allow;
    Spinner fpdt_open_price;
    Spinner fpdt_select_color;
    Spinner fpdt_select_size;
    Spinner fpdt_select_pattern;

    
    /**
     * Request code for the camera intent. The gallery intent uses the literal 1, and
     * onActivityResult switches on these two values.
     */
    private static final int CAMERA_REQUEST = 0;
    ImageView photo_imageview;
    /**
     * Content URI returned by the gallery picker. It is only shown in the image view; SaveAsImage
     * copies the displayed bitmap and does not read this URI.
     */
    Uri selectedImage;
    /**
     * Fixed file URI for preview.jpg in the product photo folder. The camera writes its output
     * there and onActivityResult displays it from there.
     */
    Uri imageUri;
    /**
     * Raw LinkedHashMap mapping cat_code to cat_name. Insertion order decides the spinner order,
     * so the "" placeholder added first stays at position 0.
     */
    LinkedHashMap mapData;

    /**
     * Starts empty and is set from the ProductID extra. After an insert it is replaced with the
     * new row id, so SaveAsImage names the photo file after the new product.
     */
    String selected_product_id = "";
    /**
     * The code as loaded from the row, kept apart from the code EditText. Delete records this
     * value even if the user has typed a different code in the field.
     */
    String selected_product_code = "";
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_product);

        // OPEN_READWRITE is passed as the mode. The queries below expect t_setting, t_gst,
        // t_category, t_product and t_sync_delete to already exist in pcart_db.
        posDB = openOrCreateDatabase("pcart_db", SQLiteDatabase.OPEN_READWRITE, null);
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        // Only the first t_setting row is read. Any value other than PORTRAIT or LANDSCAPE leaves
        // the activity's default orientation in place.
        if (cursor_setting != null) {
            if (cursor_setting.moveToFirst()) {
                String set_orientation = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
                if (set_orientation.equals("PORTRAIT")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                if (set_orientation.equals("LANDSCAPE")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        }
        cursor_setting.close();

        fpdt_code = (EditText)findViewById(R.id.pdt_code);
        fpdt_barcode = (EditText)findViewById(R.id.pdt_barcode);
        fpdt_name = (EditText)findViewById(R.id.pdt_name);
        fpdt_category_code = (Spinner)findViewById(R.id.pdt_category_code);
        fpdt_price = (EditText)findViewById(R.id.pdt_price);
        fpdt_uom = (EditText)findViewById(R.id.pdt_uom);
        fpdt_cost = (EditText)findViewById(R.id.pdt_cost);
        fpdt_featured = (Spinner)findViewById(R.id.pdt_featured);
        fpdt_decimal_quantity = (Spinner)findViewById(R.id.pdt_decimal_quantity);
        fpdt_status = (Spinner)findViewById(R.id.pdt_status);
        fpdt_inventory_tracking = (Spinner)findViewById(R.id.pdt_inventory_tracking);
        fpdt_gst_code = (Spinner)findViewById(R.id.pdt_gst_code);
        fpdt_gst_mode = (Spinner)findViewById(R.id.pdt_gst_mode);
        fpdt_discount_allow = (Spinner)findViewById(R.id.pdt_discount_allow);
        fpdt_open_price = (Spinner)findViewById(R.id.pdt_open_price);
        fpdt_select_color = (Spinner)findViewById(R.id.pdt_select_color);
        fpdt_select_size = (Spinner)findViewById(R.id.pdt_select_size);
        fpdt_select_pattern = (Spinner)findViewById(R.id.pdt_select_pattern);

        photo_imageview = (ImageView) findViewById(R.id.imageView);
        photo_imageview.setDrawingCacheEnabled(true);

        // status list
        ArrayList<String> status_list = new ArrayList<String>();
        // The chosen text is stored as-is in pdt_status, and SelectSpinnerItemByValue matches
        // loaded values against these exact strings.
        status_list.add("ACTIVE");
        status_list.add("INACTIVE");
        ArrayAdapter<String> status_list_Adapter = new ArrayAdapter<String>(form_product.this, R.layout.spinner_default, status_list);
        fpdt_status.setAdapter(status_list_Adapter);

        // quantity decimal list
        ArrayList<String> decimal_list = new ArrayList<String>();
        // Offers 0 to 3 as decimal quantity choices. The chosen string is saved in
        // pdt_decimal_quantity and must match exactly to be reselected on load.
        decimal_list.add("0");
        decimal_list.add("1");
        decimal_list.add("2");
        decimal_list.add("3");
        ArrayAdapter<String> decimal_list_Adapter = new ArrayAdapter<String>(form_product.this, R.layout.spinner_default, decimal_list);
        fpdt_decimal_quantity.setAdapter(decimal_list_Adapter);


        // Yes No List
        ArrayList<String> yes_no_list = new ArrayList<String>();
        // One list backs seven spinners, each with its own adapter. YES is at position 0, so any
        // of these spinners that is not explicitly set shows YES.
        yes_no_list.add("YES");
        yes_no_list.add("NO");
        ArrayAdapter<String> select_color_list_Adapter = new ArrayAdapter<String>(form_product.this, R.layout.spinner_default, yes_no_list);
        fpdt_select_color.setAdapter(select_color_list_Adapter);
        ArrayAdapter<String> select_size_list_Adapter = new ArrayAdapter<String>(form_product.this, R.layout.spinner_default, yes_no_list);
        fpdt_select_size.setAdapter(select_size_list_Adapter);
        ArrayAdapter<String> select_pattern_list_Adapter = new ArrayAdapter<String>(form_product.this, R.layout.spinner_default, yes_no_list);
        fpdt_select_pattern.setAdapter(select_pattern_list_Adapter);
        ArrayAdapter<String> discount_allow_list_Adapter = new ArrayAdapter<String>(form_product.this, R.layout.spinner_default, yes_no_list);
        fpdt_discount_allow.setAdapter(discount_allow_list_Adapter);
        ArrayAdapter<String> feature_list_Adapter = new ArrayAdapter<String>(form_product.this, R.layout.spinner_default, yes_no_list);
        fpdt_featured.setAdapter(feature_list_Adapter);
        ArrayAdapter<String> inventory_tracking_list_Adapter = new ArrayAdapter<String>(form_product.this, R.layout.spinner_default, yes_no_list);
        fpdt_inventory_tracking.setAdapter(inventory_tracking_list_Adapter);
        ArrayAdapter<String> open_price_list_Adapter = new ArrayAdapter<String>(form_product.this, R.layout.spinner_default, yes_no_list);
        fpdt_open_price.setAdapter(open_price_list_Adapter);

        // gst_code list
        ArrayList<String> gst_code_list = new ArrayList<String>();
        // "-" is the first entry, so a product saved without a choice stores "-" in pdt_gst_code.
        gst_code_list.add("-");
        // Every t_gst row is added in query order after the placeholder, with gst_code used both
        // as the shown text and as the stored value.
        Cursor c = posDB.rawQuery("SELECT * FROM t_gst   ", null);
        if (c != null && c.getCount() > 0) {
            if (c.moveToFirst()) {
                do {
                    gst_code_list.add(c.getString
                            (c.getColumnIndex("gst_code")));
                } while (c.moveToNext());
            }
        }
        c.close();
        ArrayAdapter<String> gst_code_list_Adapter = new ArrayAdapter<String>(form_product.this, R.layout.spinner_default, gst_code_list);
        fpdt_gst_code.setAdapter(gst_code_list_Adapter);

        // gst_mode list
        ArrayList<String> gst_mode_list = new ArrayList<String>();
        gst_mode_list.add("INCLUSIVE");
        gst_mode_list.add("EXCLUSIVE");
        ArrayAdapter<String> gst_mode_Adapter = new ArrayAdapter<String>(this, R.layout.spinner_default, gst_mode_list);
        fpdt_gst_mode.setAdapter(gst_mode_Adapter);

        mapData = new LinkedHashMap<String, String>();
        // The empty-key placeholder is shown as "-". Saving with it selected writes an empty
        // string into pdt_category_code.
        mapData.put( "", "-");
        Cursor c2 = posDB.rawQuery("SELECT * FROM t_category   ", null);
        if (c2 != null && c2.getCount() > 0) {
            if (c2.moveToFirst()) {
                do {
                    // If cat_code repeats, LinkedHashMap keeps the first position and takes the
                    // later cat_name, so each code appears once in the spinner.
                    mapData.put(
                            c2.getString(c2.getColumnIndex("cat_code")),
                            c2.getString(c2.getColumnIndex("cat_name"))
                    );
                } while (c2.moveToNext());
            }
        }

        c2.close();
        // The spinner shows entries from mapData through LinkedHashMapAdapter, with the standard
        // Android spinner layouts for the closed view and the drop-down.
        LinkedHashMapAdapter Category_adapter = new LinkedHashMapAdapter(form_product.this, android.R.layout.simple_spinner_item, mapData);
        Category_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fpdt_category_code.setAdapter(Category_adapter);

        final ImageButton button_price = (ImageButton) findViewById(R.id.btn_product_price);
        final ImageButton button_gallery = (ImageButton) findViewById(R.id.btn_product_gallery);
        final ImageButton button_photo = (ImageButton) findViewById(R.id.btn_product_photo);
        final ImageButton button_save = (ImageButton) findViewById(R.id.btn_product_save);
        final ImageButton button_delete = (ImageButton) findViewById(R.id.btn_product_delete);

        //to get the item id from previous screen
        Bundle extras = getIntent().getExtras();
        // Extras decide the mode. With extras, the id is looked up; with no extras the form stays
        // blank, every YES/NO spinner shows YES and the delete and price buttons keep their layout
        // visibility.
        if (extras != null) {
            selected_product_id = extras.getString("ProductID");
            Log.d("Got item id", " " + selected_product_id );

            // The id is bound as a parameter. At most the first matching row is used to fill the
            // form.
            final Cursor cursor = posDB.rawQuery("select * from t_product where pdt_id = ? ", new String[]{String.valueOf(selected_product_id)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    // Copied from the same column as the code field so the delete handler can log
                    // the code as loaded.
                    selected_product_code = cursor.getString(cursor.getColumnIndex("pdt_code"));

                    fpdt_code.setText(cursor.getString(cursor.getColumnIndex("pdt_code")));
                    fpdt_barcode.setText(cursor.getString(cursor.getColumnIndex("pdt_barcode")));
                    fpdt_name.setText(cursor.getString(cursor.getColumnIndex("pdt_name")));
                    // Category is matched by key (cat_code), because this spinner's items are map
                    // entries rather than strings. An unknown code leaves the placeholder
                    // selected.
                    SelectSpinnerItemByKey(fpdt_category_code, cursor.getString(cursor.getColumnIndex("pdt_category_code")));
                    fpdt_cost.setText(cursor.getString(cursor.getColumnIndex("pdt_cost")));
                    fpdt_price.setText(cursor.getString(cursor.getColumnIndex("pdt_price")));
                    fpdt_uom.setText(cursor.getString(cursor.getColumnIndex("pdt_uom")));

                    // Each stored text must equal a list entry exactly. When nothing matches, the
                    // spinner keeps its current selection, which is position 0 after adapter
                    // setup.
                    SelectSpinnerItemByValue(fpdt_featured, cursor.getString(cursor.getColumnIndex("pdt_featured")));
                    SelectSpinnerItemByValue(fpdt_decimal_quantity, cursor.getString(cursor.getColumnIndex("pdt_decimal_quantity")));
                    SelectSpinnerItemByValue(fpdt_status, cursor.getString(cursor.getColumnIndex("pdt_status")));
                    SelectSpinnerItemByValue(fpdt_gst_code, cursor.getString(cursor.getColumnIndex("pdt_gst_code")));
                    SelectSpinnerItemByValue(fpdt_gst_mode, cursor.getString(cursor.getColumnIndex("pdt_gst_mode")));
                    SelectSpinnerItemByValue(fpdt_inventory_tracking, cursor.getString(cursor.getColumnIndex("pdt_inventory_tracking")));

                    File sdPath = Environment.getExternalStorageDirectory();
                    SelectSpinnerItemByValue(fpdt_discount_allow, cursor.getString(cursor.getColumnIndex("pdt_discount_allow")));
                    SelectSpinnerItemByValue(fpdt_open_price, cursor.getString(cursor.getColumnIndex("pdt_open_price")));
                    SelectSpinnerItemByValue(fpdt_select_color, cursor.getString(cursor.getColumnIndex("pdt_select_color")));
                    SelectSpinnerItemByValue(fpdt_select_size, cursor.getString(cursor.getColumnIndex("pdt_select_size")));
                    SelectSpinnerItemByValue(fpdt_select_pattern, cursor.getString(cursor.getColumnIndex("pdt_select_pattern")));

                    // Looks for pdt_<id>.jpg in the product photo folder. If that file is missing,
                    // the error is logged and the image view keeps its layout content.
                    loadImageFromStorage("/sdcard/pcart_photo" + File.separator + "product" + File.separator, selected_product_id);


                    // Delete and price editing are only offered when a row was found for the id.
                    button_delete.setVisibility(View.VISIBLE);
                    button_price.setVisibility(View.VISIBLE);
                } else {
                    // Reached when extras exist but no row matches the id. These six spinners
                    // default to NO, while discount_allow stays on YES.
                    SelectSpinnerItemByValue(fpdt_select_color, "NO");
                    SelectSpinnerItemByValue(fpdt_select_size, "NO");
                    SelectSpinnerItemByValue(fpdt_select_pattern, "NO");
                    SelectSpinnerItemByValue(fpdt_featured, "NO");
                    SelectSpinnerItemByValue(fpdt_inventory_tracking, "NO");
                    SelectSpinnerItemByValue(fpdt_open_price, "NO");

                    button_delete.setVisibility(View.GONE);
                    button_price.setVisibility(View.GONE);
                }
                cursor.close();
            }
        }

        // Save validates, writes the row, then writes the photo, and closes the screen only when
        // every check passed.
        button_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // All checks run before deciding, so several toasts can appear at once, such as
                // both empty-code and empty-name.
                boolean entry_error = false;

                // Only an exactly empty string is rejected; a code made of spaces passes this
                // check.
                if (String.valueOf(fpdt_code.getText().toString()).equals("")) {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Code is empty", Toast.LENGTH_SHORT).show();
                }

                if (String.valueOf(fpdt_name.getText().toString()).equals("")) {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Name is empty", Toast.LENGTH_SHORT).show();
                }

                // In create mode, any existing row with the same code is a duplicate.
                if (selected_product_id.equals("")) {
                    Cursor cursor = posDB.rawQuery("select * from t_product  " +
                            "  where pdt_code = ? ", new String[]{fpdt_code.getText().toString()});
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            entry_error = true;
                            Toast.makeText(getApplicationContext(), "Duplicate Code Found for " + fpdt_code.getText().toString() + " ", Toast.LENGTH_SHORT).show();
                        }
                    }
                    cursor.close();
                } else {
                    // In edit mode, the row being edited is excluded, so keeping a product's own
                    // code is not flagged. Another row with the same code still blocks the save.
                    Cursor cursor = posDB.rawQuery("select * from t_product  " +
                            "  where pdt_code = ? " +
                            "  and not pdt_id = ?  " +
                            "  ", new String[]{fpdt_code.getText().toString(), selected_product_id});
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            entry_error = true;
                            Toast.makeText(getApplicationContext(), "Duplicate Code Found for " + fpdt_code.getText().toString() + " ", Toast.LENGTH_SHORT).show();
                        }
                    }
                    cursor.close();
                }

                if (!entry_error) {

                    // Calendar.MONTH is zero-based, hence mon + 1. Each part is zero-padded to two
                    // digits, so month index 0 becomes "01" and hour 9 becomes "09".
                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);

                    this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                    this_time_stamp += String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";

                    String entry_price;
                    // A blank price is stored as "0". Any other text is stored exactly as typed,
                    // with no numeric parsing or rounding here.
                    if (fpdt_price.getText().toString().equals("")) {
                        entry_price = "0";
                    } else {
                        entry_price = String.valueOf(fpdt_price.getText().toString()) ;
                    }

                    String entry_cost;
                    // Cost follows the same rule as price: blank becomes "0" and other text is
                    // stored unchanged.
                    if (fpdt_cost.getText().toString().equals("")) {
                        entry_cost = "0";
                    } else {
                        entry_cost = String.valueOf(fpdt_cost.getText().toString()) ;
                    }

                    // get selected hashmap item - a bit different in processing
                    Map.Entry<String, String> item = (Map.Entry<String, String>) fpdt_category_code.getSelectedItem();
                    String category_code = item.getKey();

                    if (selected_product_id.equals("")) {
                        // Binds 20 values in the same order as the column list. The five price
                        // group columns get empty strings, and created_date and modified_date both
                        // get this save's timestamp.
                        posDB.execSQL("insert into t_product (" +
                                "   pdt_code ," +
                                "   pdt_name ," +
                                "   pdt_category_code ," +
                                "   pdt_barcode," +
                                "   pdt_price," +
                                "   pdt_cost," +
                                "   pdt_uom ," +
                                "   pdt_gst_code," +
                                "   pdt_gst_mode," +
                                "   pdt_discount_allow," +
                                "   pdt_open_price," +
                                "   pdt_select_color," +
                                "   pdt_select_size," +
                                "   pdt_select_pattern," +
                                "   pdt_featured," +
                                "   pdt_decimal_quantity," +
                                "   pdt_status," +
                                "   pdt_inventory_tracking," +
                                "   pdt_price_group_1," +
                                "   pdt_price_group_2," +
                                "   pdt_price_group_3," +
                                "   pdt_price_group_4," +
                                "   pdt_price_group_5," +
                                "   created_date," +
                                "   modified_date " +
                                "   ) values (" +
                                "  ?," +
                                "  ?," +
                                "  ?," +
                                " ?," +
                                " ?," +
                                " ?," +
                                " ?," +
                                " ?," +
                                " ?," +
                                " ?," +
                                " ?," +
                                " ?," +
                                " ?," +
                                " ?," +
                                " ?," +
                                " ?," +
                                " ?," +
                                " ?," +
                                " ''," +
                                " ''," +
                                " ''," +
                                " ''," +
                                " ''," +
                                " ?," +
                                " ? " +
                                " );",
                                new Object[]{
                                        fpdt_code.getText().toString(),
                                        fpdt_name.getText().toString(),
                                        String.valueOf(category_code),
                                        fpdt_barcode.getText().toString(),
                                        entry_price,
                                        entry_cost,
                                        fpdt_uom.getText().toString(),
                                        fpdt_gst_code.getSelectedItem().toString(),
                                        fpdt_gst_mode.getSelectedItem().toString(),
                                        fpdt_discount_allow.getSelectedItem().toString(),
                                        fpdt_open_price.getSelectedItem().toString(),
                                        fpdt_select_color.getSelectedItem().toString(),
                                        fpdt_select_size.getSelectedItem().toString(),
                                        fpdt_select_pattern.getSelectedItem().toString(),
                                        fpdt_featured.getSelectedItem().toString(),
                                        fpdt_decimal_quantity.getSelectedItem().toString(),
                                        fpdt_status.getSelectedItem().toString(),
                                        fpdt_inventory_tracking.getSelectedItem().toString(),
                                        this_time_stamp,
                                        this_time_stamp
                                });


                        // Fallback id used only if the ROWID query returns no row.
                        Long lastId = new Long(10000);
                        String lastInsertIdQuery = "SELECT ROWID from t_product order by ROWID DESC limit 1; ";
                        Cursor c_last = posDB.rawQuery(lastInsertIdQuery, null);
                        if (c_last != null) {
                            if (c_last.moveToFirst()) {
                                lastId = c_last.getLong(0);
                                // Reading the newest ROWID here runs after the insert above, so it
                                // is the row just written; that id is also the name used for the
                                // image file below.
                                if (lastId.equals(0)) {
                                    lastId = new Long(10000);
                                }
                            }
                        }

                        c_last.close();
                        // From here on the form refers to the new row. The photo save below uses
                        // this id for its file name.
                        selected_product_id = String.valueOf(lastId);
                    } else {
                        // The column order differs from the insert, with uom before cost, so the
                        // binding array follows this order. created_date and the price group
                        // columns are not touched; modified_date is refreshed.
                        posDB.execSQL("update t_product set " +
                                "  pdt_code = ?," +
                                "  pdt_name = ?," +
                                "  pdt_category_code = ?," +
                                "  pdt_barcode = ?," +
                                "  pdt_price = ?," +
                                "  pdt_uom = ?," +
                                "  pdt_cost = ?," +
                                "  pdt_gst_code = ?," +
                                "  pdt_gst_mode = ?," +
                                "  pdt_discount_allow = ?," +
                                "  pdt_open_price = ?," +
                                "  pdt_select_color = ?," +
                                "  pdt_select_size = ?," +
                                "  pdt_select_pattern = ?," +
                                "  pdt_featured = ?," +
                                "  pdt_decimal_quantity = ?," +
                                "  pdt_status = ?," +
                                "  pdt_inventory_tracking = ?," +
                                "  modified_date = ? " +
                                " where pdt_id = ?  ;",
                                new Object[]{
                                        fpdt_code.getText().toString(),
                                        fpdt_name.getText().toString(),
                                        String.valueOf(category_code),
                                        fpdt_barcode.getText().toString(),
                                        entry_price,
                                        fpdt_uom.getText().toString(),
                                        entry_cost,
                                        fpdt_gst_code.getSelectedItem().toString(),
                                        fpdt_gst_mode.getSelectedItem().toString(),
                                        fpdt_discount_allow.getSelectedItem().toString(),
                                        fpdt_open_price.getSelectedItem().toString(),
                                        fpdt_select_color.getSelectedItem().toString(),
                                        fpdt_select_size.getSelectedItem().toString(),
                                        fpdt_select_pattern.getSelectedItem().toString(),
                                        fpdt_featured.getSelectedItem().toString(),
                                        fpdt_decimal_quantity.getSelectedItem().toString(),
                                        fpdt_status.getSelectedItem().toString(),
                                        fpdt_inventory_tracking.getSelectedItem().toString(),
                                        this_time_stamp,
                                        selected_product_id
                                });
                    }


                    // save with same name
                    // if imageview has image save image
                    if(photo_imageview.getDrawable()!=null)
                    {
                        // Runs only when the image view has a drawable, whether loaded from disk
                        // or picked in this session. Re-saving writes over pdt_<id>.jpg.
                        try {
                            SaveAsImage(selected_product_id);
                        } catch (FileNotFoundException e) {
                            // A missing file is only logged, and the screen still closes with the
                            // database change already done.
                            e.printStackTrace();
                        }
                    }

                    // Closing only after a successful save keeps the form open with its toasts
                    // when validation fails.
                    finish();
                }
            }
        });

        // Deletion asks for confirmation first; nothing is removed until the positive button is
        // pressed.
        button_delete.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                AlertDialog delete_confirmation_DialogBox=new AlertDialog.Builder(form_product.this)
                        .setTitle("Delete")
                        .setMessage("Do you want to Delete this item?")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Removes the row by id. The photo file on storage is left in
                                // place.
                                posDB.execSQL("delete from  t_product where pdt_id = ?  ;", new Object[]{String.valueOf(selected_product_id)});


                                Calendar c = Calendar.getInstance();
                                yr = c.get(Calendar.YEAR);
                                mon = c.get(Calendar.MONTH);
                                dy = c.get(Calendar.DAY_OF_MONTH);
                                hr = c.get(Calendar.HOUR_OF_DAY);
                                min = c.get(Calendar.MINUTE);
                                sec = c.get(Calendar.SECOND);

                                // Uses the same timestamp format as the save handler.
                                this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                                this_time_stamp += String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";

                                // Logs the deletion by product code under module PRODUCT, with an
                                // empty second code. Both date columns get the same timestamp.
                                posDB.execSQL("insert into t_sync_delete (" +
                                        "   del_module ," +
                                        "   del_code1 ," +
                                        "   del_code2 ," +
                                        "   created_date," +
                                        "   modified_date " +
                                        "   ) values (" +
                                        "  'PRODUCT'," +
                                        "   ?," +
                                        "   ''," +
                                        "   ?," +
                                        "   ? " +
                                        " );",
                                        new Object[]{String.valueOf(selected_product_code), this_time_stamp, this_time_stamp});

                                // Dismiss and finish both run after the database writes, so the
                                // screen closes once the row is gone.
                                dialog.dismiss();

                                finish();

                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                            }
                        })
                        .create();
                // The dialog must be shown before getButton is called, because AlertDialog creates
                // its buttons only when shown; calling it earlier returns null.
                delete_confirmation_DialogBox.show();

                //to change button color
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));

            }
        });

        // photo folder on sdcard
        File folder_photo = new File("/sdcard/pcart_photo");
        // mkdir creates only one level, so the parent folder is made before the product subfolder.
        // An existing folder makes mkdir return false, which is ignored.
        folder_photo.mkdir();

        // create subfolder product
        File folder_product = new File("/sdcard/pcart_photo/product");
        folder_product.mkdir();

        // camera output goes to the preview file
        imageUri = Uri.fromFile(new File("/sdcard/pcart_photo" + File.separator + "product" + File.separator + "preview.jpg"));

        // EXTRA_OUTPUT tells the camera app to write the full photo to preview.jpg instead of
        // returning a thumbnail.
        button_photo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePicture.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(takePicture, CAMERA_REQUEST);
            }
        });
        button_photo.setVisibility(View.GONE); // camera button hidden

       // Opens the media store image picker with request code 1, which onActivityResult handles by
       // showing the returned URI.
       button_gallery.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View v) {
                            Intent pickPhoto = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(pickPhoto , 1);
                        }

       });

        // Opens product_price with the current id as the pdt_id extra. The button is made visible
        // only when an existing row was loaded.
        button_price.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                Intent act_open_entry = new Intent(v.getContext(),product_price.class);
                act_open_entry.putExtra("pdt_id", String.valueOf(selected_product_id.toString()));
                startActivity(act_open_entry);
            }

        });

    } // end oncreate

    /**
     * Only updates the image view. The chosen picture reaches storage only when save calls
     * SaveAsImage.
     */
    protected void onActivityResult(int requestCode,int resultCode,Intent imageReturnedIntent) {

        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch(requestCode) {
            // Camera result: the photo is in preview.jpg, and its EXIF orientation decides how the
            // view is rotated.
            case CAMERA_REQUEST:
                if (resultCode == RESULT_OK){

                    // read orientation of the captured photo
                    ExifInterface ei =  null;
                    try {
                        ei = new ExifInterface(String.valueOf("/sdcard/pcart_photo" + File.separator + "product" + File.separator + "preview.jpg"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A missing orientation tag yields ORIENTATION_UNDEFINED, which falls through
                    // the switch and leaves nRotate at 0.
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    Log.d("Camera Orientation","Orientation  = " + String.valueOf(orientation));

                    int nRotate =0;
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            nRotate =  90;
                            Log.d("Camera Orientation","90");
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_180:
                            nRotate =  180;
                            Log.d("Camera Orientation","180");
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_270:
                            // A rotation of -90 degrees looks the same as 270, so this case shows
                            // the image as the other two cases would at their angles.
                            nRotate =  -90;
                            Log.d("Camera Orientation","270");
                            break;

                    }


                    // The matrix changes display only, and it takes effect only when the view's
                    // scale type is MATRIX. SaveAsImage later reads the drawable's bitmap, which
                    // this matrix does not change.
                    photo_imageview.setImageURI(imageUri);
                    Matrix matrix = new Matrix();
                    matrix.postRotate(nRotate);
                    photo_imageview.setImageMatrix(matrix);
                }
                break;

            // Gallery result: the returned content URI is shown directly, and the bitmap is copied
            // to storage only on save.
            case 1:
                if(resultCode == RESULT_OK){

                    selectedImage = imageReturnedIntent.getData();
                    photo_imageview.setImageURI(selectedImage);

                }
                break;
        }
    }

    /**
     * Writes the image view's current bitmap as pdt_<product_id>.jpg in the product photo folder,
     * the same name loadImageFromStorage reads back.
     */
    public void SaveAsImage(String product_id) throws FileNotFoundException {

        String fileName;

        // The drawable must be a BitmapDrawable or this cast throws ClassCastException.
        Bitmap bitmap = ((BitmapDrawable)photo_imageview.getDrawable()).getBitmap();

        fileName =  "pdt_" + product_id + ".jpg";

        // to create file on device and save logic

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        // Compresses the whole image into memory at JPEG quality 40 of 100 before any file is
        // opened.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bytes);

        // make certain that the directory exists
        File folder_photo = new File("/sdcard/pcart_photo");
        // Creates the folders again so the write does not depend on onCreate having made them.
        folder_photo.mkdir();
        File folder_product = new File("/sdcard/pcart_photo/product");
        folder_product.mkdir();

        final File file = new File("/sdcard/pcart_photo" + File.separator + "product" + File.separator +  fileName);
        FileOutputStream fileOutputStream = null;
        try
        {
            // createNewFile returns false when the file exists. FileOutputStream then truncates
            // it, so an older photo for the same id is replaced.
            file.createNewFile();
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(bytes.toByteArray());
        } catch (IOException e)
        {
            // Write errors are only logged, and the caller carries on as if the save worked.
            e.printStackTrace();
        }
        finally
        {
            // The stream is closed in finally so it is released whether or not the write
            // succeeded.
            if (fileOutputStream != null)
            {
                try
                {
                    fileOutputStream.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the file name as pdt_<photo_id>.jpg under path. A missing file is logged and the view
     * is left unchanged.
     */
    private void loadImageFromStorage(String path, String photo_id)
    {

        try {
            File f = new File(path, "pdt_"+photo_id+".jpg");
            FileInputStream fis = new FileInputStream(f);
            // BitmapFactory returns null for data it cannot decode, and setImageBitmap(null) then
            // clears the view.
            Bitmap b = BitmapFactory.decodeStream(fis);
            try { fis.close(); } catch (IOException e) { e.printStackTrace(); }
            photo_imageview.setImageBitmap(b);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Formats with "#.##" and parses the text back, so 3.14159 becomes "3.14" and then 3.14, and
     * 2.0 becomes "2" and then 2.0.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Scans the adapter and selects the first item equal to value. A null or unmatched value
     * leaves the selection unchanged. The spinner must use an ArrayAdapter.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter adapter = (ArrayAdapter<String>) spnr.getAdapter();
        for(int position = 0; position < adapter.getCount(); position++) {
            if(adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }

    /**
     * Same scan as SelectSpinnerItemByValue, but it compares each Map.Entry key instead of the
     * shown text. The spinner must use a LinkedHashMapAdapter.
     */
    public static void SelectSpinnerItemByKey(Spinner spnr, String value) {
        LinkedHashMapAdapter adapter = (LinkedHashMapAdapter) spnr.getAdapter();
        for(int position = 0; position < adapter.getCount(); position++) {
            Map.Entry<String, String> item = (Map.Entry<String, String>) adapter.getItem(position);
            if(item.getKey().equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }

    /**
     * Returns a new bitmap rotated by angle degrees, with filtering on. A 90-degree turn swaps
     * width and height in the result, and the source bitmap is left as it was.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }




}
