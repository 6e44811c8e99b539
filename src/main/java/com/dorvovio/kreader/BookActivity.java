/*
 * Shows one book picked from a store or bookshelf list by intent extras, and drives a single
 * action button through Buy, Download, Downloading and Open states. onCreate binds the in-app
 * billing service, works out ownership from the list's JSON fields, fills the views and calls
 * setActionButton, which checks the local PDF on a background thread against the server's length
 * and Last-Modified header. A download runs through FileManager in an AsyncTask while showProgress
 * polls the growing local file once a second to move the progress bar and give up on a stalled
 * download. The status field, set by lifecycle callbacks, tells the polling thread to stop on
 * pause and lets onResume start it again.
 */
package com.dorvovio.kreader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.io.File;
import java.net.URL;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

public class BookActivity extends Activity {

	/**
	 * The list is one of Database's static lists, and bookListPosition indexes into it.
	 */
	private ArrayList<JSONObject> bookList;
	private String bookListType,bookURL;
	private int bookListPosition;
	private String status = "";
	private Button actionButton;
	/**
	 * Server content length in bytes, or -1 when the header is absent or the request failed.
	 */
	private int totalLength;
	/**
	 * Written by background threads and read inside runOnUiThread runnables.
	 */
	private Long currentLength;
	private ProgressBar progressBar;
	private FileManager fileManager;
	/**
	 * Server Last-Modified time in milliseconds, or 0 when unknown.
	 */
	private long lastModified;
	private Boolean isCustomerOwned=false;
	/**
	 * The button text doubles as the screen state: the click handler compares the label against
	 * these strings, so changing a label changes behaviour.
	 */
	private final String ACTION_BUY="Buy";
	private final String ACTION_DOWNLOAD="Download";
	private final String ACTION_DOWNLOADING="Downloading ...";
	private final String ACTION_OPEN="Open";
	/**
	 * Values for status; the polling thread stops when it reads STATUS_PAUSED.
	 */
	private final String STATUS_STARTED="Start";
	private final String STATUS_PAUSED="Pause";
	private final String STATUS_RESUMED="Resume";
	private final String STATUS_RESULT="Result";

	/**
	 * Kept so that showProgress never starts a second poller while one is still alive.
	 */
	private Thread progressThread=null;
	private String debug;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before onResume runs, so the first onResume does not start polling.
		status=STATUS_STARTED;
		Log.d("BookActivity:",status);
		
		setContentView(R.layout.activity_book);

		Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // mService stays null until onServiceConnected, so a Buy click before that lands in the
        // catch and shows the error toast.
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		
		Intent myIntent = getIntent(); 
		bookListType = myIntent.getStringExtra("type");
		bookListPosition = myIntent.getIntExtra("position",-1);
	
