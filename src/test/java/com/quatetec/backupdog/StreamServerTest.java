package com.quatetec.backupdog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatetec.backupdog.module.FileManager;
import com.quatetec.backupdog.service.PlayMediaFileService;
import com.quatetec.backupdog.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.DataInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import device.DeviceStandIn;

/** The in-app stream server, which serves the device's SMB files over HTTP, and the image viewer on it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamServerTest {

    private DeviceStandIn device;
    private File album;

    @Before
    public void setUp() throws Exception {
        device = new DeviceStandIn().start().startSmb();
        TestSupport.useDevice(device);
        CustomApplication.getConnectionSettings().username = DeviceStandIn.DEFAULT_SMB_USER;
        CustomApplication.getConnectionSettings().password = DeviceStandIn.DEFAULT_SMB_PASSWORD;
        album = new File(device.getHddFolder(), "DCIM");
        album.mkdirs();
        // Zeroed so the wait below sees the port published by this service, not one left from an
        // earlier test.
        FileUtils.serverPort = 0;
        Robolectric.buildService(PlayMediaFileService.class).create();
        assertTrue(TestSupport.idleUntil(() -> FileUtils.serverPort != 0, 5000));
    }

    @After
    public void tearDown() {
        TestSupport.resetApp();
        device.stop();
    }

    @Test
    public void smbPhotoLoadsInViewerThroughStreamServerWithProgress() throws Exception {
        // A 64 by 48 JPEG; a drawable width of 64 in the viewer shows the real image was decoded.
        Files.write(new File(album, "p.jpg").toPath(), MediaExplorerTest.jpegBytes(64, 48));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageCollectionActivity.class);
        intent.putStringArrayListExtra("image_path_list",
                new ArrayList<>(Collections.singletonList("smb://127.0.0.1/" + DeviceStandIn.HDD_ID + "/DCIM/p.jpg")));
        ImageCollectionActivity viewer = Robolectric.buildActivity(ImageCollectionActivity.class, intent).setup().get();
        View page = ((ViewPager) viewer.findViewById(R.id.viewPager)).getChildAt(0);

        // The loading bar being gone marks the end of the download, after which the progress text
        // must read 100%.
        assertTrue(TestSupport.idleUntil(() -> page.findViewById(R.id.progressBar_loading_image).getVisibility() == View.GONE, 20000));
        assertEquals("100%", ((TextView) page.findViewById(R.id.textView_progress)).getText().toString());
        assertEquals(64, ((ImageView) page.findViewById(R.id.photoView)).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void answersSmbFileWithLengthAndTypeAndErrorsOtherwise() throws Exception {
        byte[] song = new byte[100000];
        // A nonzero last byte makes a truncated or zero-filled body differ from the file.
        song[99999] = 7;
        Files.write(new File(album, "song.mp3").toPath(), song);
        Files.write(new File(album, "empty.mp3").toPath(), new byte[0]);
        FileManager files = new FileManager();
        String folder = "smb://127.0.0.1/" + DeviceStandIn.HDD_ID + "/DCIM/";

        HttpURLConnection ok = get(files.toProxyUrl(folder + "song.mp3"));
        assertEquals(200, ok.getResponseCode());
        assertEquals("audio/x-mpeg", ok.getContentType());
        assertEquals(song.length, ok.getContentLengthLong());
        byte[] body = new byte[song.length];
        try (DataInputStream in = new DataInputStream(ok.getInputStream())) {
            in.readFully(body);
            // The stream must end right after song.length bytes, so no extra data follows.
            assertEquals(-1, in.read());
        }
        assertArrayEquals(song, body);
        assertEquals(404, get(files.toProxyUrl(folder + "missing.mp3")).getResponseCode());
        // An empty file answers 404, just like a missing one.
        assertEquals(404, get(files.toProxyUrl(folder + "empty.mp3")).getResponseCode());
        // A path not built by toProxyUrl, even one naming the same file, also gets 404.
        assertEquals(404, get("http://127.0.0.1:" + FileUtils.serverPort + "/sda1/DCIM/song.mp3").getResponseCode());
    }

    private static HttpURLConnection get(String url) throws Exception {
        return (HttpURLConnection) new URL(url).openConnection();
    }
}
