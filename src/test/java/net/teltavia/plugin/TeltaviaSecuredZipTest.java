/*
 * Runs Robolectric tests of the TeltaviaSecuredZip Cordova plugin, fetched from the plugin manager
 * of a started MainActivity. exec wraps filePath, password and fileDestination into one JSON
 * string inside a JSONArray, as the web page sends them. The callback keeps the last PluginResult
 * so assertAnswered can check its status, keep-callback flag and message. The cases cover an
 * AES-encrypted zip and its unzip, an archive whose entry would escape the target folder, zipping
 * a missing file and requests the plugin refuses.
 */
package net.teltavia.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import eu.zalnovia.sgmainapp.MainActivity;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TeltaviaSecuredZipTest {

    private static final byte[] CONFIG = "{\"lamps\":[1,2,3]}".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CordovaPlugin plugin;
    private PluginResult result;
    /**
     * Keeps only the last result. The web view passed as null is not reached through
     * sendPluginResult, because that method is overridden here.
     */
    private final CallbackContext callback = new CallbackContext("TeltaviaSecuredZip1", null) {
        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
        }
    };

    @Before
    public void loadPluginAsCordovaDoes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        // The plugin is looked up by its service name in the activity's own plugin manager, so it
        // is set up as in the running app rather than built by hand.
        plugin = appView.getPluginManager().getPlugin("TeltaviaSecuredZip");
    }

    /** Calls the plugin with the one JSON string argument that JavaScript sends. */
    private boolean exec(String action, String filePath, String password, String fileDestination) throws JSONException {
        // The plugin receives args[0] as a string of JSON, not as a JSONObject, so the request is
        // turned into text before it is put in the array.
        JSONObject request = new JSONObject().put("filePath", filePath).put("password", password)
                .put("fileDestination", fileDestination);
        return plugin.execute(action, new JSONArray().put(request.toString()), callback);
    }

    private void assertAnswered(String key, String value) throws JSONException {
        // Status is compared by ordinal because getStatus returns an int. "success" must come with
        // OK and any other value with ERROR.
        assertEquals(("success".equals(value) ? PluginResult.Status.OK : PluginResult.Status.ERROR).ordinal(), result.getStatus());
        // Both success and error answers keep the callback open.
        assertTrue(result.getKeepCallback());
        // The message is a JSON object keyed by the operation, e.g. "zipping" mapped to "success".
        assertEquals(value, new JSONObject(result.getMessage()).getString(key));
    }

    @Test
    public void zipsAFileWithAPasswordThenUnzipsIt() throws Exception {
        File config = folder.newFile("internal.config.lap");
        Files.write(config.toPath(), CONFIG);
        File archive = folder.newFile("config.zip");
        // The destination already holds other bytes, so the checks below also cover zipping over
        // an existing file.
        Files.write(archive.toPath(), "an earlier archive".getBytes(StandardCharsets.UTF_8));

        assertTrue(exec("secureZipFile", "file://" + config, "s3cret", "file://" + archive));
        assertAnswered("zipping", "success");
        ZipFile zip = new ZipFile(archive);
        assertTrue(zip.isEncrypted());
        // The single entry must be AES-encrypted, not merely flagged as encrypted.
        assertEquals(Zip4jConstants.ENC_METHOD_AES, ((FileHeader) zip.getFileHeaders().get(0)).getEncryptionMethod());
        assertEquals(1, zip.getFileHeaders().size());
        // The entry is stored under the file's bare name, without its folders.
        assertEquals("internal.config.lap", ((FileHeader) zip.getFileHeaders().get(0)).getFileName());

        File out = folder.newFolder("out");
        assertTrue(exec("secureUnzipFile", archive.getPath(), "s3cret", out.getPath()));
        assertAnswered("unzipping", "success");
        // Unzipping with the same password must restore the original bytes under out.
        assertArrayEquals(CONFIG, Files.readAllBytes(new File(out, "internal.config.lap").toPath()));
    }

    @Test
    public void archiveWithAnEscapingEntryWritesNothing() throws Exception {
        File archive = folder.newFile("evil.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            // The second entry, ../x, would land in the folder root beside out if written as
            // named.
            for (String name : new String[] {"inside.lap", "../x"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(CONFIG);
                zip.closeEntry();
            }
        }
        File out = folder.newFolder("out");

        // The archive is made with plain java.util.zip, so it is unencrypted even though a
        // password is sent.
        exec("secureUnzipFile", archive.getPath(), "s3cret", out.getPath());

        assertAnswered("unzipping", "error");
        // Nothing may be extracted at all: even the harmless inside.lap must not be left in out.
        assertEquals(0, out.list().length);
        assertFalse(new File(folder.getRoot(), "x").exists());
    }

    @Test
    public void failedZippingIsAnsweredAsError() throws Exception {
        // The source file doesn't exist, so zipping must fail and answer through the callback with
        // "error".
        exec("secureZipFile", new File(folder.getRoot(), "missing.lap").getPath(), "s3cret", folder.getRoot() + "/config.zip");

        assertAnswered("zipping", "error");
    }

    @Test
    public void unknownActionAndIncompleteRequestAreRefused() throws Exception {
        // For an action it doesn't know, execute returns false instead of answering through the
        // callback.
        assertFalse(exec("secureDelete", "a", "b", "c"));
        // This request lacks the password key. execute must throw JSONException, and the empty
        // catch is where the test passes.
        JSONArray noPassword = new JSONArray().put(new JSONObject().put("filePath", "a").put("fileDestination", "c").toString());
        try {
            plugin.execute("secureZipFile", noPassword, callback);
            throw new AssertionError("a request without password was accepted");
        } catch (JSONException expected) {
        }
    }
}