		// The position extra defaults to -1, so a missing extra sends the user back to the store.
		if(bookListPosition<0){
			Intent intent = new Intent(getApplicationContext(), StoreActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		bookList=null;
		isCustomerOwned=false;
		if(bookListType.equals("Store")){
			bookList = Database.bookstoreFilteredByLocale;
			try{
				Boolean ownedFullSet=false;
				for(JSONObject book: bookList){
					if(book.getString("clean_title").equals("English Zohar Set")){
						ownedFullSet = book.getString("customer_owned").equalsIgnoreCase("yes"); 
					}
				}
				// && binds tighter than ||, so the book is owned when it is a "English Zohar
				// Volume" title and the full set is owned, or when its own customer_owned is
				// "yes". A missing key throws and leaves isCustomerOwned false.
				isCustomerOwned = bookList.get(bookListPosition).getString("clean_title").startsWith("English Zohar Volume") && ownedFullSet|| bookList.get(bookListPosition).getString("customer_owned").equalsIgnoreCase("yes")?true:false;
			}catch(Exception e){}
		}else if(bookListType.equals("Bookshelf")){
			bookList = Database.bookshelf;
			try {
				isCustomerOwned = bookList.get(bookListPosition).getString("customer_owned").equalsIgnoreCase("yes") ? true : false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Any type other than Store or Bookshelf leaves bookList null.
		if(bookList==null){
			Intent intent = new Intent(getApplicationContext(), StoreActivity.class);
			startActivity(intent);
			finish();
			return;
		}
	
		TextView title = ((TextView) findViewById(R.id.title));
		TextView title_bar = ((TextView) findViewById(R.id.title_bar));
		TextView description = ((TextView) findViewById(R.id.description));
		TextView price = ((TextView) findViewById(R.id.price));
		ImageView thumb = ((ImageView) findViewById(R.id.thumb));
		actionButton = (Button) findViewById(R.id.btn_action);
		actionButton.setVisibility(View.INVISIBLE);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.INVISIBLE);
		
		try {
			String localThumb; 
			String thumbSource = bookList.get(bookListPosition).getString("thumb");
			fileManager = new FileManager(getApplicationContext());
			
			// A null name means no local thumbnail, and the image view keeps its layout default.
			localThumb = fileManager.getLocalFile(thumbSource,false); 
			if(localThumb!=null){
				File localFile = new File(getFilesDir(),localThumb); 
				Bitmap bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
				thumb.setImageBitmap(bitmap);
			}
			// The PDF sits beside the thumbnail, for example ".../vol1_tmb.png" becomes
			// ".../vol1_book.pdf".
			bookURL= bookList.get(bookListPosition).getString("thumb").replace("tmb.png", "book.pdf");
			title.setText(bookList.get(bookListPosition).getString("title"));
			title_bar.setText(bookList.get(bookListPosition).getString("title"));
			description.setText(bookList.get(bookListPosition).getString("description"));
			description.setMovementMethod(new ScrollingMovementMethod());
			// A price shows only for unowned store entries.
			if(bookListType.equals("Store") && !isCustomerOwned)
				price.setText("$" + bookList.get(bookListPosition).getString("price"));
			else
				price.setText("");
		} catch (Exception e) {
			
		}
		
		setActionButton();
	
	}

	@Override
	public void onDestroy() {
        super.onDestroy();
        // Unbinds only once the connection has arrived, since mService is set in
        // onServiceConnected.
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }
	
	private void setActionButton(){
		
		// Runs off the UI thread because getTotalLength makes a network request, and every view
		// change is posted through runOnUiThread.
		Thread runState = new Thread(new Runnable() {
		     public void run() {
		    	 
		    	 String localBook = fileManager.getLocalFile(bookURL,false); 
		 		 Log.d("BookActivity","localBook:" + localBook);
		    	 long localModified = 0;
		    	 currentLength=Long.valueOf(0);
		    	 
		    	 if(localBook!=null){
		    		 File localBookFile = new File(getFilesDir(),localBook);   
		    		 currentLength = localBookFile.length();  
		    		 localModified = localBookFile.lastModified();
		    	 }

				 // A non-empty local copy shows Open at once and is then checked against the
				 // server. A local file of 3,000,000 bytes against a server length of 5,000,000,
				 // or one older than the server's Last-Modified, counts as incomplete and switches
				 // to Downloading with polling. When the request failed, totalLength is -1 and
				 // lastModified 0, so both tests fail and Open stays.
				 if(currentLength>0){
					 runOnUiThread(new Runnable() {
							public void run() {
								actionButton.setText(ACTION_OPEN);
								actionButton.setVisibility(View.VISIBLE);
							}
						});
					 getTotalLength();
					 
					 Log.d("Length:","Server:" + totalLength + " Local:" + currentLength);
					 Log.d("Last Modified:","Server:" + lastModified + " Local:" + localModified);
					 
					 if(currentLength<totalLength||localModified<lastModified){
					 
						 showProgress();
				 		
				 		runOnUiThread(new Runnable() {
							public void run() {
								actionButton.setText(ACTION_DOWNLOADING);
								actionButton.setEnabled(false);
								actionButton.setVisibility(View.VISIBLE);
							}
						});
				 		
					 }    
				 }
				 else{
					 	runOnUiThread(new Runnable() {
							public void run() {
								actionButton.setText(ACTION_DOWNLOAD);
								actionButton.setVisibility(View.VISIBLE);
							}
						});
				 }
		   		 
		     }
		});
		
		// Only owned books look at disk; others show Buy without starting the thread.
		if(isCustomerOwned){
			runState.start();
		}
		else{
			actionButton.setText(ACTION_BUY);
			actionButton.setVisibility(View.VISIBLE);
		}
		actionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
		    	Button btn = (Button) findViewById(R.id.btn_action);
		    	if(btn.getText().equals(ACTION_BUY)){
		    		
		    		actionButton.setEnabled(false);
		    		try {
		    			String androidJSON = bookList.get(bookListPosition).getString("inapp_key");
						// Billing API version 3; inapp_key serves as both the product id and the
						// developer payload. Request code 10001 is matched in onActivityResult.
						Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), androidJSON , "inapp", androidJSON);
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						BookActivity.this.startIntentSenderForResult(pendingIntent.getIntentSender(),10001, new Intent(), 0, 0, 0);
							
					} catch (Exception e) {
						actionButton.setEnabled(true);
		     			Toast.makeText(BookActivity.this, "An unexpected error occurred. Please try again later.", Toast.LENGTH_LONG).show();
					}
	
		    	}else if(btn.getText().equals(ACTION_OPEN)){
		    		// The file is looked up again at click time rather than reusing the earlier
		    		// result.
		    		String localBook = fileManager.getLocalFile(bookURL,false);
		    		if(localBook!=null){
			    		File file = new File(getFilesDir(),localBook);   
			    		 if(file.exists()==true){
			    			 Intent intent = new Intent(getApplicationContext(), PDFReaderAct.class);
			    			 intent.putExtra("path", file.getPath());
			    			 BookActivity.this.startActivity(intent);
			    		 }
		    		}
		    		
		    	}else if(btn.getText().equals(ACTION_DOWNLOAD)){
		    		// The poller and the AsyncTask run at the same time: one writes the file, the
		    		// other measures it.
		    		showProgress();
		    		Log.d("start download: ", bookURL);
		    		btn.setText(ACTION_DOWNLOADING);
		    		btn.setEnabled(false);
		    		new DownloadBook().execute(bookURL);
		    	}
			}
			
