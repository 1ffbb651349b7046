/*
 * Shows and edits the amount for one payment method with an on-screen keypad, and stores it in the
 * local SQLite database. Each key press goes through compute_enter_number, which checks the new
 * text and puts it in the amount view. compute_payment then rewrites the t_cart_payment row for
 * selected_payment_code and asks the hosting activity to refresh through call_refresh_payment.
 * Edits to the reference and approval fields write both values into t_cart_payment_info on every
 * change. posDB is opened in onCreateView and closed in onDestroyView, and every query in between
 * uses it.
 */
package my.com.jallevo.pcartv2;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class payment_tab_content extends Fragment {
	private int dy,min,mon,sec,hr,yr;
	/**
	 * Callback the hosting activity provides; compute_payment calls refresh_payment after each
	 * change to t_cart_payment so the checkout can recompute.
	 */
	interface  call_refresh_payment
	{
		public void refresh_payment();
	}
	
	TextView fpayment;
	GridView GridView_product;
	SQLiteDatabase posDB;
	/**
	 * Key of this fragment's rows, matched against ctp_code in t_cart_payment and ctpi_code in
	 * t_cart_payment_info; the value "CASH" also hides the reference/approval grid.
	 */
	String selected_payment_code="";
	TextView labal_payment;
	Button button_cancel;
	Button button_1;
	Button button_2;
	Button button_3;
	Button button_4;
	Button button_5;
	Button button_6;
	Button button_7;
	Button button_8;
	Button button_9;
	Button button_0;
	Button button_dot;
	
	Toast toast;

	GridLayout mygridlayout;
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	EditText EditText_reference_no;
	EditText EditText_approval_no;
	String this_time_stamp="";

	Activity this_parent_activity;
	Fragment this_parent_fragment;
	Context this_context;
	
	/**
	 * Leaves selected_payment_code empty and this_context null, so the queries match code '' and
	 * the non-numeric toast gets a null context.
	 */
	public payment_tab_content()
	{
		
	}
	
	/**
	 * Sets the payment code and the context that compute_payment uses for its toast.
	 */
	public payment_tab_content(Context this_context,String payment_cod)
	{
		this.selected_payment_code=payment_cod;
		this.this_context=this_context;
	}
	
	
	 @Override
	 public View onCreateView(
	            LayoutInflater inflater,
	            ViewGroup container,
	            Bundle savedInstanceState) {


		 
	        // Inflate the layout for this fragment
	        View view=inflater.inflate(R.layout.tab_layout_payment, null);
	        
	       
	 		// Opened on every view creation and closed in onDestroyView, so each view lifetime has
	 		// its own database handle.
	 		posDB= getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null );
	 		
	 		  
	 		 
	 		 
	 				fpayment=(TextView)view.findViewById(R.id.payment_amount);
	 				mygridlayout=(GridLayout)view.findViewById(R.id.gridview_payment_info);
	 				EditText_reference_no=(EditText)view.findViewById(R.id.pay_reference_no);
	 				EditText_approval_no=(EditText)view.findViewById(R.id.pay_approval_no);
	 				


	 				
	 				button_1=(Button)view.findViewById(R.id.button_1);
	 				button_2=(Button)view.findViewById(R.id.button_2);
	 				button_3=(Button)view.findViewById(R.id.button_3);
	 				button_4=(Button)view.findViewById(R.id.button_4);
	 				button_5=(Button)view.findViewById(R.id.button_5);
	 				button_6=(Button)view.findViewById(R.id.button_6);
	 				button_7=(Button)view.findViewById(R.id.button_7);
	 				button_8=(Button)view.findViewById(R.id.button_8);
	 				button_9=(Button)view.findViewById(R.id.button_9);
	 				button_0=(Button)view.findViewById(R.id.button_0);
	 				button_dot=(Button)view.findViewById(R.id.button_dot);
	 				button_cancel=(Button)view.findViewById(R.id.button_cancel);
	 				
	 				 
	 				// Every keypad button only forwards its label to compute_enter_number, which
	 				// does all checking and saving.
	 				button_1.setOnClickListener(new View.OnClickListener() {
	 			        @Override
	 			        public void onClick(View view) {

	 			        	compute_enter_number("1");
	 			        }

	 			    });
	 				
	 				button_2.setOnClickListener(new View.OnClickListener() {
	 			        @Override
	 			        public void onClick(View view) {

	 			        	compute_enter_number("2");
	 			        }

	 			    });
	 				
	 				
	 				button_3.setOnClickListener(new View.OnClickListener() {
	 			        @Override
	 			        public void onClick(View view) {

	 			        	compute_enter_number("3");
	 			        }

	 			    });
	 				
	 				
	 				
	 				

	 				button_4.setOnClickListener(new View.OnClickListener() {
	 			        @Override
	 			        public void onClick(View view) {

	 			        	compute_enter_number("4");
	 			        }

	 			    });
	 				
	 				button_5.setOnClickListener(new View.OnClickListener() {
	 			        @Override
	 			        public void onClick(View view) {

	 			        	compute_enter_number("5");
	 			        }

	 			    });
	 				
	 				button_6.setOnClickListener(new View.OnClickListener() {
	 			        @Override
	 			        public void onClick(View view) {

	 			        	compute_enter_number("6");
	 			        }

	 			    });
	 				
	 				
	 				
	 				button_7.setOnClickListener(new View.OnClickListener() {
	 			        @Override
	 			        public void onClick(View view) {

	 			        	compute_enter_number("7");
	 			        }

	 			    });
	 				
	 				
	 				button_8.setOnClickListener(new View.OnClickListener() {
	 			        @Override
	 			        public void onClick(View view) {

	 			        	compute_enter_number("8");
	 			        }

	 			    });
	 				
	 				
	 				button_9.setOnClickListener(new View.OnClickListener() {
	 			        @Override
	 			        public void onClick(View view) {

	 			        	compute_enter_number("9");
	 			        }

	 			    });
	 				
	 				
	 				
	 				
	 				button_0.setOnClickListener(new View.OnClickListener() {
	 			        @Override
	 			        public void onClick(View view) {

	 			        	compute_enter_number("0");
	 			        }

	 			    });
	 				
	 				
	 				
	 				button_dot.setOnClickListener(new View.OnClickListener() {
	 			        @Override
	 			        public void onClick(View view) {

	 			        	compute_enter_number(".");
	 			        }

	 			    });
	 				

	 				
	 				// "C" empties the amount, and compute_payment then deletes this code's payment
	 				// row.
	 				button_cancel.setOnClickListener(new View.OnClickListener() {
	 			        @Override
	 			        public void onClick(View view) {
	 			        	compute_enter_number("C");
	 			        }

	 			    });
	
	
			// Only the reference/approval grid changes with the code; the keypad and amount stay
			// visible for every method.
			if (selected_payment_code.equals("CASH"))  
		     {
				mygridlayout.setVisibility( View.GONE);

		     }
		     else
		     {
				mygridlayout.setVisibility( View.VISIBLE);

		     }
	 
		    //update payment value
		     Cursor cursor_payment=posDB.rawQuery("select * from t_cart_payment "
                     + "       where ctp_code = '"+selected_payment_code+"' ",null);
             
	          // With no stored row the amount view keeps its layout text. A stored 12.5 goes
	          // through roundTwoDecimals as 12.5 and is shown as "12.50".
	          if(cursor_payment!=null && cursor_payment.moveToFirst())
              {
	        	  fpayment.setText(String.valueOf(String.format("%.2f",roundTwoDecimals(cursor_payment.getFloat(cursor_payment.getColumnIndex("ctp_amount"))))));
	       
              }
	          cursor_payment.close();
	          
	          
	      		// Every keystroke in the reference field saves both text fields at once, so the
	      		// stored row always holds the current pair.
	      		EditText_reference_no.addTextChangedListener(new TextWatcher() {

	    			@Override
	    			public void afterTextChanged(Editable s) {

	    			}

	    			@Override
	    			public void beforeTextChanged(CharSequence s, int start, int count,
	    					int after) {

	    			}

	    			@Override
	    			public void onTextChanged(CharSequence s, int start, int before,
	    					int count) {

        	    		// Upsert: update when a row for the code exists, otherwise insert one, so
        	    		// there is at most one info row per code from this path.
        	    		Cursor cursor_payment_info=posDB.rawQuery("select * from t_cart_payment_info "
	                                + "       where ctpi_code = '"+selected_payment_code+"' ",null);
	                    
	        	          if(cursor_payment_info!=null && cursor_payment_info.moveToFirst())
	                      {
	                    	  posDB.execSQL( " update    t_cart_payment_info set "
	                                   +"    ctpi_reference_no = ? ,"
	                                    +"     ctpi_approval_no = ?"
	                                    +"    where ctpi_code = ?    ;",
	                                    new Object[]{EditText_reference_no.getText().toString(),
	                                    		EditText_approval_no.getText().toString(),
	                                    		selected_payment_code});
	                    	  
	                    	  
	                      }
	                      else
	                      {

                    		  	posDB.execSQL("insert into   t_cart_payment_info (" 
	         									+  "   ctpi_code ,   ctpi_reference_no ,"
                                                +  "    ctpi_approval_no"
	         									+   "     ) values (" 
	         									+ "  ? ," 
	                                             + "  ? ," 
	                                             + "   ?" 
	         									+"   );",
	         									new Object[]{selected_payment_code,
	         											EditText_reference_no.getText().toString(),
	         											EditText_approval_no.getText().toString()});
	        	          
	                      }
	        	          cursor_payment_info.close();


	    			}
		   
	    		});
	      		
	      		
	      		
	      		
	      		
	      		
	      		// Same upsert as the reference watcher, so editing either field keeps the whole
	      		// row up to date.
	      		EditText_approval_no.addTextChangedListener(new TextWatcher() {

	    			@Override
	    			public void afterTextChanged(Editable s) {

	    			}

	    			@Override
	    			public void beforeTextChanged(CharSequence s, int start, int count,
	    					int after) {

	    			}

	    			@Override
	    			public void onTextChanged(CharSequence s, int start, int before,
	    					int count) {

        	    		Cursor cursor_payment_info=posDB.rawQuery("select * from t_cart_payment_info "
	                                + "       where ctpi_code = '"+selected_payment_code+"' ",null);
	                    
	        	          if(cursor_payment_info!=null && cursor_payment_info.moveToFirst())
	                      {
	                    	  posDB.execSQL( " update    t_cart_payment_info set "
	                                   +"    ctpi_reference_no = ? ,"
	                                    +"    ctpi_approval_no = ?"
	                                    +"    where ctpi_code = ?    ;",
	                                    new Object[]{EditText_reference_no.getText().toString(),
	                                    		EditText_approval_no.getText().toString(),
	                                    		selected_payment_code});
	                    	  
	                    	  
	                      }
	                      else
	                      {

                    		  	posDB.execSQL("insert into   t_cart_payment_info (" 
	         									+  "   ctpi_code ,   ctpi_reference_no ,"
                                                + "   ctpi_approval_no"
	         									+   "    ) values (" 
	         									+ "  ? ," 
	                                             + "  ? ," 
	                                             + "   ?" 
	         									+"   );",
	         									new Object[]{selected_payment_code,
	         											EditText_reference_no.getText().toString(),
	         											EditText_approval_no.getText().toString()});
	        	          
	                      }
	        	          cursor_payment_info.close();


	    			}
		   
	    		});
	 		
	        return view;
	    }
	 
	 
	 
	 /**
	  * Saves the amount now in fpayment: empty or zero removes the payment row, and a number
	  * replaces it. The host activity is refreshed either way.
	  */
	 public void compute_payment()
     {

 		 EditText_approval_no.clearFocus();
		 EditText_reference_no.clearFocus();
		 
		//remove payment if the amount is zero or empty
    	
	     Cursor cursor_payment=posDB.rawQuery("select * from t_cart_payment "
	                                            + "       where ctp_code = '"+selected_payment_code+"' ",null);
		
		    
        	String amount=fpayment.getText().toString();
	 		   double amount_d;
	 		   if (amount.equals(""))
	 		   {
	 			   amount_d=0;
	 		   }
	 		   else
	 		   {
	 			   // Double.valueOf throws NumberFormatException on text that does not parse; the
	 			   // keypad path only sets text that passed isNumeric.
	 			   amount_d=Double.valueOf(amount);
	 		   }
	 		   // The numeric test also catches forms like "0.", "0.0" or "00", which all parse to
	 		   // 0 and delete the row.
	 		   if ((amount.equals(""))||(amount.equals("0"))||(amount_d==0))
			   {
        		 
				   posDB.execSQL("delete from t_cart_payment " 
							        					 +"  where  ctp_code = '"+selected_payment_code+"'  ;");
			   }
			   else
			   {
								if (isNumeric(amount))
								{
										// An existing row is deleted and a new one inserted
										// instead of updated, so each code keeps one row holding
										// the field text, such as "12.5".
										if(cursor_payment!=null && cursor_payment.moveToFirst())
										{
											 posDB.execSQL("delete from t_cart_payment " 
							        					 +"  where  ctp_code = '"+selected_payment_code+"'  ;");
								        	  
								        	  posDB.execSQL("insert into t_cart_payment (" 
								        					 +  "   ctp_amount ,"
								        					 +  "   ctp_code"
								        					 +   "     ) values (" 
								                             + "  '"+fpayment.getText().toString()+"',"  
								                             + "   '"+selected_payment_code+"'" 
								        					+"   );");
								        	  
								        	  
								          }
								          else
								          {
								        	  
								        
								        	  posDB.execSQL("insert into t_cart_payment (" 
								        					 +  "   ctp_amount ,"
								        					 +  "   ctp_code"
								        					 +   "     ) values (" 
								                             + "  '"+fpayment.getText().toString()+"',"  
								                             + "   '"+selected_payment_code+"'" 
								        					+"   );");
								        	  
								          }
							         
							       			    
					        }
					        else
					        {
					        	// Shown with this_context, the context passed to the two-argument
					        	// constructor.
					        	Toast toast=Toast.makeText(this_context, "Amount must be numeric",Toast. LENGTH_SHORT);
		                    	toast.setGravity(Gravity.CENTER, 0, 10);
		                    	toast.show();

								
					        }
	      
                 
			       
			}

	     // The cast throws ClassCastException unless the hosting activity is a form_checkout.
	     call_refresh_payment mycall_refresh_payment=(form_checkout)this.getActivity();	 
		 mycall_refresh_payment.refresh_payment();
		 
     }
	
	 
	/**
	 * Closes the handle opened in onCreateView; the next onCreateView opens a new one.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		posDB.close();
	}

	public void disable_payment()
	{
		
	}

	/**
	 * True exactly when Double.parseDouble accepts the text, which includes "1.", ".5", "1e3" and
	 * "NaN" but not "." or "". A null argument throws NullPointerException, which is not caught.
	 */
	public static boolean isNumeric(String str)
	{
	  try
	  {
	    Double.parseDouble(str);
	  }
	  catch(NumberFormatException nfe)
	  {
	    return false;
	  }
	  return true;
	}
	
	
	/**
	 * Formats with at most two fraction digits using US symbols, so the separator is always a dot
	 * that Double.valueOf can read back. For example, 3.456 becomes "3.46" and then 3.46, and 2.0
	 * becomes "2".
	 */
	double roundTwoDecimals(double d) {
    	DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
    	return Double.valueOf(twoDForm.format(d));
	}
	
	
	/**
	 * Takes a digit, "." or "C". A candidate text is stored and saved only if it passes the
	 * checks; otherwise the press is ignored.
	 */
	public void compute_enter_number(String value_enter)
	{
		String this_text=fpayment.getText().toString();
		
		if (value_enter.equals("C"))
	    {
			 this_text="";
			 fpayment.setText(this_text);
			 compute_payment();
	    }
		else if (value_enter.equals("."))
	    {
			// This pattern can match an empty string, so find() succeeds on any text and isNumeric
			// does the real check. "12" becomes "12.", but "12.5." and a lone "." fail to parse
			// and are dropped.
			this_text=this_text+"."; 

			final String regex = "\\d*\\.?\\d*";
	 		Pattern p=Pattern.compile(regex);
	 		Matcher m=p.matcher(this_text);
	 		
	 		if (m.find() && isNumeric(this_text))
	 		{
				 fpayment.setText(this_text);
				 compute_payment();
	 		}

	    }
	    else 
	    {
	    	 this_text=this_text+value_enter;
	    
	    	 // The anchored pattern allows at most two decimals: "12.3" plus "4" gives "12.34" and
	    	 // is kept, while "12.34" plus "5" gives "12.345" and is rejected. Leading zeros such
	    	 // as "05" pass and parse as 5.
	    	 final String regex = "^\\d*\\.?\\d{0,2}$";
	 		final Pattern p=Pattern.compile(regex);
	 		final Matcher m=p.matcher(this_text);
	 		
	 		if (m.find() && isNumeric(this_text))
	 		{
	 					 fpayment.setText(this_text);
						 // Every accepted keystroke writes to the database at once, without
						 // waiting for a confirm step.
						 compute_payment();
	 		}

	    }
		

	  
		
	}
	 
	 
}
