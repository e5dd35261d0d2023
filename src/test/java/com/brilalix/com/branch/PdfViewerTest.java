package com.brilalix.com.branch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.view.View;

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

/** The portal opens a PDF: the viewer fetches it from the server, shows its pages and downloads it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class PdfViewerTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.startTls(0);
        Launched.against(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pdfFromThePortalIsShownAndDownloaded() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Screens.main();
        MbkFragment home = (MbkFragment) main.getCurrentFragment();
        Screens.call(home.getWebView(), "openPdfFile", "{\"pdfUrl\":\"" + server.baseUrl()
                + "/documents/statement.pdf\",\"title\":\"Statement\",\"canDownload\":\"true\"}");
        final PdfViewerFragment viewer = (PdfViewerFragment) main.getCurrentFragment();
        final PDFView pdf = viewer.getView().findViewById(R.id.pdfView);
        Screens.until(() -> pdf.getChildCount() > 0, 5000);
        assertEquals(3, pdf.getChildCount()); // a sheet a page

        View download = viewer.getView().findViewById(R.id.flDownload);
        assertEquals(View.VISIBLE, download.getVisibility());
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs(); // as on a device
        download.performClick();
        Screens.idle();
        File saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()[0];
        assertEquals("statement.pdf", saved.getName());
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "ISO-8859-1").contains("(Transactions) Tj"));
    }
}
