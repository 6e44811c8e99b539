/*
 * Displays a PDF through PdfRenderer and keeps the reading position and bookmarks in Database,
 * keyed by the file's name. onCreate opens the renderer, wires the two page buttons and shows the
 * saved page. Every later page change goes through showPage, which checks the range, stores the
 * page and then draws it. The options menu adds, lists and deletes bookmarks for the shown page,
 * and onDestroy closes the renderer.
 */
package com.dorvovio.kreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the PDF file given in the "path" extra one page at a time. The file's name is the book id
 * under which the current page and the bookmarks are kept; pages are counted from 1.
 */
public class PDFReaderAct extends Activity {
	private PdfRenderer renderer;
	private ImageView pageImage;
	private TextView pageNumber;
	private String bookId;
	/**
	 * The page on screen, counted from 1; only showPage changes it.
	 */
	private int currentPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf_reader);

		File file = new File(getIntent().getStringExtra("path"));
		// Only the name counts, so books-102-book.pdf, for example, keeps its page and bookmarks
		// wherever the file lies.
		bookId = file.getName();
		try {
			// A file that is not a valid PDF makes this throw, and the activity finishes with a
			// toast before any view is bound, leaving renderer null.
			renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
		} catch (Exception e) {
			Toast.makeText(this, "The book could not be opened.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		pageImage = (ImageView) findViewById(R.id.page_image);
		pageNumber = (TextView) findViewById(R.id.page_number);
		findViewById(R.id.btn_prev).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPage(currentPage - 1);
			}
		});
		findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPage(currentPage + 1);
			}
		});

		showPage(Database.getCurrentPage(this, bookId));
	}

	private void showPage(int page) {
		// Requests outside 1..pageCount are ignored, so Previous on page 1 or Next on the last
		// page changes and saves nothing.
		if (page < 1 || page > renderer.getPageCount()) return;

		currentPage = page;
		// The page is saved before it is drawn, so the next onCreate reopens here.
		Database.setCurrentPage(this, bookId, page);

		// PdfRenderer counts pages from 0, hence page - 1; the page is closed right after
		// rendering because the renderer allows only one open page at a time.
		PdfRenderer.Page pdfPage = renderer.openPage(page - 1);
		Bitmap bitmap = Bitmap.createBitmap(pdfPage.getWidth(), pdfPage.getHeight(), Bitmap.Config.ARGB_8888);
		pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
		pdfPage.close();

		pageImage.setImageBitmap(bitmap);
		pageNumber.setText(page + " / " + renderer.getPageCount());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.pdf_reader, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_bookmark_add:
				final EditText text = new EditText(this);
				new AlertDialog.Builder(this)
						.setTitle("Bookmark page " + currentPage)
						.setView(text)
						.setPositiveButton("Save", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// currentPage is read when Save is tapped, not when the dialog was
								// built.
								Database.setBookmark(PDFReaderAct.this, bookId, text.getText().toString(), currentPage);
							}
						})
						.setNegativeButton("Cancel", null)
						.show();
				return true;

			case R.id.menu_bookmarks:
				final ArrayList<String> bookmarks = Database.getBookmarks(this, bookId);
				new AlertDialog.Builder(this)
						.setTitle("Bookmarks")
						.setItems(bookmarks.toArray(new String[0]), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Database gives each bookmark as "text (page N)"
								String bookmark = bookmarks.get(which);
								// For "Intro (page 2)", lastIndexOf gives 6, and adding the six
								// characters of "(page " gives 12; the end is 14 - 1 = 13, so
								// substring(12, 13) is "2".
								showPage(Integer.parseInt(bookmark.substring(bookmark.lastIndexOf("(page ") + 6, bookmark.length() - 1)));
							}
						})
						.show();
				return true;

			case R.id.menu_bookmark_delete:
				// Removes the bookmark on the shown page, whatever its text.
				Database.deleteBookmark(this, bookId, currentPage);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// renderer is still null when opening failed in onCreate.
		if (renderer != null) renderer.close();
	}
}
