/*
 * Runs the PDF viewer against a TLS server started on a free port for each test and stopped after
 * it. The portal's openPdfFile bridge action opens the viewer on a document URL from that server.
 * A document the server has is rendered one child view per page and can be saved to the public
 * Downloads directory. A document it lacks leaves the pages hidden and shows the server's message.
 * Waits poll the main looper, because the download and rendering finish asynchronously.
 */
package com.brilalix.com.branch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.brilalix.com.R;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.base.BaseApplication;
import com.brilalix.com.widget.pdfviewer.PDFView;
import com.nortato.Launched;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import server.StubServer;

/** The portal opens a PDF: the viewer fetches it from the server, shows its pages or the server's error, downloads it, closes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class PdfViewerTest {
    /**
     * One server per test; port 0 lets the system choose a free port, read back through baseUrl.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.startTls(0);
        // The launch flow is run against this server before any test opens a document from it.
        Launched.against(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pdfFromThePortalIsShownDownloadedAndClosed() throws Exception {
        // The download writes to public storage, so the write permission is granted before the
        // viewer starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Screens.main();
        final View viewer = open(main, "statement");
        final PDFView pdf = viewer.findViewById(R.id.pdfView);
        // Rendering is asynchronous; until polls about every 20 ms, so 5000 ms allows 250 rounds.
        Screens.until(() -> pdf.getChildCount() > 0, 5000);
        assertEquals(3, pdf.getChildCount()); // a sheet a page
        assertTrue(pdf.isShown());
        assertFalse(viewer.findViewById(R.id.llError).isShown());

        // listFiles()[0] below needs the Downloads directory to exist and hold only the saved
        // file.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs(); // as on a device
        Screens.tap(viewer.findViewById(R.id.flDownload));
        File saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()[0];
        assertEquals("statement.pdf", saved.getName());
        // ISO-8859-1 maps each byte to one character, so the PDF's text operator can be searched
        // in the raw bytes.
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "ISO-8859-1").contains("(Transactions) Tj"));

        Screens.tap(viewer.findViewById(R.id.flClose));
        assertFalse(main.getCurrentFragment() instanceof PdfViewerFragment);
    }

    @Test
    public void serverErrorIsShownInPlaceOfThePages() throws Exception {
        MainActivity main = Screens.main();
        // The server answers this name with an error instead of a PDF.
        View viewer = open(main, "lost"); // a document the server does not have
        final TextView error = viewer.findViewById(R.id.tvErrorMsg);
        // The error view becomes shown only once the failed fetch is handled, so the test waits
        // for it.
        Screens.until(error::isShown, 5000);
        // The message is the server's error text, shown unchanged.
        assertEquals("No document lost", error.getText().toString());
        assertFalse(viewer.findViewById(R.id.pdfView).isShown());
    }

    /** The portal opens the server's document NAME (its download allowed); the viewer's screen. */
    private View open(MainActivity main, String name) throws Exception {
        MbkFragment home = (MbkFragment) main.getCurrentFragment();
        // For the name "statement" the pdfUrl is the server's base URL plus
        // /documents/statement.pdf; canDownload "true" makes the download control available.
        Screens.call(home.getWebView(), "openPdfFile", "{\"pdfUrl\":\"" + server.baseUrl()
                + "/documents/" + name + ".pdf\",\"title\":\"Statement\",\"canDownload\":\"true\"}");
        return ((PdfViewerFragment) main.getCurrentFragment()).getView();
    }
}
