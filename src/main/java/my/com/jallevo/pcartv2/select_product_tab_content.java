/*
 * A fragment that lists the active products from pcart_db for one category, either as a list or as
 * a grid depending on the set_product_picker_mode setting. When a product is tapped, it passes
 * that product's id to the hosting select_product activity. onCreateView reads the settings,
 * inflates the matching layout, wires the click, search and swipe listeners, and shows a first
 * list; onResume reloads using the last submitted search word. display_product rebuilds the row
 * maps and sets a new adapter on every call. In grid mode the inner adapter also loads each cell's
 * photo from external storage by product id. The database handle opened in onCreateView is closed
 * when the view or the fragment is destroyed.
 */
package my.com.jallevo.pcartv2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class select_product_tab_content extends Fragment {
	
	ListView productList;
	GridView productList_grid;
	SQLiteDatabase posDB;
	/**
	 * Category code used as the filter; the value "ALL" drops the category condition.
	 */
	String selected_category = "";
	/**
	 * Last submitted search word; onResume reuses it so the filter survives leaving and returning
	 * to the tab.
	 */
	String user_search_word = "";
	/**
	 * "GRID" selects the grid layout and adapter; any other value, including an empty one, uses
	 * the list.
	 */
	String set_product_picker_mode = "";
	String set_orientation = "";
	String set_allow_negative_balance = "";

	Toast toast;

	Context this_context;
	SwipeRefreshLayout ProductSwipeRefreshLayout;
	/**
	 * When this constructor is used without arguments, selected_category stays empty, so the
	 * query filters on an empty category code.
	 */
	public select_product_tab_content()
	{

	}

	/**
	 * Stores the category both in the field and in the arguments bundle. onCreateView reads the
	 * bundle, so a fragment recreated through the empty constructor still gets its category.
	 */
	public select_product_tab_content( Context context ,  String cat_code)
	{
		selected_category = cat_code;
		this_context = context;
		Bundle args = new Bundle();
		args.putString("selected_category", cat_code);
		setArguments(args);
	}
	  
	  @Override  
	    public void onSaveInstanceState(Bundle savedInstanceState) {  
	        super.onSaveInstanceState(savedInstanceState);  

	    }  
	  
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getArguments() != null) {
			selected_category = getArguments().getString("selected_category");
		}
		

        // This handle stays open until onDestroyView or onDestroy, and every display_product call
        // depends on it.
        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);

		// Only the first settings row is read; if the table is empty, the mode stays "" and list
		// mode is used.
		Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
		if (cursor != null  ) {
				if  (cursor.moveToFirst()) {
					set_product_picker_mode = cursor.getString(cursor.getColumnIndex("set_product_picker_mode"));
					set_orientation = cursor.getString(cursor.getColumnIndex("set_orientation"));
					set_allow_negative_balance = cursor.getString(cursor.getColumnIndex("set_allow_negative_balance"));
				}
		}
		cursor.close();

		View view;
		
		if ( set_product_picker_mode.equals("GRID")) {

				view = inflater.inflate(R.layout.tab_select_product_grid, null);
				productList_grid = (GridView) view.findViewById(R.id.productList_grid);
				// The column count follows orientation: 4 columns in portrait and 8 in landscape.
				// Any other value keeps the layout's own count.
				if (set_orientation.equals("PORTRAIT")) {
		           productList_grid.setNumColumns(4);
		        }
		        if (set_orientation.equals("LANDSCAPE")) {
		           productList_grid.setNumColumns(8);  
		        }
		} else {
				view = inflater.inflate(R.layout.tab_select_product, null);

				productList = (ListView) view.findViewById(R.id.productList);
		}


		// One listener serves both modes and reads the tapped row's list_pdt_id text view, so both
		// row layouts must contain that view. The host activity must be a select_product, or the
		// cast throws.
		AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View row_view, int position, long id) 
					{
						TextView txt = (TextView)row_view.findViewById(R.id.list_pdt_id);

						select_product myActivity = (select_product)getActivity();
						myActivity.pop_product_selection(txt.getText().toString());

					}
		};

		if ( set_product_picker_mode.equals("GRID")) {
			productList_grid.setOnItemClickListener(itemListener);
		} else {
			productList.setOnItemClickListener(itemListener);
		}
		// An empty search word is not null, so the LIKE clause is still added, with the pattern
		// "%%". That pattern matches any non-null name, code or barcode.
		display_product(selected_category , "");
		user_search_word = "";

		ProductSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.product_swipe_refresh_layout);
		// Pulling to refresh only stops the spinner; refresh_product does not query again.
		ProductSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() { @Override public void onRefresh() {refresh_product(); }});


		SearchView searchView = (SearchView) view.findViewById(R.id.productSearch);

		// Closing the search box clears the saved word and reloads the category without the text
		// filter.
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
		    @Override
		    public boolean onClose() {
		    	user_search_word = "";
		    	select_product_tab_content.this.display_product( select_product_tab_content.this.selected_category , "");
		        return false;
		    }
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {  
			    @Override  
			    public boolean onQueryTextSubmit(String search_word) {  
			    	// The search runs only on submit; typing alone does nothing, because
			    	// onQueryTextChange just returns false.
			    	user_search_word = search_word;
			    	select_product_tab_content.this.display_product( select_product_tab_content.this.selected_category  , search_word);
			        return false;  
			    }  
			  
			    @Override  
			    public boolean onQueryTextChange(String newText) {  			        
			        return false;  
			    }  
		});



		return view;
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Both destroy callbacks check isOpen, so whichever runs second skips the close.
		if (posDB.isOpen()) {
		    posDB.close();
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if (posDB.isOpen()) {
		    posDB.close();
		}
	}


	@Override
	public void onResume() {
	    super.onResume();
		// Reloads each time the fragment resumes, so changes to t_product made while the fragment
		// was away show up.
		display_product( selected_category  , user_search_word);
	}

	/**
	 * Builds a query over products whose status is ACTIVE. It adds a category condition unless
	 * category is "ALL", and a LIKE condition over name, code and barcode unless search_word is
	 * null. All values are bound as parameters. For example, category "DRINK" with the word "cola"
	 * binds "DRINK" and then "%cola%" three times.
	 */
	public void display_product( String category , String search_word )
	{

		  ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
		  HashMap<String, String> map = new HashMap<String, String>();
		  List<String> query_args = new ArrayList<String>();

		  String query = " SELECT * FROM t_product    where pdt_status ='ACTIVE' ";
		  if ( ! category.equals("ALL")  ) {

		  	query = query + " and  pdt_category_code =  ?  ";
		  	query_args.add(category);

		  }
		  if ( search_word != null  ) {

		  	query = query + " and  (   pdt_name like ?  or pdt_code like ?    or pdt_barcode like ?    )  ";
		  	String like_word = "%" + search_word + "%";
		  	query_args.add(like_word);
		  	query_args.add(like_word);
		  	query_args.add(like_word);

		  }

		  Cursor c = posDB.rawQuery(query   , query_args.toArray(new String[0]));

		  int Column1;
		  int Column2;
		  int Column3;
		  int Column4;
		  int Column5;
		  int Column6;
		  int Column7;

		  String pdt_code;
		  String pdt_name;
		  String pdt_price;
		  String pdt_uom;
		  String pdt_barcode;
		  String pdt_id;
		  
		  if( (c != null) && (c.getCount() > 0) ) {

		    // get the column names
		    Column1 = c.getColumnIndex("pdt_code");    
		    Column2 = c.getColumnIndex("pdt_name");
		    Column3 = c.getColumnIndex("pdt_price");
		    Column4 = c.getColumnIndex("pdt_uom");    
		    Column5 = c.getColumnIndex("pdt_barcode");     
		    Column6 = c.getColumnIndex("pdt_id"); 
		    Column7 = c.getColumnIndex("pdt_balance");

		    c.moveToFirst();

		    if (c != null) {
		       // Loop  
		        do {

		        pdt_code = c.getString(Column1);
		        pdt_name = c.getString(Column2);
				// The price is read as a float and formatted to two decimals, so 3.5 is shown as
				// "3.50".
				pdt_price = String.format( "%.2f",c.getFloat(Column3) );
				// The "uom" entry shows the balance followed by the unit, so balance 12 with unit
				// "PCS" becomes "12 PCS".
				pdt_uom = c.getString(Column7) +" "+c.getString(Column4);
				pdt_barcode = c.getString(Column5);
				pdt_id = c.getString(Column6);
					         
		        // Each row needs a fresh map because the list keeps references; reusing one map
		        // would make every row show the last product.
		        map = new HashMap<String, String>();
		        map.put("code", pdt_code);
		        map.put("name", pdt_name);
		        map.put("price", pdt_price);
		        map.put("uom", pdt_uom); 
		        map.put("barcode", pdt_barcode);   
		        map.put("id", pdt_id);
		        mylist.add(map);

		      } while ( c.moveToNext() );
		    }

		  }
            c.close();
		  
		// A new adapter replaces the previous contents on every call. The two modes differ only in
		// row layout and adapter class.
		if (set_product_picker_mode.equals("GRID")) {

				// The key array and the view id array pair up by position, so "id" is bound to
				// list_pdt_id, which the click listener reads.
				MySimpleCursorAdapter productListAdapter = new MySimpleCursorAdapter(

		        getActivity(), 
		        mylist,
		        R.layout.row_product_grid,
		        new String[] { "id" , "code" ,"name","price" ,"uom","barcode" },
		        new int[] { R.id.list_pdt_id  , R.id.list_pdt_code ,R.id.list_pdt_name,R.id.list_pdt_price,R.id.list_pdt_uom,R.id.list_pdt_barcode }
				);

				productList_grid.setAdapter(productListAdapter);
		} else {
				SimpleAdapter productListAdapter = new SimpleAdapter(
		        getActivity(), 
		        mylist,
		        R.layout.row_product,
		        new String[] { "id" , "code" ,"name","price" ,"uom","barcode" },
		        new int[] { R.id.list_pdt_id  , R.id.list_pdt_code ,R.id.list_pdt_name,R.id.list_pdt_price,R.id.list_pdt_uom,R.id.list_pdt_barcode }
				);
				
				productList.setAdapter(productListAdapter);
		}



	}



	/**
	 * Only clears the refreshing indicator; the product list is not reloaded.
	 */
	private void refresh_product()
	{
		if (ProductSwipeRefreshLayout.isRefreshing()) {
			ProductSwipeRefreshLayout.setRefreshing(false);
		}
	}


	/**
	 * A SimpleAdapter for grid cells that binds the text fields through the base class, then hides
	 * the overlay grid and loads the product photo.
	 */
	public class MySimpleCursorAdapter extends SimpleAdapter {     

	   public MySimpleCursorAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
	   {
	     super(context, data, resource, from, to);
	   }

	   @Override
	   public View getView(int position, View convertView, ViewGroup parent) 
	   {
	      //get reference to the row
	      View view = super.getView(position, convertView, parent);

	      	// Read after super.getView, so this view already holds this row's id when the photo
	      	// path is built.
	      	TextView this_selected_pdt_id = (TextView)view.findViewById(R.id.list_pdt_id); 
	      	GridLayout gridlayout_overlay_grid = (GridLayout)view.findViewById(R.id.image_overlay_grid);
			ImageView photo_imageview = (ImageView)view.findViewById(R.id.image_view_product);
	         
	      	  // The photo comes from /sdcard/pcart_photo/product/pdt_<id>.jpg, resized to 100 by
	      	  // 100 and center-cropped; for id 42, pdt_42.jpg is loaded.
	      	  gridlayout_overlay_grid.setVisibility(View.GONE);

		      // Bind  Image.
			Picasso.with(getContext()).load("file:///sdcard/pcart_photo/product/pdt_"+this_selected_pdt_id.getText().toString()+".jpg")
	                        .resize(100, 100)
	                        .centerCrop()
	                        .into(photo_imageview);


			// Builds the same path again only to log when the file exists; the image load above
			// does not depend on this check.
			String fileName = "pdt_"+this_selected_pdt_id.getText().toString()+".jpg";
			String externalStorage = "/sdcard/pcart_photo" + File.separator +"product"+File.separator+fileName;
			    File file = new File(externalStorage);
			    if (file.exists()){
			        Log.d("PCartProductPicker", "File Exist for "+externalStorage);
			    }




	      return view;
	   }
	}



}