			class DownloadBook extends AsyncTask<String, Integer, String> {
			       
				@Override
				protected String doInBackground(String... sUrl) {
					
					// Returns the absolute path of the saved file, or null so that onPostExecute
					// reports failure.
					String fileName = fileManager.getLocalFile(sUrl[0],true);
					if(fileName==null){
						return null;
					}
					File file = new File(getFilesDir(),fileName);   
					return file.getAbsolutePath(); 
				}
				
				 @Override
			     protected void onPostExecute(String result) {
				
					 Button btn = (Button) findViewById(R.id.btn_action);
					 btn.setEnabled(true);
					
					 if(result!=null){
						 Log.d("Result: ",result);
						 // This literal equals ACTION_OPEN, so the next click opens the reader.
						 btn.setText("Open");
						 progressBar.setVisibility(View.INVISIBLE);
					 }else{
						 alertDownloadFailed();
					 }
				 		
				 }
				 
				  
			}
				
			
		});
		
	}
	
	/**
	 * Reads only the response headers. Per HttpURLConnection, getContentLength gives -1 when the
	 * length is unknown or above Integer.MAX_VALUE.
	 */
	private void getTotalLength(){

		try{
			URL url = new URL(bookURL);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        totalLength = connection.getContentLength(); 
	        lastModified=connection.getLastModified();
	        connection.disconnect();
	    
		}catch(Exception e){
			totalLength=-1;
			lastModified=0;
		}
	}

	
	private void showProgress(){
		 
		   // At most one poller runs; a repeat call while it is alive does nothing.
		   if(progressThread!=null&&progressThread.isAlive()){ 
			   return;
		   }
		   
	       progressThread = new Thread() {
	    	   	
	    	   	// Per-thread state: the length seen on the previous tick and a tick counter for
	    	   	// the stall check.
	    	   	Long lastCurrentLength=Long.valueOf(0);
	    	   	String localBook=null;
	    	   	int watchDogTimer=0;
				@Override
				public void run() {
					// Refreshes the server length so the loop has a target to compare against.
					getTotalLength();
				
					do{
						localBook=null;
						try{
							// One-second poll interval; an exception here leaves localBook null
							// for this tick.
							sleep(1000);
								localBook = fileManager.getLocalFile(bookURL,false); 
						}catch(Exception e){}
						
						currentLength=Long.valueOf(0);
						
						debug = String.format("1: %d %d", currentLength,totalLength);
						
						runOnUiThread(new Runnable() {
				   			 public void run() {
				   				TextView editText1 = ((TextView) findViewById(R.id.editText1));
				   				editText1.setText(debug);
				   			 }
				   		});
						
						// Sizes are measured only when a local file exists and the server length
						// is known; otherwise the else branch below runs.
						if(localBook != null && totalLength>0){
						    File localBookFile = new File(getFilesDir(),localBook);   
					 		currentLength = localBookFile.length();  
					 		
					 		
					 		debug = String.format("2: %d %d", currentLength,totalLength);

							runOnUiThread(new Runnable() {
					   			 public void run() {
					   				TextView editText1 = ((TextView) findViewById(R.id.editText1));
					   				editText1.setText(debug);
					   			 }
					   		});
					 		
					 		// Done once the file reaches the server size, then the Open state is
					 		// set after the loop.
					 		if(currentLength >= totalLength){
					 			break;
					 		}
					 		
					 		runOnUiThread(new Runnable() {
					   			 public void run() {
					   				progressBar.setVisibility(View.VISIBLE);
					   				// Long arithmetic keeps the multiplication from overflowing:
					   				// 2,500,000 of 10,000,000 bytes gives 25.
					   				progressBar.setProgress((int)(currentLength * 100 / totalLength));
					   			 }
					   		});
					 		
					 		watchDogTimer++;
					 		
					 		// lastCurrentLength is updated on every tick, so every fifth tick
					 		// checks whether the file grew during the last second. If it did not,
					 		// the partial file is deleted and the download is reported as failed.
					 		if(watchDogTimer%5 ==0 ){
					 			if(lastCurrentLength.equals(currentLength)){
					 				
									//Delete Incomplete File
									if(localBook!=null)
								 		new File(getFilesDir(),localBook).delete();
	
						 			Log.d("showProgress","Download Failed");
						 			runOnUiThread(new Runnable() {
								   			 public void run() {
								   				alertDownloadFailed();
								   			 }
								   	});
						 			return;
					 			}
					 		}
					 		
					 		lastCurrentLength = currentLength;
					 		
					 		
					 		
					 		
				 			// Polling stops while the activity is paused; onResume starts a fresh
				 			// poller.
				 			if(status.equals(STATUS_PAUSED)){
				 				Log.d("Thread:",status);
				 				return;
				 			}
					 		
					  		Log.d("debug","currentLength:" + currentLength + " totalLength:" +  totalLength ); 
						}
						else if(status.equals(STATUS_PAUSED) || ++watchDogTimer%5==0){
							// No local file to watch: stop while paused, or when the watchdog still finds none
							return;
						}
				 	} while (currentLength < totalLength);

					// Reached after a break or when the loop condition ends; with no bytes on disk
					// the button is left as it was.
					if(currentLength>0){
						 runOnUiThread(new Runnable() {
							 public void run() {
								actionButton.setText(ACTION_OPEN);
								actionButton.setEnabled(true);
								progressBar.setVisibility(View.INVISIBLE);
							 }
						 });
					}
			 	
				}
	       	};
	       	
	       	progressThread.start();
	}
	
	/**
	 * Touches views, so callers reach it from onPostExecute or through runOnUiThread.
	 */
	private void alertDownloadFailed(){
   	 	Toast.makeText(BookActivity.this, "Download Failed. Please try again with a stable internet connection.", Toast.LENGTH_LONG).show();	   	 	
   	 	actionButton.setText(ACTION_DOWNLOAD);
    	actionButton.setEnabled(true);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Read by the polling thread, which quits on its next measured tick.
		status=STATUS_PAUSED;
		Log.d("BookActivity:",status);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Log.d("onResume","status:" + status);
		// onActivityResult runs before onResume and sets STATUS_RESULT, so returning from the
		// purchase screen does not restart polling.
		if(status.equals(STATUS_PAUSED))
			showProgress();
		
		status=STATUS_RESUMED;
		Log.d("BookActivity:",status);
		
	}
	
    /**
     * Null until the billing service connects, and again after it disconnects.
     */
    private IInAppBillingService mService = null;
    private ServiceConnection mServiceConn = new ServiceConnection() {
       @Override
       public void onServiceDisconnected(ComponentName name) {
           mService = null;
       }

       @Override
       public void onServiceConnected(ComponentName name,IBinder service) {
           mService = IInAppBillingService.Stub.asInterface(service);
       }
    };
    

 	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
 		status=STATUS_RESULT;
 		
 		// Database gets the first chance at the result; super runs only when it reports the result
 		// as not handled.
 		if(!Database.handleActivityResult(this,requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
 		// -1 is Activity.RESULT_OK, so a completed purchase turns the button into Download and
 		// clears the price.
 		if(requestCode== 10001 && resultCode==-1){	
 			actionButton.setText(ACTION_DOWNLOAD);
 			((TextView) findViewById(R.id.price)).setText("");
 		}
 		
 		// Re-enables the button that the Buy click disabled, whatever the result.
 		actionButton.setEnabled(true);
 		
	}

}
