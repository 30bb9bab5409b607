/*
 * Runs Robolectric tests of DFUUpdate against a DFUServer on a free loopback port, serving a
 * temporary releases folder with two lamp firmware zips of the sg series. Each test builds a
 * DFUUpdate from a DFUConfig aimed at that server, and the server is stopped after every test.
 */
package net.teltavia.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import dfu.DFUServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DFUUpdateTest {

    private static final byte[] LATEST = "firmware 1.10.0".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DFUServer server;

    @Before
    public void startServer() throws Exception {
        // The layout is releases/serie/type/version.zip. 1.10.0 must win over 1.9.2, which holds
        // only when versions are compared part by part as numbers, since as text 1.9.2 sorts after
        // 1.10.0.
        File releases = folder.newFolder("releases", "sg", "lamp");
        Files.write(new File(releases, "1.9.2.zip").toPath(), "firmware 1.9.2".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(releases, "1.10.0.zip").toPath(), LATEST);
        // Port 0 lets the system pick a free port, which getPort reads back.
        server = new DFUServer(0, new File(folder.getRoot(), "releases").toPath());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private DFUConfig config(int apiVersion) {
        return new DFUConfig("http", "127.0.0.1", server.getPort(), apiVersion);
    }

    @Test
    public void newClientHoldsTheServerToken() throws Exception {
        // The constructor already fetches a token, which must be 32 lowercase hex digits.
        assertTrue(new DFUUpdate(config(1)).getToken().matches("[0-9a-f]{32}"));
    }

    @Test
    public void latestFirmwareUrlServesTheHighestVersion() throws Exception {
        DFUUpdate update = new DFUUpdate(config(1));

        String url = update.getZipFileUrl("sg", "lamp");

        // The URL is the v1 files endpoint followed by the file id DFUUpdate kept from the release
        // lookup, and downloading it must give the 1.10.0 bytes.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/api/dfu/v1/files/" + update.getFileId(), url);
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(LATEST, in.readAllBytes());
        }
    }

    @Test
    public void unknownReleaseAndUnservedApiVersionRaise() throws Exception {
        DFUUpdate update = new DFUUpdate(config(1));
        try {
            // There is no socket folder, so the server answers 404 and getZipFileUrl must raise
            // DFUUpdateException.
            update.getZipFileUrl("sg", "socket");
            fail("an unknown type gave a URL");
        } catch (DFUUpdateException expected) {
        }
        try {
            // The server answers only under /api/dfu/v1, so a client set to version 2 must already
            // fail in its constructor.
            new DFUUpdate(config(2));
            fail("API version 2 gave a token");
        } catch (DFUUpdateException expected) {
        }
    }
}
