/*
 * Lists the products of one category from the local SQLite database as a grid and adds the one the
 * user picks to the cart. A tap opens a full-screen dialog with the product's name, its price, a
 * quantity of 1 and its active add-ons. The plus and minus buttons on each add-on row write the
 * count straight to the draft table t_draft_select_addon. The Add button reads that draft table
 * back, works out the add-on total, the GST and the grand total, and inserts one t_cart row and
 * one t_cart_addon row per draft add-on. It then asks the parent fragment to refresh its cart. The
 * draft table is emptied on every product tap, so each dialog starts with all add-on counts at
 * zero.
 */
package my.com.jallevo.pcartv2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class pos_tab_content extends Fragment{

	/**
	 * Parent references that the code here never assigns or reads.
	 */
	Fragment this_parent_fragment;
	Activity this_parent_activity;
	GridView GridView_product;
	/**
	 * Opened in onCreateView and closed in onDestroyView, so it is only usable while the view
	 * exists; every query and every insert here goes through it.
	 */
	SQLiteDatabase posDB;
    /**
     * Written by the grid click handler and read later by CustomListener when Add is pressed. It
     * holds the product of the dialog currently open.
     */
    String pdt_id_selected;
    String selected_category = "";
    Context this_context;
    /**
     * Scratch counter shared by every add-on row's plus and minus handlers. Each handler reloads
     * it from its own row's TextView before changing it, so no value carries over between rows.
     */
    int this_qty;
    /**
     * Filled only in the Add handler, just before building this_time_stamp.
     */
    private int yr, mon, dy, hr, min, sec;  
    /**
     * Built as "yyyy-MM-dd HH:mm:ss " with a trailing space. The same value goes into created_date
     * and modified_date of the cart row and of its add-on rows.
     */
    String this_time_stamp="";
    
    /**
     * Folder searched for product photos named pdt_<pdt_id>.jpg.
     */
    String photo_path;

    
	
	/**
	 * The parent fragment is cast to f_pos and called through this interface after a cart row is
	 * inserted, so that class has to implement it.
	 */
	interface call_refresh_cart{
	    void refresh_cart();
	}

	 /**
	  * Public no-argument constructor needed when the framework re-creates the fragment. In that
	  * case selected_category stays "" and this_context stays null.
	  */
	 public pos_tab_content()  {
			 
	 }
    
	/**
	 * The category given here filters the product query in display_product. The context is used to
	 * build the quantity dialog and its toasts.
	 */
	public  pos_tab_content(Context context , String category)  {
		selected_category = category;
		this_context = context;
	 }

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	

		 View view = inflater.inflate(R.layout.tab_layout, null);
		 
          // Opened here rather than in the constructor because getActivity() only returns the
          // activity once the fragment is attached.
          posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
	      photo_path = "/sdcard/pcart_photo/product/";
         
		 // Find the GridView resource. 
         GridView_product = (GridView) view.findViewById(R.id.gridView_product);
        
         // Has to run after GridView_product is found, because display_product sets its adapter.
         this.display_product(selected_category);
         
         
         
       //add listener to gridview
         AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
         			public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
         				
         				// Clears every draft add-on count left by an earlier dialog. The add-on
         				// rows built below then read 0, and the Add handler sums only this
         				// product's choices.
         				posDB.execSQL("delete from  t_draft_select_addon ;");
         				
         				
         				 // Getting selected item string
         				TextView txt = (TextView) view.findViewById(R.id.list_pdt_id);
         				// Reads the product id from the list_pdt_id TextView that display_product
         				// bound to the "id" key.
         				pdt_id_selected = txt.getText().toString();     
         				
         				
         			    LayoutInflater layoutInflater = LayoutInflater.from(this_context);
         			    View promptView = layoutInflater.inflate(R.layout.prompt_qty, parent, false);
         			     
         			    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this_context);
         			    alertDialogBuilder.setView(promptView);
         			    
         			    TextView promptview_product_text = (TextView)  promptView.findViewById(R.id.textView_product_text);
         			    TextView promptview_product_price = (TextView)  promptView.findViewById(R.id.textView_product_price);
         			    
         			    //look from sqlite 
         			    Cursor cursor_pdt_name = posDB.rawQuery("select * from t_product where pdt_id=? " , new String[] { pdt_id_selected });
         			    // A missing product row leaves the name and price labels as the layout
         			    // defines them, and the dialog still opens.
         			    if (cursor_pdt_name!=null && cursor_pdt_name.moveToFirst()) {
                           
         			    	promptview_product_text.setText(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_name")));
         			    	// Shows the price with two decimals, so a stored 12.5 is displayed as
         			    	// "12.50".
         			    	promptview_product_price.setText(String.format("%.2f",cursor_pdt_name.getFloat(cursor_pdt_name.getColumnIndex("pdt_price"))));
         			    	
         			    }
         			    
         			    
         			    
         			    
         			    if (cursor_pdt_name!=null) cursor_pdt_name.close();
         			    //set default qty 1
                        TextView qty = (TextView)promptView.findViewById(R.id.product_quantity);
                        
                        // Default quantity. The Add handler rejects an empty, non-numeric or zero
                        // value in this field.
                        qty.setText("1");
                        
                        
                        
                        ListView AddonList = (ListView) promptView.findViewById(R.id.listView_addon);
                        
                        
                        
                        
                        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
         				HashMap<String, String> map = new HashMap<String, String>();

         				
         				
         				// Walks the product's add-on assignments. Each assigned id is looked up in
         				// t_addon and kept only if its status is ACTIVE.
         				Cursor c = posDB.rawQuery("select * from t_addon_assignment        where asg_product_id = ? " , new String[] { pdt_id_selected });
         		        if (c!=null && c.getCount()>0) {
         	                         c.moveToFirst();
         	            	         if(c!=null) {
         	            	        
         	            	             
         	            				 do {
         	            					
         	            					 Cursor cursor_addon = posDB.rawQuery("select * from t_addon    where add_id = ?   and add_status ='ACTIVE'  " , new String[] { String.valueOf(c.getString(c.getColumnIndex("asg_addon_id"))) });
         	            	
         	            					 // An assignment whose add-on is missing or not ACTIVE
         	            					 // adds no row, so the list can be shorter than the
         	            					 // assignment count.
         	            					 if (cursor_addon!=null && cursor_addon.moveToFirst()) {
         	            		       
         	            					     String add_id =  cursor_addon.getString(cursor_addon.getColumnIndex("add_id"));
         	            					     String add_name =  cursor_addon.getString(cursor_addon.getColumnIndex("add_name"));
         	            					     String add_code =  cursor_addon.getString(cursor_addon.getColumnIndex("add_code"));
         	            					 
         	            					     map = new HashMap<String, String>();
         	            					     map.put("id", add_id);
         	            					     map.put("name", add_name);
         	            					     map.put("code", add_code);
         	            					 
         	            					     mylist.add(map);
                                  
                                              }
         	            	                      
         	            					 if (cursor_addon!=null) cursor_addon.close();
         	            			      } while(c.moveToNext());
         	            				 }
         		        	}
         		        
         		        
         		        if (c!=null) c.close();
         		        // Only id and name are bound here. The quantity label and the plus and
         		        // minus buttons are filled by MyAddonSelectionAdapter.getView.
         		        MyAddonSelectionAdapter addonListAdapter = new MyAddonSelectionAdapter(
       		        			this_context, 
        			        		mylist,
        			        		R.layout.row_addon_selection,
        			        		new String[] { "id", "name"}, 
        			        		new int[] { R.id.list_addon_id,R.id.list_addon_name});
                       
         		        
                        AddonList.setAdapter(addonListAdapter);
         		        
         		        
         			    // Back presses and touches outside do not close the dialog, so it closes
         			    // only through the Add or close buttons handled by CustomListener.
         			    alertDialogBuilder.setCancelable(false);
         			 
         			    
         			    
         			    final AlertDialog alertD = alertDialogBuilder.create();
         			    // An AlertDialog window can carry flags that keep the soft keyboard from
         			    // attaching. Clearing both lets the quantity field take typing, and the
         			    // next line asks for the keyboard to stay visible.
         			    alertD.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM); 
         			    alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
         			    
         			    
         			    
         			    

         			    // Copies the current window attributes and overrides only width and
         			    // height, so the dialog fills the screen while its other attributes stay
         			    // as they are.
         			    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
         			    Window window = alertD.getWindow();
         			    lp.copyFrom(window.getAttributes());
         			    //This makes the dialog take up the full width
         			    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
         			    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
         			    window.setAttributes(lp);
         			    
         			    
         			    
         			    
         			    
         			    alertD.show();
         			    
         			    // The buttons sit in the custom view, not in dialog buttons, so nothing
         			    // dismisses the dialog on its own. CustomListener decides whether to
         			    // dismiss, which lets a bad quantity keep the dialog open.
         			    Button button_add = (Button) promptView.findViewById(R.id.button_add);
         			    button_add.setOnClickListener(new CustomListener(alertD,promptView));
         			    
         			    // The same listener class handles both buttons and branches on the clicked
         			    // view's id.
         			    ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
         			    button_close.setOnClickListener(new CustomListener(alertD,promptView));
         			    
         				
         				
         			}
         		};
         		//end add listener

         		GridView_product.setOnItemClickListener(itemClickListener);
         		
      
         		 
         		return view;
	}
	

	
	/**
	 * Rebuilds the grid adapter from scratch for the given category. An unknown category gives an
	 * empty list and an empty grid.
	 */
	public void display_product(String category){
		
		ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		
		// Selects only the columns shown in a grid cell. pdt_id is included because the click
		// handler and the photo lookup both need it.
		Cursor c = posDB.rawQuery("SELECT pdt_id,pdt_code, pdt_name, pdt_price , pdt_uom ,  pdt_barcode  FROM t_product        where pdt_category_code =  ?   ;   " , new String[] { String.valueOf(category) });
		
		
		if (c!=null && c.getCount()>0) {
	         
	            	 	  
	            	 	// Column indexes are looked up once and reused for every row in the loop.
	            	 	int Column1 = c.getColumnIndex("pdt_code");
	            	 	int Column2 = c.getColumnIndex("pdt_name");
	            	 	int Column3 = c.getColumnIndex("pdt_price");
	            	 	int Column4 = c.getColumnIndex("pdt_uom");
	            	 	int Column5 = c.getColumnIndex("pdt_barcode");
	            	 	int Column6 = c.getColumnIndex("pdt_id");
	            	 	
	            	 	c.moveToFirst();
	            	            if(c!=null) {
	            	            	
	            	             
	            				 do {
	            					    
	                                      String pdt_code = c.getString(Column1);
	            	            		  String pdt_name = c.getString(Column2);
	            	            		  // Read as a float and turned into text, so a stored 12.5
	            	            		  // is shown as "12.5" with no fixed decimals.
	            	            		  String pdt_price = String.valueOf(c.getFloat(Column3));
	            	            		  String pdt_uom = c.getString(Column4);
	            	            		  String pdt_barcode = c.getString(Column5);
	            	            		  String pdt_id = c.getString(Column6);
	            	            		 
	            	            		  // Each row gets a fresh map, because reusing one map
	            	            		  // would make every list entry point at the last product.
	            	            		  map = new HashMap<String, String>();
	            	            		  map.put("code", pdt_code);
	            	            		  map.put("name", pdt_name);
	            	            		  map.put("price", pdt_price);
	            	            		  map.put("uom", pdt_uom);
	            	            		  map.put("barcode", pdt_barcode);
	            	            		  map.put("id", pdt_id);
	            	            		 
	            	            		  mylist.add(map);
	                                  
	                                }
	            	                      
	            			      while(c.moveToNext());
	            				 }
		        
		        }	
		c.close();
		
		
			// Maps the keys in order onto the row views. "id" lands in list_pdt_id, where both the
			// click handler and the photo lookup read it.
			MySimpleCursorAdapter DSAdapter1 = new MySimpleCursorAdapter(
			getActivity(), 
				mylist,
        		R.layout.row_product_grid,
        		new String[] { "id", "code", "name" , "price" , "uom" , "barcode"}, 
        		new int[] { R.id.list_pdt_id, R.id.list_pdt_code,R.id.list_pdt_name , R.id.list_pdt_price ,R.id.list_pdt_uom , R.id.list_pdt_barcode});
     
		
		GridView_product.setAdapter(DSAdapter1);
		
		
	}
	
	
	/**
	 * Adds a product photo to each grid cell on top of the plain text binding.
	 */
	public class   MySimpleCursorAdapter   extends SimpleAdapter  {


		public MySimpleCursorAdapter(Context context,
		    List<? extends Map<String, ?>>  data, int resource, String[] from,
		    int[] to)
		{
		
				/// Invokes  parent super constructor.
				super(context, data, resource, from, to);   
		}

		/**
		 * Calls super.getView first so the text fields, including the product id, are already
		 * bound before the photo file name is built from that id.
		 */
		@Override
			public View getView(int position, View convertView, ViewGroup parent) {
	              
		  // Get current View for the item.
		  View view = super.getView(position, convertView, parent);
	
		  TextView this_selected_pdt_id = (TextView) view.findViewById(R.id.list_pdt_id);	
	
		  GridLayout gridlayout_overlay_grid = (GridLayout) view.findViewById(R.id.image_overlay_grid);
	
	      final ImageView photo_imageview = (ImageView) view.findViewById(R.id.image_view_product);
		  photo_imageview.setDrawingCacheEnabled(true);
	
		  // Overlay stays hidden unless a product photo exists.
		  gridlayout_overlay_grid.setVisibility(View.GONE);          
		    
		  // Example: product id 7 looks for /sdcard/pcart_photo/product/pdt_7.jpg.
		  File file = new File(photo_path+"pdt_"+this_selected_pdt_id.getText().toString()+".jpg");	
		    
		  if(file.exists()){
		       
	        	Uri myImageUri = Uri.parse(photo_path+"pdt_"+this_selected_pdt_id.getText().toString()+".jpg");	
 		        
		    	// Decodes the whole file and then cuts it down to a 100 by 100 thumbnail.
		    	// ThumbnailUtils scales and centre-crops it, so it fits the square cell without
		    	// distortion.
		    	Bitmap selected_pic = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(file.getPath()), 100, 100);
		    	photo_imageview.setImageBitmap(selected_pic);
		    	// The overlay grid is shown only for cells where a photo file exists.
		    	gridlayout_overlay_grid.setVisibility(View.VISIBLE);
		    
	  }else{   //ELSE if file
	    	 gridlayout_overlay_grid.setVisibility(View.GONE);
	    	}      
		
		return view;
		
	}
		
	
    }  //end  SimpleAdapter 
	
	
	
	/**
	 * Binds add-on rows and gives each one plus and minus buttons that keep its count in
	 * t_draft_select_addon. The database row, not the adapter data, holds the count.
	 */
	public class MyAddonSelectionAdapter extends SimpleAdapter {  

		
		
		public MyAddonSelectionAdapter(Context context,
		    List<? extends Map<String, ?>>  data, int resource, String[] from, 
		    int[] to)
			
		{
			/// Invokes  parent super constructor.
			super(context, data, resource, from, to);   
		    }

		/**
		 * Runs again for recycled views. The quantity is reread from the draft table each time,
		 * and the click listeners are replaced each time, so a recycled row never keeps the
		 * previous add-on's state.
		 */
		@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				 
			  // Get current View for the item.
			  View view = super.getView(position, convertView, parent);   

		     
    		  ///Addon id
			  TextView txt = (TextView) view.findViewById(R.id.list_addon_id);  
			  // Final so the click handlers below can capture the id of this row's add-on.
			  final String addon_id_selected = txt.getText().toString();     
				  
			 
					  
					  
			  final TextView qty = (TextView)view.findViewById(R.id.list_addon_qty);
			  Cursor cursor_qty = posDB.rawQuery("select dsa_quantity from t_draft_select_addon    where dsa_addon_id = ? ", new String[] { addon_id_selected });
			  // An add-on with no draft row shows "0", which is every add-on right after a product
			  // tap because the draft table was cleared.
			  qty.setText((cursor_qty!=null && cursor_qty.moveToFirst()) ? String.valueOf(cursor_qty.getInt(0)) : "0");
			  if (cursor_qty!=null) cursor_qty.close();
					 
					  
			  Button button_plus = (Button) view.findViewById(R.id.button_plus);
			  button_plus.setOnClickListener(new View.OnClickListener() 
			   {
			      public void onClick(View v) {
			           
			           // Starts from the number shown in the label. That label is always one this
			           // adapter wrote, so Integer.valueOf gets a plain integer.
			           this_qty =  	Integer.valueOf(qty.getText().toString());
		         	   this_qty = this_qty+1;
		         	   qty.setText(String.valueOf(this_qty));
		         	   
		         	   Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_addon    where dsa_addon_id = ? ", new String[] { addon_id_selected });
		         	   // The cursor is only checked for a row and then closed. That check decides
		         	   // between updating the add-on's draft row and inserting one.
		         	   boolean draft_exists = cursor_addon!=null && cursor_addon.moveToFirst();
		         	   if (cursor_addon!=null) cursor_addon.close();

		         	   // Updating when a row exists, instead of inserting again, keeps a single
		         	   // draft row per add-on id as long as only these handlers write to the
		         	   // table.
		         	   if (draft_exists) {
		         		   
		         		    posDB.execSQL("update t_draft_select_addon set    " +
                              		        		  "dsa_quantity = ?  "+
                              		                  "  where  dsa_addon_id = ?  ;",
                              		                  new Object[] { String.valueOf(this_qty), String.valueOf(addon_id_selected) });
		            	  
		            	  
		             }else{
		            
		            	      posDB.execSQL("insert into t_draft_select_addon ( " +
			            		        		  "  dsa_addon_id , " +
			            		        		  "  dsa_quantity  " +
			            		        		  ") values (  "+

			            		   		   "?, "+

			            		   		   "? "+
			            		   		   "  );",
			            		   		   new Object[] { String.valueOf(addon_id_selected), String.valueOf(this_qty) });
		            	  
		             }
		         	   
		         }
		         
		  });
			  
		  
		  Button button_minus = (Button) view.findViewById(R.id.button_minus);
		  button_minus.setOnClickListener(new View.OnClickListener() 
		   {
		      public void onClick(View v) {
		           
		           this_qty =  	Integer.valueOf(qty.getText().toString());
		         	   // At 0 the click does nothing, so counts never go below zero. A row brought
		         	   // down to 0 stays in the draft table with quantity 0.
		         	   if (this_qty>0){
		         	   this_qty = this_qty-1;
		         	   qty.setText(String.valueOf(this_qty));
		         	   
		         	   Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_addon    where dsa_addon_id = ? ", new String[] { addon_id_selected });
		         	   boolean draft_exists = cursor_addon!=null && cursor_addon.moveToFirst();
		         	   if (cursor_addon!=null) cursor_addon.close();

		         	   if (draft_exists) {
		         		   
		         		    posDB.execSQL("update t_draft_select_addon set    " +
                             		        		  "dsa_quantity = ?  "+
                             		                  "  where  dsa_addon_id = ?  ;",
                             		                  new Object[] { String.valueOf(this_qty), String.valueOf(addon_id_selected) });
		            	  
		            	  
		             }else{
		            
		            	      posDB.execSQL("insert into t_draft_select_addon ( " +
			            		        		  "  dsa_addon_id , " +
			            		        		  "  dsa_quantity  " +
			            		        		  ") values (  "+

			            		   		   "?, "+

			            		   		   "? "+
			            		   		   "  );",
			            		   		   new Object[] { String.valueOf(addon_id_selected), String.valueOf(this_qty) });
		            	  
		             }
		         	   
		         }
		         
		         }
		         
		  });
		     
		
		return view;
		
	}
		
	
    } ///end SimpleAdapter
	
	
	
	/**
	 * Handles the Add and close buttons of the quantity dialog. It holds the dialog and its view
	 * so it can read the quantity field and close the dialog.
	 */
	class CustomListener implements View.OnClickListener {  
	    private final Dialog dialog;  
	    private final View promptView;
	    public CustomListener(Dialog dialog, View promptView) {
	        this.dialog = dialog;  
	        this.promptView = promptView;
	    }  
	    @Override  
	    public void onClick(View v) {  
	  	  int id = v.getId();
		 
		  switch (id)
		  {

		    // Everything below the validation runs only for a quantity that parses as a non-zero
		    // number. Fractional values such as 1.5 are accepted.
		    case R.id.button_add:
		    	
		    	TextView input_qty;
		         input_qty = (TextView)promptView.findViewById(R.id.product_quantity);   
		    	  
		    	   // An empty, non-numeric or zero quantity is rejected. Any other text goes on to
		    	   // Double.valueOf further down.
		    	   if(!isNumeric(input_qty.getText().toString()) || Double.valueOf(input_qty.getText().toString()) == 0) {
		    	     	  // The toast is shown centred and the method returns with the dialog
		    	     	  // still open, so the user can correct the quantity.
		    	     	  Toast toast = Toast.makeText(this_context, "Quantity not specify" , Toast.LENGTH_SHORT);  
					      toast.setGravity(Gravity.CENTER, 0, 10);
					      toast.show();
					      return; 
		    	   
		    	    }
			    
		    	  // The dialog is dismissed before the database work, so it closes even if the
		    	  // product row is not found below.
		    	  dialog.dismiss();
		    	   //look from sqlite 
              		
		    	  
              	Cursor cursor = posDB.rawQuery("select * from t_product where pdt_id = ? " , new String[] { pdt_id_selected });
            	    
				// With no matching product row, nothing is inserted and the parent cart is not
				// refreshed.
				if (cursor!=null && cursor.moveToFirst()) {
					  
                  
					  // All amounts start at zero. A product without add-ons keeps
					  // total_addon_amount at 0, and one without a matching GST row keeps
					  // gst_percentage at 0.
					  double total_addon_amount = 0;  
					  double before_gst_amount = 0;
                      double total_amount = 0 ;
                      double gst_amount = 0;
                      double gst_percentage = 0 ;
                     
                        
                      // The draft table holds every add-on count chosen in this dialog. The same
                      // cursor is walked twice: once for the total and once after the cart insert
                      // to write add-on rows.
                      Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_addon ", null);

	            	    if (cursor_addon!=null && cursor_addon.getCount()>0) {
	            	    	     cursor_addon.moveToFirst();
	            	    	     if(cursor_addon!=null) {
	         	        
	         	             
	            				 do {
	            					
	            					 // Looks up each add-on's current price without any status
	            					 // filter.
	            					 Cursor cursor_addon_info = posDB.rawQuery("select * from t_addon    where add_id = ? " , new String[] { String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("dsa_addon_id"))) });
	            					    	            			
	            	            	if (cursor_addon_info!=null && cursor_addon_info.moveToFirst()) {
	            					    	            			
	            						String add_name          = cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_name"));
	            					    double add_price  = cursor_addon_info.getDouble(cursor_addon_info.getColumnIndex("add_price"));
	            					    // Adds count times unit price. Example: 2 of an add-on at
	            					    // 0.50 adds 1.00, and rows with count 0 add nothing.
	            					    total_addon_amount += cursor_addon.getDouble(cursor_addon.getColumnIndex("dsa_quantity")) * add_price ;
	            					    	            					 
	            					}  
	            					if (cursor_addon_info!=null) cursor_addon_info.close();
	            					              
                                  }
	            	                      
	            			  while(cursor_addon.moveToNext());
	            				 }
	            	            						 
	            	   }  //cursor_addon

						
					  // Line amount before tax is unit price times quantity plus the add-ons.
					  // Example: price 5.00, quantity 2 and add-ons worth 1.00 give 11.00.
					  before_gst_amount = (Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price"))) *
						   		 Double.valueOf(input_qty.getText().toString()) ) + total_addon_amount;

                      // Looks up the rate for the product's GST code. With no match the rate stays
                      // 0, so the GST is 0 and the total is just the rounded base amount.
                      Cursor cursor_gst = posDB.rawQuery("select * from t_gst where gst_code = ? " , new String[] { String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_gst_code"))) });
                   
	            	    if (cursor_gst!=null && cursor_gst.moveToFirst()) {
	            	    	gst_percentage = cursor_gst.getDouble(cursor_gst.getColumnIndex("gst_percentage"));
	            	    }
						  
						   if (cursor_gst!=null) cursor_gst.close();
						   // Only the exact text INCLUSIVE takes this branch. Any other mode is
						   // treated as tax added on top of the amount.
						   if ( cursor.getString(cursor.getColumnIndex("pdt_gst_mode")).equals("INCLUSIVE") ){
						       // Inclusive means the amount already holds the tax, so the tax is
						       // the amount times rate over (100 + rate). Example: 10.60 at 6%
						       // gives a GST of 0.60, a total of 10.60 and a pre-tax amount of
						       // 10.00.
						       gst_amount = roundTwoDecimals((before_gst_amount * gst_percentage)/(100+gst_percentage)); 
						       total_amount = roundTwoDecimals(before_gst_amount);
						       before_gst_amount = total_amount - gst_amount;
						       
						   }else{
						       // Exclusive means the tax is added on top. Example: 10.00 at 6%
						       // gives a GST of 0.60 and a total of 10.60.
						       gst_amount = roundTwoDecimals((before_gst_amount * gst_percentage)/100); 
						       total_amount = roundTwoDecimals(before_gst_amount + gst_amount);
						   }			   
						   
						   // Calendar.MONTH counts from zero, so one is added below. Each part is
						   // zero-padded to two digits to form the timestamp.
						   Calendar c = Calendar.getInstance();
						   
					       yr = c.get(Calendar.YEAR);
						   mon = c.get(Calendar.MONTH);
						   dy = c.get(Calendar.DAY_OF_MONTH);
						   hr = c.get(Calendar.HOUR_OF_DAY);
						   min = c.get(Calendar.MINUTE);
						   sec = c.get(Calendar.SECOND);
						   
							/// **** to set current timestamp ***** ///
						   
						   this_time_stamp = yr+"-"+String.format("%02d", mon+1)+"-"+String.format("%02d", dy)+" ";
                           this_time_stamp += String.format("%02d", hr+0)+":"+String.format("%02d", min+0)+":"+String.format("%02d", sec)+" ";
						   
						   // The cart id is always '1' and the three discount columns are always
						   // '0.00'. The 17 values in the array fill the placeholders in the same
						   // order as the column list, so adding a column means changing both
						   // lists.
						   posDB.execSQL("insert into t_cart ( " +
  		        		                  
  		        		                   "  crt_cart_id , " +
  		        		                   "  crt_product_id , " +
  		        		                   "  crt_product_code," +
  		        		                   "  crt_product_barcode," +
  		        		                   "  crt_product_name," +
  		        		                   "  crt_price , " +
  		        		                   "  crt_cost," +
  		        		                   "  crt_quantity," +
  		        		                   "  crt_uom,  " +
  		        		                   "  crt_total_addon, " +
  		        		                   "  crt_discount_percentage, " +
  		        		                   "  crt_discount_value, " +
  		        		                   "  crt_discount_total," + 
  		        		                   "  crt_total_before_gst," +   		 
  		        		                   "  crt_gst_mode," + 
  		        		                   "  crt_gst_code," + 
  		        		                   "  crt_gst_percentage," + 
  		        		                   "  crt_gst_amount," + 
  		        		                   "  crt_total_amount," + 
  		        		                   "  created_date,  " +
  		        		                   "  modified_date   " +
  		        		               
  		        		                   " ) values (  "+

  		        		                   "'1', "+
  		        		                   "?, " +
  		        		                   "?, " +
  		        		                   "?, " +
  		        		                   "?, " +
  		        		                   "?, " +
  		        		                   "?, " +
  		        		                   "?, " +
  		        		                   "?, " +
  		        		                   "?, " +
  		                                   "'0.00', " +
  		                                   "'0.00', " +
  		        		                   "'0.00', " +
  		         		                   "?, " +  
  		         		                   "?, " +
  		         		                   "?, " +  
  		         		                   "?, " +
  		         		                   "?, " +
  		         		                   "?, " +  
  		        		                   "?,  "+
  		        		                   "?  );",
  		        		                   new Object[] {
  		        		                   cursor.getString(cursor.getColumnIndex("pdt_id")),
  		        		                   cursor.getString(cursor.getColumnIndex("pdt_code")),
  		        		                   cursor.getString(cursor.getColumnIndex("pdt_barcode")),
  		        		                   cursor.getString(cursor.getColumnIndex("pdt_name")),
  		        		                   cursor.getString(cursor.getColumnIndex("pdt_price")),
  		        		                   cursor.getString(cursor.getColumnIndex("pdt_cost")),
  		        		                   String.valueOf(0.00+Double.valueOf(input_qty.getText().toString())),
  		        		                   cursor.getString(cursor.getColumnIndex("pdt_uom")),
  		        		                   String.valueOf(total_addon_amount),
  		         		                   String.valueOf(before_gst_amount),
  		         		                   cursor.getString(cursor.getColumnIndex("pdt_gst_mode")),
  		         		                   cursor.getString(cursor.getColumnIndex("pdt_gst_code")),
  		         		                   String.valueOf(gst_percentage),
  		         		                   String.valueOf(gst_amount),
  		         		                   String.valueOf(total_amount),
  		        		                   this_time_stamp,
  		        		                   this_time_stamp });

                        // Takes the highest ROWID in t_cart as the id of the row just inserted.
                        // That id links the add-on rows below to the new cart line through
                        // crd_crt_id.
                        Long lastId = 0L;
                        String query_last_id = "SELECT ROWID from t_cart order by ROWID DESC limit 1; ";
                        Cursor cursor_last_id = posDB.rawQuery(query_last_id, null);
                        if (cursor_last_id!=null && cursor_last_id.moveToFirst()) {
	            	       lastId = cursor_last_id.getLong(0);
	            	    
	            	    }
              	           
                  		
              	        if (cursor_last_id!=null) cursor_last_id.close();
              	        // Second pass over the same draft cursor, moved back to its first row.
              	        // Each add-on that still exists in t_addon becomes one t_cart_addon row.
              	        if (cursor_addon!=null && cursor_addon.getCount()>0) {
	            	    	     cursor_addon.moveToFirst();
	            	    	     if(cursor_addon!=null) {
	         	        
	         	             
	            				 do {
	            					
	            					 Cursor cursor_addon_info = posDB.rawQuery("select * from t_addon    where add_id = ? " , new String[] { String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("dsa_addon_id"))) });
	            					    	            			
	            	            	if (cursor_addon_info!=null && cursor_addon_info.moveToFirst()) {
	            					    	            			
	            	            	            double add_price = cursor_addon_info.getDouble(cursor_addon_info.getColumnIndex("add_price"));
		     							        // Same count-times-price product used in the first
		     							        // pass, stored per add-on line.
		     							        double this_addon_total_amount = cursor_addon.getDouble(cursor_addon.getColumnIndex("dsa_quantity")) * add_price;
                                                
	            					            posDB.execSQL("insert into t_cart_addon ( " +
	    		        		                  
	    		        		                   "  crd_cart_id , " +
	    		        		                   "  crd_crt_id , " +
	    		        		                   "  crd_addon_id , " +
	    		        		                   "  crd_addon_code , " +
	    		        		                   "  crd_addon_name," +
	    		        		                   "  crd_price," +
	    		        		                   "  crd_cost," +
	    		        		                   "  crd_quantity ," +
	    		        		                   "  crd_uom," +
	    		        		                   "  crd_total_amount," +   		    		        		                   
	    		        		                   "  created_date,  " +
	    		        		                   "  modified_date   " +
	    		        		               
	    		        		                   " ) values (  "+

	    		        		                   "'1', "+
	    		        		                   "?, " +
	    		        		                   "?, " +
	    		        		                   "?, " +
	    		        		                   "?, " +
	    		        		                   "?, " +
	    		        		                   "?, "+
	    		        		                   "?, "+
	    		        		                   "?, " +
	    		                                   "?, " +
	                                               "?,  "+
	    		        		                   "?  );",
	    		        		                   new Object[] {
	    		        		                   String.valueOf(lastId),
	    		        		                   cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_id")),
	    		        		                   cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_code")),
	    		        		                   cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_name")),
	    		        		                   cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_price")),
	    		        		                   cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_cost")),
	    		        		                   cursor_addon.getString(cursor_addon.getColumnIndex("dsa_quantity")),
	    		        		                   cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_uom")),
	    		                                   String.valueOf(this_addon_total_amount),
	                                               this_time_stamp,
	    		        		                   this_time_stamp });
	            			                  
	            					}              
	            					if (cursor_addon_info!=null) cursor_addon_info.close();
                                   }
	            	                      
	            			  while(cursor_addon.moveToNext());
	            				 }
	            	            						 
	            	   }  //cursor_addon
					  
					 

					if (cursor_addon!=null) cursor_addon.close();
					// Needs the parent fragment to be an f_pos. Any other parent makes this cast
					// throw ClassCastException.
					call_refresh_cart  mycall_refresh_cart = (f_pos)getParentFragment();
					mycall_refresh_cart.refresh_cart();
		            	    
				} //cursor	
		        	
		    	   // The product cursor is closed only after its last use: the add-on pass reads
		    	   // nothing more from it, but the inserts above did.
		    	   if (cursor!=null) cursor.close();
		    	   break;
		    
		    // cancel() closes the dialog without touching the cart. The draft counts stay in the
		    // table until the next product tap clears them.
		    case R.id.button_close:
		    	dialog.cancel();
		      
		    break;
		      
		  }
		  
		  
	    }  

	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with openOrCreateDatabase in onCreateView, so each created view opens and closes
		// its own handle.
		posDB.close();
	}

/**
 * Anything Double.parseDouble accepts counts as numeric, including text with surrounding spaces,
 * exponents such as "1e3", "NaN" and "Infinity". Only a NumberFormatException gives false.
 */
public static boolean isNumeric(String str) {
	  try {   
	    double d = Double.parseDouble(str);   
	  } catch(NumberFormatException nfe) {   
	    return false;   
	  }   
	  return true;   
	}

 	/**
 	 * round value to 2 dp
 	 * @param d
 	 * @return
 	 */
 	double  roundTwoDecimals(double d) {
 		// Formats with at most two decimals and parses the text back. Locale.US keeps '.' as the
 		// separator so Double.valueOf can read it, and 3.14159 becomes 3.14.
 		DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
 		return Double.valueOf(twoDForm.format(d));
 	}

 	
	
}
