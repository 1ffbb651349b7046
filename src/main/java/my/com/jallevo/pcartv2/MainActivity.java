/*
 * Main screen of the point-of-sale app. It opens the local database and sends the user to the
 * licence screen when no client key is stored; otherwise it starts the background service, lists
 * the menu and swaps the chosen screen into the content frame. It also hosts helpers that screens
 * call: a camera pop-up whose ZBar scan becomes a tap on the matching product in the POS grid, the
 * cart totals on a second display, and a bound printer service used to open the cash drawer. The
 * camera, the second-display presentation, the receiver and the service binding are held in fields
 * and torn down in onDestroy.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import java.util.Map;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class MainActivity extends AppCompatActivity {

    /**
     * Opened in onCreate and used again by scan_add_product for product lookups.
     */
    SQLiteDatabase posDB;
    BroadcastReceiver restart_service_receiver;

    // Menu entries: the title and the screen (fragment) each opens
    static final String[][] menu_entries = {
            {"POS", "f_pos"}, {"Return", "f_return"}, {"Money Collection", "f_money_collection"},
            {"Transactions", "f_transaction"}, {"Return Transactions", "f_transaction_return"},
            {"Collection Transactions", "f_transaction_collection"},
            {"Closing", "f_closing"}, {"Closing History", "f_closing_transaction"},
            {"Customers", "f_customer"}, {"Products", "f_product"}, {"Categories", "f_category"},
            {"Colours", "f_color"}, {"Sizes", "f_size"}, {"Patterns", "f_pattern"},
            {"Add-ons", "f_addon"}, {"Assign Add-ons", "f_assign_addon"}, {"GST", "f_gst"},
            {"Payment Modes", "f_payment_mode"}, {"Document Types", "f_document_type"},
            {"Staff", "f_staff"}, {"Users", "f_user"},
            {"Product Report", "f_report_product"}, {"Staff Report", "f_report_staff"},
            {"Month Summary", "f_summary_month"},
            {"Stock Count", "f_stock_count"}, {"Stock Transaction", "f_stock_transaction"},
            {"Stock Balance", "f_balance_display"}, {"Product Label Printing", "f_product_label_printing"},
            {"Mobile Orders", "f_mobile_order"}, {"Stock Delegation", "f_mobile_stock_delegation"},
            {"PCart Server Sync", "f_pserver_sync"}, {"Cloud Sync", "f_cloud_sync"},
            {"Backup", "f_backup"}, {"Export", "f_export"}, {"Archive", "f_archive"},
            {"Setting", "f_setting"}, {"Update", "f_update"}, {"My PCart ID", "f_my_pcart_id"},
            {"About", "f_about"}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // openOrCreateDatabase creates the pcart_db file if it is missing, and MODE_PRIVATE keeps
        // it to this app.
        posDB = openOrCreateDatabase("pcart_db", MODE_PRIVATE, null);

        // No licence yet: the licence screen comes first
        Cursor cursor_setting = posDB.rawQuery("select ifnull(set_client_key,'') as set_client_key from t_setting ", null);
        String client_key = "";
        // With no t_setting row the key stays empty, and ifnull turns a NULL column into an empty
        // string, so both cases lead to the licence screen.
        if (cursor_setting.moveToFirst()) {
            client_key = cursor_setting.getString(cursor_setting.getColumnIndex("set_client_key"));
        }
        cursor_setting.close();
        if (client_key.equals("")) {
            startActivity(new Intent(this, auth.class));
            // finish plus return skips the rest of setup, but onDestroy still runs afterwards,
            // which is why each of its teardown steps checks its own state first.
            finish();
            return;
        }

        permission_Request.getAllNeededPermission(this, 1);
        // The background upload; its notification's restart action (RESTART_SERVER) starts it again
        startService(new Intent(this, pcart_background_service.class));
        // Kept in a field so onDestroy can unregister it; it only restarts the service and reads
        // nothing from the intent.
        restart_service_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.startService(new Intent(context, pcart_background_service.class));
            }
        };
        registerReceiver(restart_service_receiver, new IntentFilter("RESTART_SERVER"));

        // Only the titles go to the list adapter, and the clicked position indexes back into
        // menu_entries, so the array order is the menu order.
        String[] menu_titles = new String[menu_entries.length];
        for (int i = 0; i < menu_entries.length; i++) {
            menu_titles[i] = menu_entries[i][0];
        }
        ListView menu_list = (ListView) findViewById(R.id.menu_list);
        menu_list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, menu_titles));
        menu_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open_screen(position);
            }
        });

        // The printer service is bound here so that open_sunmi_drawer can use it once connected.
        initAIDLService();
    }

    @Override
    protected void onDestroy() {
        // Teardown unbinds the printer service, drops the receiver, frees the camera, then
        // dismisses the second-display presentation and clears its field.
        super.onDestroy();
        disconnectSummiAIDLService();
        if (restart_service_receiver != null) unregisterReceiver(restart_service_receiver);
        releaseCamera();
        if (vice_screen_cart != null) {
            vice_screen_cart.dismiss();
            vice_screen_cart = null;
        }
    }

    public void open_screen(int position) {
        // The second column is a class name inside the app package. For example, position 0 gives
        // the title "POS" and the class my.com.jallevo.pcartv2.f_pos. Fragment.instantiate needs
        // that class to have a public no-argument constructor, and replace drops whatever screen
        // was in content_frame.
        Fragment fragment = Fragment.instantiate(this, getPackageName() + "." + menu_entries[position][1]);
        setTitle(menu_entries[position][0]);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    //////////////////////////// Barcode scanner (camera pop-up) ////////////////////////////
    Camera mCamera;
    CameraPreview mPreview;
    Handler autoFocusHandler;
    AlertDialog camera_dialog;
    ImageScanner scanner;
    TextView scanText;
    /**
     * True only between startPreview and a scan, a close or a release; doAutoFocus checks it so
     * the one-second refocus loop stops.
     */
    boolean previewing = false;

    /**
     * Opens the camera in a pop-up, as f_setting's QR scan does. A scanned code that equals a
     * product barcode is handed to scan_add_product, which adds it to the POS cart the way a
     * tapped product is added.
     */
    public void pop_camera() {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View popCameraView = inflater.inflate(R.layout.pop_camera, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(popCameraView);

        TextView input_title = popCameraView.findViewById(R.id.textView_title1);
        input_title.setText("Scan Barcode");

        autoFocusHandler = new Handler();
        mCamera = getCameraInstance();
        // getCameraInstance turns a busy or absent camera into null, and then no dialog is built
        // or shown.
        if (mCamera == null) {
            Toast.makeText(this, "Camera not available", Toast.LENGTH_SHORT).show();
            return;
        }

        scanner = new ImageScanner();
        // A density of 3 makes ZBar scan every third row and column, trading detail for speed.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
        FrameLayout preview = (FrameLayout) popCameraView.findViewById(R.id.cameraPreview);
        preview.addView(mPreview);

        scanText = (TextView) popCameraView.findViewById(R.id.scanText);
        scanText.setText("Scanning...");

        // The preview starts here already; CameraPreview restarts it with the same callbacks once
        // its surface exists or changes size.
        mCamera.setPreviewCallback(previewCb);
        mCamera.startPreview();
        previewing = true;
        mCamera.autoFocus(autoFocusCB);

        // Back and outside taps cannot close the dialog, so the close button, which also releases
        // the camera, and a successful scan are the only ways out.
        alertDialogBuilder.setCancelable(false);

        camera_dialog = alertDialogBuilder.create();
        // Clearing these two flags lets the dialog's views take focus and the soft keyboard.
        camera_dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = camera_dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        camera_dialog.show();
        Button button_rescan = popCameraView.findViewById(R.id.button_rescan);
        // A successful scan closes the dialog at once, so there is nothing to rescan.
        button_rescan.setVisibility(View.GONE);
        ImageButton button_close = popCameraView.findViewById(R.id.button_close_camera);
        button_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                camera_dialog.cancel();
                releaseCamera();
            }
        });
    }

    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            // Camera.open without an id opens the first back-facing camera; any failure is
            // swallowed and reported as null.
            c = Camera.open();
        } catch (Exception e) {
        }
        return c;
    }

    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            // This check makes a refocus posted before a scan or close do nothing once it runs
            // afterwards.
            if (previewing)
                mCamera.autoFocus(autoFocusCB);
        }
    };

    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size size = parameters.getPreviewSize();

                // The frame is handed to ZBar as a Y800 grey image of the current preview size.
                Image barcode = new Image(size.width, size.height, "Y800");
                barcode.setData(data);

                int result = scanner.scanImage(barcode);
                // scanImage returns the number of symbols found, so any non-zero value ends
                // scanning.
                if (result != 0) {
                    previewing = false;
                    // The callback is cleared and the preview stopped first, so no later frame is
                    // scanned again.
                    mCamera.setPreviewCallback(null);
                    mCamera.stopPreview();
                    SymbolSet syms = scanner.getResults();
                    // Only the first decoded symbol is used; the break ends the loop after it.
                    for (Symbol sym : syms) {
                        scanText.setText("" + sym.getData());
                        camera_dialog.dismiss();
                        releaseCamera();
                        scan_add_product(sym.getData());
                        break;
                    }
                }
            } catch (Exception e) {
                // Exceptions are only printed, so a frame that fails leaves scanning running for
                // the next one.
                e.printStackTrace();
            }
        }
    };

    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // Each finished focus, successful or not, schedules another one second later, so
            // focusing repeats for as long as previewing stays true.
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };

    private void releaseCamera() {
        // A second call finds mCamera null and does nothing, as when both the close button and
        // onDestroy run.
        if (mCamera != null) {
            previewing = false;
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Finds the product whose barcode equals the scanned code, opens its category tab on the POS
     * screen and taps it there, so the quantity and add-on dialog of pos_tab_content adds it to
     * the cart.
     */
    public void scan_add_product(String scanned_code) {
        String pdt_id = "";
        String pdt_category_code = "";
        // The scanned code is bound as a query argument; if several products share the barcode,
        // the first row returned wins.
        Cursor cursor = posDB.rawQuery("select pdt_id, pdt_category_code from t_product where pdt_barcode = ? ", new String[]{scanned_code});
        if (cursor != null && cursor.moveToFirst()) {
            pdt_id = cursor.getString(0);
            pdt_category_code = cursor.getString(1);
        }
        cursor.close();

        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Nothing is added unless a product matched and the POS screen is the one showing.
        if (!pdt_id.equals("") && current instanceof f_pos) {
            f_pos pos = (f_pos) current;
            for (int i = 0; i < pos.mytablist.size(); i++) {
                // Tabs are matched by category code, and the product's tab is made current without
                // animation before its page fragment is looked up.
                if (String.valueOf(pos.mytablist.get(i).get("code")).equals(pdt_category_code)) {
                    f_pos.viewPager.setCurrentItem(i, false);
                    // This is the tag a FragmentPagerAdapter gives its page fragments; a page that
                    // has not been created is not found, and the search moves on.
                    Fragment page = pos.getChildFragmentManager().findFragmentByTag("android:switcher:" + f_pos.viewPager.getId() + ":" + i);
                    if (page instanceof pos_tab_content) {
                        GridView grid = ((pos_tab_content) page).GridView_product;
                        ListAdapter adapter = grid.getAdapter();
                        for (int p = 0; p < adapter.getCount(); p++) {
                            if (String.valueOf(((Map) adapter.getItem(p)).get("id")).equals(pdt_id)) {
                                // performItemClick runs the grid's own click handler, so the
                                // scanned product goes through the same path as a tap.
                                grid.performItemClick(adapter.getView(p, null, grid), p, adapter.getItemId(p));
                                return;
                            }
                        }
                    }
                }
            }
        }
        // Reached when no product matched, the POS screen is not showing, or the product is not in
        // its category's grid.
        Toast toast = Toast.makeText(this, "Product not found: " + scanned_code, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 10);
        toast.show();
    }

    //////////////////////////// Second display (cart totals) ////////////////////////////
    BasePresentation vice_screen_cart;

    /**
     * Shows the cart amounts on the second display. With no presentation display there is nothing
     * to show them on, and nothing is done.
     */
    public void SunmiT2_vice_screens_display_cart(String before_tax_amount, String service_charge_amount, String tax_amount, String total_amount) {
        // The presentation is built once, on the first presentation display, and kept, so later
        // calls only update the four amounts.
        if (vice_screen_cart == null) {
            DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
            if (displays.length == 0) {
                Log.d("ViceScreen", "No second display");
                return;
            }
            vice_screen_cart = new BasePresentation(this, displays[0]);
            vice_screen_cart.setContentView(R.layout.vice_screen_cart);
        }
        ((TextView) vice_screen_cart.findViewById(R.id.vice_before_tax_amount)).setText(before_tax_amount);
        ((TextView) vice_screen_cart.findViewById(R.id.vice_service_charge_amount)).setText(service_charge_amount);
        ((TextView) vice_screen_cart.findViewById(R.id.vice_tax_amount)).setText(tax_amount);
        ((TextView) vice_screen_cart.findViewById(R.id.vice_total_amount)).setText(total_amount);
        // show is called only while the presentation is hidden, so repeated updates do not show it
        // again.
        if (!vice_screen_cart.isShow) {
            vice_screen_cart.show();
        }
    }

    //////////////////////////// Printer service (cash drawer) ////////////////////////////
    IWoyouService sunmi_service;
    boolean sunmi_bound = false;

    private ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared when the service connection drops; open_sunmi_drawer then does nothing until
            // the service connects again.
            sunmi_service = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This is set asynchronously after bindService, so just after onCreate the field may
            // still be null.
            sunmi_service = IWoyouService.Stub.asInterface(service);
        }
    };

    private void initAIDLService() {
        Log.d("AIDL", "initAIDLService()");
        connectSummiAIDLService();
    }

    /**
     * Does nothing until the printer service is bound.
     */
    public void open_sunmi_drawer() {
        if (sunmi_service != null) {
            Log.d("AIDL", "Run openDrawer 1");
            try {
                // The callback only logs, so the drawer result is not reported back to the caller.
                sunmi_service.openDrawer(new ICallback() {
                    @Override
                    public void onRunResult(boolean isSuccess, int code, String msg) throws RemoteException {
                        Log.d("AIDL", "Run openDrawer");
                    }

                    @Override
                    public IBinder asBinder() {
                        return null;
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void connectSummiAIDLService() {
        Intent intent = new Intent();
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        // The service is started as well as bound, and both use the application context, which the
        // unbind in disconnectSummiAIDLService must also use.
        getApplication().getApplicationContext().startService(intent);
        // bindService returns false when the service cannot be found, and the flag then keeps
        // disconnect from unbinding a connection that was never made.
        sunmi_bound = getApplication().getApplicationContext().bindService(intent, connService, Context.BIND_AUTO_CREATE);
    }

    public void disconnectSummiAIDLService() {
        if (sunmi_bound) {
            getApplication().getApplicationContext().unbindService(connService);
            sunmi_bound = false;
        }
        // Cleared even when not bound, so open_sunmi_drawer stops using an interface that no
        // longer has a connection.
        sunmi_service = null;
    }
}
