/*
 * Runs PDFReaderAct on real files in app storage: restoring the saved page, turning pages, and
 * adding, jumping to and deleting a bookmark. It also covers the close-on-failure path for a file
 * that is not a PDF.
 */
package com.dorvovio.kreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.dorvovio.kreader.stubs.Device;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ReaderTest extends AppTest {
    private PDFReaderAct open(File file) throws ClassNotFoundException {
        // Starts the reader directly from an intent with the path extra, skipping the book screen.
        return (PDFReaderAct) Device.start(new Intent(app, PDFReaderAct.class).putExtra("path", file.getPath()));
    }

    @Test
    public void opensAtTheSavedPageTurnsPagesAndKeepsBookmarks() throws Exception {
        File book = new File(app.getFilesDir(), "books-102-book.pdf");
        Files.copy(Paths.get("stubs/store/books/102/book.pdf"), book.toPath());
        // The saved page is keyed by the file name, matching how the reader derives its book id.
        Database.setCurrentPage(app, book.getName(), 2);

        PDFReaderAct reader = open(book);
        assertEquals("2 / 3", text(reader, R.id.page_number));
        reader.findViewById(R.id.btn_next).performClick();
        // From page 2 of 3, the first Next reaches page 3 and the second is ignored, so Prev then
        // lands back on 2.
        reader.findViewById(R.id.btn_next).performClick();
        assertEquals("3 / 3", text(reader, R.id.page_number));
        reader.findViewById(R.id.btn_prev).performClick();
        assertEquals("2 / 3", text(reader, R.id.page_number));
        assertEquals(2, Database.getCurrentPage(app, book.getName()));

        shadowOf(reader).clickMenuItem(R.id.menu_bookmark_add);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Intro");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted button message so the Save listener has stored the bookmark before the
        // check.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Intro (page 2)"), Database.getBookmarks(app, book.getName()));

        reader.findViewById(R.id.btn_next).performClick();
        shadowOf(reader).clickMenuItem(R.id.menu_bookmarks);
        // Picking the only bookmark while on page 3 must go back to its page 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("2 / 3", text(reader, R.id.page_number));

        // Deletion works on the shown page, which is page 2 again here.
        shadowOf(reader).clickMenuItem(R.id.menu_bookmark_delete);
        assertEquals(0, Database.getBookmarks(app, book.getName()).size());
    }

    @Test
    public void aFileThatIsNoPdfClosesWithAToast() throws Exception {
        File notPdf = new File(app.getFilesDir(), "broken.pdf");
        // Plain text under a .pdf name makes the renderer fail to open it.
        Files.write(notPdf.toPath(), "not a pdf".getBytes());

        PDFReaderAct reader = open(notPdf);
        assertTrue(reader.isFinishing());
        assertEquals("The book could not be opened.", ShadowToast.getTextOfLatestToast());
    }
}
