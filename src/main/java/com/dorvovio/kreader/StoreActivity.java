/*
 * Shows one scrollable list of books, either the store catalogue filtered by language or the
 * user's own shelf, chosen by the "type" extra of the launching intent. onCreate binds the billing
 * service, picks the list from Database, builds the adapter from getTitles, and wires the list,
 * toggle button and menu, each of which either opens a book or restarts this activity with the
 * other type. When the billing service connects, past purchases are restored into Database and the
 * list is rebuilt through refreshBookList. The store's language spinner rewrites mLocale, stores
 * it in preferences and refilters the list. Each row draws its thumbnail from a local file, or
 * fetches it in a background task that checks the row still shows the same book before setting the
 * image.
 */
package com.dorvovio.kreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class StoreActivity extends Activity {
	/**
	 * Null until the billing connection is up and again after it drops; the restore menu and
	 * onDestroy both check this.
	 */
	private IInAppBillingService mService = null;
	private ServiceConnection mServiceConn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder
				service) {
			// Restoring here can change Database.bookshelf, so the visible list is rebuilt if
			// onCreate got far enough to create the adapter.
			mService = IInAppBillingService.Stub.asInterface(service);

			// restore user's purchases
			Database.restorePurchases(StoreActivity.this, mService);

			if (mAdapter != null) refreshBookList(); // purchases may have updated...
		}
	};


	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_store);

		// The bind is started before the early finish below, so the connection callback can fire
		// with no adapter built.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);

		Intent intent = getIntent();
		// type indicates which book list to show: Store or Bookshelf
		mBookListType = intent.getStringExtra("type");
		// Any value other than exactly "Store", including a missing extra, falls back to the
		// shelf.
		if (mBookListType == null || !mBookListType.equals("Store")) mBookListType = "Bookshelf";

		Button btn_shelf = (Button) findViewById(R.id.btn_list);
		ImageView imageViewTitle = (ImageView) findViewById(R.id.imageViewTitle);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/times.ttf");
		btn_shelf.setTypeface(tf);

		mBookList = null;

		RelativeLayout filterLayout = (RelativeLayout) findViewById(R.id.filterLayout);

		if (mBookListType.equals("Store")) {
			imageViewTitle.setImageResource(R.drawable.title_bookstore);

			setupDefaultLocale(); // from SharedPreferences
			// The locale must be resolved first, because both the filtered list and the spinner's
			// starting selection depend on it.
			mBookList = Database.bookstoreFilteredByLocale(mLocale);
			setupFilterBar();

		} else if (mBookListType.equals("Bookshelf")) {
			imageViewTitle.setImageResource(R.drawable.title_bookshelf);
			filterLayout.setVisibility(View.GONE);

			RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
			titleLayout.setBackgroundResource(R.drawable.title_bar_black);

			// The shelf list is the Database list itself, so purchases restored into it show up on
			// refresh.
			mBookList = Database.bookshelf;
		}

		// Leaving here before the adapter is built means no list is shown for a missing book list,
		// and the billing service's connect callback then has no list to refresh.
		if (mBookList == null) {
			Toast.makeText(this, "An unexpected error occurred. Please try again later.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// setup list view to use adapter
		mAdapter = new IconicAdapter(getTitles());
		mBookListView = (ListView)findViewById(R.id.listViewBooks);
		mBookListView.setAdapter(mAdapter);
		mBookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes into the list of the same type inside BookActivity, so it
				// is only valid while both sides see the same list order.
				Intent intent = new Intent(getApplicationContext(), BookActivity.class);
				intent.putExtra("type", mBookListType);
				intent.putExtra("position", position);
				startActivity(intent);
			}
		});

		// setup bookstore/bookshelf buttons
		if (mBookListType.equals("Store")) btn_shelf.setText("Shelf");
		else if (mBookListType.equals("Bookshelf")) btn_shelf.setText("Store");

		btn_shelf.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), StoreActivity.class);
				Bundle bundle = new Bundle();

				// The button always opens the other list type, and finishing here keeps just one
				// list screen on the back stack.
				if (mBookListType.equals("Store"))
					bundle.putString("type", "Bookshelf");

				else if (mBookListType.equals("Bookshelf"))
					bundle.putString("type", "Store");

				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		});

		Button btnSupport = (Button)findViewById(R.id.btn_support);
		btnSupport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Unbinding happens only while a connection is live, since mService is cleared on
	    // disconnect.
	    if (mService != null) {
	        unbindService(mServiceConn);
	    }
	}

	private void setupDefaultLocale()
	{
		// setup default locale via SharedPreferences store or system locale
		SharedPreferences prefs = getSharedPreferences("KreaderDB", MODE_PRIVATE);
		// A saved value is used as is, which includes "*" for all languages; only an empty or
		// missing value triggers detection.
		mLocale = prefs.getString("locale", "");

		if (mLocale.length() == 0)
		{
			// no locale in offline store so use system locale
			mLocale = getResources().getConfiguration().locale.getLanguage();
			// Java reports Hebrew with the legacy code "iw", while the catalogue uses "he".
			if (mLocale.equals("iw")) mLocale = "he";

			// if no system locale in bookstore default to english
			int count = Database.bookstore.size();
			boolean locFound = false;

			// Scans the catalogue for any entry with the system language; for example a French
			// device with no "fr" entries ends up with "en".
			for (int i=0; i<count; i++)
			{
				String locale = Database.bookstore.get(i).optString("locale");

				if (mLocale.equals(locale))
				{
					locFound = true;
					break;
				}
			}

			if (!locFound) mLocale = "en";
		}
	}

	private void saveDefaultLocale()
	{
		SharedPreferences prefs = getSharedPreferences("KreaderDB", MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();

		ed.putString("locale", mLocale);
		// apply writes asynchronously, so a quick restart may still read the old value briefly.
		ed.apply();
	}

	private void setupFilterBar()
	{
		int count = Database.bookstore.size();
		ArrayList<String> languages = new ArrayList<String>();
		int current = 0;

		for (int i=0; i<count; i++)
		{
			String lang = Database.bookstore.get(i).optString("language");
			String loc = Database.bookstore.get(i).optString("locale");

			// Languages are listed in first-seen order, and only the first entry of each language
			// is compared with mLocale when picking the start index. Example: entries English/en,
			// Hebrew/he, English/en with mLocale "he" give [English, Hebrew, All] and current 1.
			if (!languages.contains(lang))
			{
				if (mLocale.equals(loc)) current = languages.size();
				languages.add(lang);
			}
		}

		// "*" selects the trailing "All" item, whose index is the list size before it is added.
		if (mLocale.equals("*")) current = languages.size();
		languages.add("All");

		final Spinner langSpinner = (Spinner) findViewById(R.id.spinnerLanguage);
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, languages);
		langSpinner.setAdapter(spinnerAdapter);
		langSpinner.setSelection(current);
		// Setting the listener on a later pass of the message loop keeps the initial setSelection
		// from firing it and overwriting the saved locale.
		langSpinner.post(new Runnable() {
			@Override
			public void run() {
		        // setup on item select *after* initial selection set
		        langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view,
							int pos, long id) {

						// The selected row view can be null, and the language name is read from
						// its text, so there is nothing to act on.
						if (view == null) return;

						String lang = ((TextView)view).getText().toString();

						if (!lang.equals("All"))
						{
							// get locale associated with language name
							int count = Database.bookstore.size();

							// The first catalogue entry with this language name supplies the
							// locale; if none matches, mLocale stays unchanged.
							for (int i=0; i<count; i++)
							{
								String l = Database.bookstore.get(i).optString("language");
								String loc = Database.bookstore.get(i).optString("locale");

								if (lang.equals(l))
								{
									mLocale = loc;
									break;
								}
							}
						}
						else mLocale = "*";

						// Saving before refiltering means the next store screen opens on the same
						// language.
						saveDefaultLocale();

						// create a new book list based on selected language/locale
						mBookList = Database.bookstoreFilteredByLocale(mLocale);
						refreshBookList();
					}

					public void onNothingSelected(AdapterView<?> parent) {}
		        });
			}
		});

		// show language spinner when language button is clicked
		Button btnLang = (Button)findViewById(R.id.buttonLanguage);
		btnLang.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				langSpinner.performClick();
			}
		});
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		// The menu resource follows the list type, so the menu ids handled below depend on which
		// page is open.
		if (mBookListType.equals("Bookshelf")) getMenuInflater().inflate(R.menu.activity_bookshelf, menu);
		if (mBookListType.equals("Store")) getMenuInflater().inflate(R.menu.activity_store, menu);

		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch, including unknown ids, reports the item as handled by returning true.
		super.onOptionsItemSelected(item);

		Intent intent = new Intent(getApplicationContext(), StoreActivity.class);
		Bundle bundle = new Bundle();

		// Handle item selection
		switch (item.getItemId()) {
			case R.id.menu_bookshelf:
				bundle.putString("type", "Bookshelf");
				intent.putExtras(bundle);
				startActivity(intent);
				finish();

				return true;

			case R.id.menu_store:
				bundle.putString("type", "Store");
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				return true;

			case R.id.menu_about:
				openAboutDialog();

				return true;

			case R.id.menu_share:
				shareApp();
				return true;

			case R.id.menu_rate:
				// The market scheme opens the store app; if no app handles it, the same details
				// page is opened in a browser.
				Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);

				try
				{
					startActivity(marketIntent);
				}
				catch (ActivityNotFoundException e)
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
				}

				return true;

			case R.id.menu_restore:
				if (mService != null)
				{
					// restore past purchases
					Database.restorePurchases(this, mService);
					// The toast counts the list now on screen after the refresh, so an empty list
					// gives the "No past purchases" text.
					refreshBookList();

					Toast toast = Toast.makeText(StoreActivity.this, mBookList.size() == 0 ? "No past purchases found." : String.format("Restoring %d books...", mBookList.size()), Toast.LENGTH_LONG);
			        toast.show();
				}

				return true;

			case R.id.menu_support:
				openSupportDialog();
				return true;

			default:
				return true;
		}
	}

	private void shareApp()
	{
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi!\n\nTry out the Dorvovio Reader App!\n\niPhone/iPad - http://itunes.apple.com/us/app/dorvovio-reader/id464001478\n\nAndroid - https://play.google.com/store/apps/details?id=com.dorvovio.kreader");
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
	}

	private void openAboutDialog()
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflating with a null parent is needed because the view is handed to the dialog rather
		// than attached to a layout.
		View aboutView = inflater.inflate(R.layout.about, null);
		WebView webView = (WebView)aboutView.findViewById(R.id.webView1);
		webView.loadUrl("file:///android_asset/about.html");
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.setTitle("Dorvovio Reader");
		alertDialog.setView(aboutView);
		alertDialog.show();
	}

	private void openSupportDialog()
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","support@app-help.example", null));
		intent.putExtra(Intent.EXTRA_SUBJECT, "Dorvovio Reader Support");

		// get version name & code
		String vName = "Unknown version";

        try
        {
        	// Looking up our own package is expected to succeed; if it throws, the "Unknown
        	// version" text stays.
        	PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        	vName = packageInfo.versionName + "(" + Integer.toString(packageInfo.versionCode) + ")";
        }
        catch (PackageManager.NameNotFoundException e) {}

        // get Android version
		String aVersion = Build.VERSION.RELEASE;

		// get device manufacturer & model name
		String dModel = getDeviceName();

		// The leading blank lines leave room for the user's message above the device details
		// block.
		String message = "\n\n\n------------------------------------\n" +
				String.format("App Version:   %s\n", vName) +
				String.format("Android Version:   %s\n", aVersion) +
				String.format("Device Model:   %s\n", dModel) +
				"------------------------------------\n";

		intent.putExtra(Intent.EXTRA_TEXT, message);

		// The chooser lets the user pick a mail app; the mailto data limits the targets to apps
		// that handle sending to an address.
		startActivity(Intent.createChooser(intent, "Send email to Kreader support:"));
	}

	// eg. "Samsung Galaxy S4"
	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;

		// Avoids repeating the maker when the model already starts with it; for example maker
		// "acme" with model "X1" gives "Acme X1".
		if (model.startsWith(manufacturer)) return capitalize(model);

		return capitalize(manufacturer) + " " + model;
	}

	private String capitalize(String s) {
		if (s == null || s.length() == 0) return "";

		char first = s.charAt(0);

		// Only the first character is changed and the rest is kept; for example "acme" becomes
		// "Acme", while "ACME" is returned untouched.
		if (Character.isUpperCase(first)) return s;

		return Character.toUpperCase(first) + s.substring(1);
	}

	// updates and refreshes book list after filter locale has changed
	private void refreshBookList()
	{
		// The adapter is refilled in place instead of being replaced, so the ListView keeps the
		// same adapter. Titles are read from the current mBookList.
		mAdapter.clear();
		ArrayList<String> titleList = getTitles();
		int count = titleList.size();

		for (int i=0; i<count; i++)
		{
			mAdapter.add(titleList.get(i));
		}

		mAdapter.notifyDataSetChanged();
		// Scrolls back to the top, since the new list may be shorter than the old scroll position.
		mBookListView.setSelectionAfterHeaderView();
	}

	private ArrayList<String> getTitles()
	{
		String title;
		String cleanTitle;
		int count = mBookList.size();
		ArrayList<String> titleList = new ArrayList<String>();

		for (int i=0; i<count; i++)
		{
			// optString returns an empty string for a missing key, so a book with neither field
			// gets an empty title rather than null.
			title = mBookList.get(i).optString("title");
			cleanTitle = mBookList.get(i).optString("clean_title");
			if (cleanTitle.length() > 0) title = cleanTitle;
			titleList.add(title);
		}

		return titleList;
	}

	class IconicAdapter extends ArrayAdapter<String> {

		IconicAdapter(ArrayList<String> titles) {
			// The base adapter fills the title text view, and getView below fills the other fields
			// from mBookList at the same position.
			super(StoreActivity.this, R.layout.book_item, R.id.title1, titles);
		}

		public View getView(int position, View view, ViewGroup parent) {
			View row = super.getView(position, view, parent);

			TextView txtDescription = (TextView)row.findViewById(R.id.description1);
			TextView txtPrice = (TextView)row.findViewById(R.id.price1);
			ImageView img = (ImageView)row.findViewById(R.id.thumb1);
			// Rows are recycled, so the old thumbnail is cleared before a possibly slow fetch
			// starts.
			img.setImageBitmap(null);

			String url = mBookList.get(position).optString("thumb");
			FileManager fileManager = new FileManager(getApplicationContext());  // use app context
			// Passing false only looks for an existing local copy; a null result hands the
			// download to the background task.
			String fileName = fileManager.getLocalFile(url, false);

			if (fileName == null)
			{
				new DownloadThumb(row).execute(position);
			}
			else img.setImageBitmap(BitmapFactory.decodeFile(new File(getFilesDir(), fileName).getAbsolutePath()));

			txtDescription.setText(mBookList.get(position).optString("description"));

			if (mBookListType.equals("Store"))
			{
				String price = mBookList.get(position).optString("price");
				txtPrice.setText("$" + price);
			}
			else txtPrice.setText("");

			return(row);
		}

		private class DownloadThumb extends AsyncTask<Integer, Integer, Bitmap>
		{
			@Override
			protected Bitmap doInBackground(Integer... params)
			{
				// The position is kept on the task so onPostExecute can find the book again after
				// the background work ends.
				mPosition = params[0];
				String url;
				Bitmap bmp = null;

				try
				{
					url = mBookList.get(mPosition).getString("thumb");
					FileManager fileManager = new FileManager(getApplicationContext());  // use app context
					// Passing true fetches the thumbnail if it is missing. Any failure, including
					// a missing "thumb" key, leaves bmp null, which clears the image later.
					String fileName = fileManager.getLocalFile(url, true); // download thumb if missing

					bmp = BitmapFactory.decodeFile(new File(getFilesDir(), fileName).getAbsolutePath());
				}
				catch (Exception e) {}

				return bmp;
			}

			@Override
			protected void onPostExecute(Bitmap result)
			{
				// make sure the thumbnail is still on the correct row and set
				TextView txtTitle = (TextView)mView.findViewById(R.id.title1);

				// The list may have been refiltered while the download ran, so the position is
				// checked against the current size first.
				if (mPosition < mBookList.size())
				{
					// The row shows clean_title when it is set, else title (see getTitles).
					String clean = mBookList.get(mPosition).optString("clean_title");

					if (clean.length() == 0)
						clean = mBookList.get(mPosition).optString("title");

					// A recycled row may now show another book; the image is set only if the row
					// title still equals this book's title.
					if (txtTitle.getText().equals(clean))
					{
						ImageView img = (ImageView)mView.findViewById(R.id.thumb1);
						img.setImageBitmap(result);
					}
				}
			}

			private Integer mPosition;
			private View mView;

			public DownloadThumb(View view) {
				super();
				mView = view;
			}
		}
	}

	/**
	 * Holds a catalogue locale code, or "*" for all languages; it is replaced in
	 * setupDefaultLocale before the store list is built.
	 */
	private String mLocale = "en"; // current language/locale
	/**
	 * Either the Database shelf list or a filtered copy of the store. Adapter positions,
	 * thumbnails and BookActivity positions all index into it.
	 */
	private ArrayList<JSONObject> mBookList;
	private String mBookListType;
	private ListView mBookListView;
	private IconicAdapter mAdapter;
}
