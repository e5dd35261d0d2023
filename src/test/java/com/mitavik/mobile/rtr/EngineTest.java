package com.mitavik.mobile.rtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import org.robolectric.RuntimeEnvironment;

import com.mitavik.mobile.ocr4.DataSource;
import com.mitavik.mobile.ocr4.SizedInputStream;
import com.mitavik.mobile.testing.DocumentImages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;

import mitavik.misdk.ShadowCaptureService;
import mitavik.misdk.ShadowDataArray;
import mitavik.misdk.ShadowImagingCoreAPI;
import mitavik.misdk.ShadowLicense;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, instrumentedPackages = {"com.mitavik.mobile.rtr", "com.mitavik.mobile.ocr4"},
        shadows = {ShadowDataArray.class, ShadowLicense.class, ShadowImagingCoreAPI.class, ShadowCaptureService.class})
public class EngineTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loadFailsWithoutLicence() {
        // The project ships no IDV.License: the engine refuses to load.
        assertThrows(Exception.class, () -> Engine.load(context, "IDV.License"));
        assertThrows(IllegalArgumentException.class, () -> Engine.load(context, null));
        assertFalse(License.isLoaded());
    }

    @Test
    public void licenceCheckRefusesLicenceData() {
        DataSource source = new DataSource() {
            @Override
            public SizedInputStream getSizedInputStream(String name) {
                byte[] data = "licence of another application".getBytes();
                return new SizedInputStream(new ByteArrayInputStream(data), data.length);
            }
        };
        FileLicense license = new FileLicense(source, "IDV.License");
        assertEquals(30, license.getLicenseData().size());
        assertThrows(Engine.LicenseException.class, () -> license.loadLicense(null, context));
        assertFalse(License.isLoaded());
        license.close();
    }

    @Test
    public void imagingCoreFindsCropsAndRotatesDocument() throws Exception {
        Point[] corners = {new Point(40, 250), new Point(50, 40), new Point(160, 50), new Point(150, 260)};
        Bitmap bitmap = DocumentImages.bitmap(200, 300, corners);
        IImagingCoreAPI api = EngineBehindLicence.create(context).createImagingCoreAPI();
        IImagingCoreAPI.Image image = api.loadImage(bitmap);

        IImagingCoreAPI.DetectDocumentBoundaryOperation detect = api.createDetectDocumentBoundaryOperation();
        detect.apply(image);
        assertNotNull(detect.DocumentBoundary);
        for (int i = 0; i < 4; i++) {
            assertEquals(corners[i].x, detect.DocumentBoundary[i].x, 3);
            assertEquals(corners[i].y, detect.DocumentBoundary[i].y, 3);
        }

        IImagingCoreAPI.CropOperation crop = api.createCropOperation();
        crop.DocumentBoundary = detect.DocumentBoundary;
        crop.apply(image);
        Bitmap cropped = image.toBitmap();
        assertEquals(110, cropped.getWidth(), 3);
        assertEquals(210, cropped.getHeight(), 3);
        assertEquals(DocumentImages.DOCUMENT, cropped.getPixel(cropped.getWidth() / 2, cropped.getHeight() / 2));

        IImagingCoreAPI.RotateOperation rotate = api.createRotateOperation();
        rotate.Angle = 90;
        rotate.apply(image);
        assertEquals(cropped.getHeight(), image.toBitmap().getWidth());
        image.close();
        assertThrows(IllegalStateException.class, image::toBitmap);
    }

    @Test
    public void boundaryNotFoundOnPlainImageAndWrongInputsRejected() throws Exception {
        IImagingCoreAPI api = EngineBehindLicence.create(context).createImagingCoreAPI();
        Bitmap plain = DocumentImages.bitmap(100, 100, new Point[]{new Point(0, 0), new Point(0, 0), new Point(0, 0), new Point(0, 0)});
        IImagingCoreAPI.DetectDocumentBoundaryOperation detect = api.createDetectDocumentBoundaryOperation();
        detect.DocumentBoundary = new Point[4];
        detect.apply(api.loadImage(plain));
        assertEquals(null, detect.DocumentBoundary);

        Bitmap rgb565 = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);
        assertThrows(IllegalArgumentException.class, () -> api.loadImage(rgb565));
        IImagingCoreAPI.CropOperation crop = api.createCropOperation();
        assertThrows(IllegalArgumentException.class, () -> crop.apply(api.loadImage(plain)));
        assertTrue(ImagingCoreAPI.getJpgQuality(IImagingCoreAPI.ExportOperation.Compression.High) < ImagingCoreAPI.getJpgQuality(IImagingCoreAPI.ExportOperation.Compression.Low));
    }
}
