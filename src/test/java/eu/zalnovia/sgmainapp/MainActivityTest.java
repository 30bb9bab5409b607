/*
 * Runs Robolectric tests of how MainActivity handles the intent it is started with. A launcher
 * intent loads the Cordova page from the bundled assets and copies nothing. A VIEW intent for a
 * file: or content: URI makes the activity copy that file to internal.config.lap in its external
 * files directory. SharingProvider serves one file through a content provider so the content:
 * route can be tested. writeConfig always writes the same CONFIG bytes, so each copy is checked
 * byte for byte. The last test hands the intent to an activity that is already running.
 */
package eu.zalnovia.sgmainapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final byte[] CONFIG = "{\"lamps\":[1,2,3]}".getBytes(StandardCharsets.UTF_8);

    /** Stands for another app sharing a config file by content: URI. */
    public static class SharingProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself. Each test sets it before the
         * activity touches the URI, and query throws a NullPointerException if it is still null.
         */
        static File shared;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection and selection: every query gives one row whose only column,
         * DISPLAY_NAME, holds the shared file's name.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {shared.getName()});
            return cursor;
        }
        /**
         * Every URI opens the same shared file read-only, whatever mode is asked for.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(shared, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "application/octet-stream"; }
        /**
         * The provider takes no writes: insert returns null, and delete and update report zero
         * rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static Intent view(Uri uri) {
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * The copy always goes to this fixed name whatever the source was called, so shared.lap lands
     * as internal.config.lap.
     */
    private static File copied(MainActivity activity) {
        return new File(activity.getExternalFilesDir(null), "internal.config.lap");
    }

    private static File writeConfig(File dir) throws Exception {
        File file = new File(dir, "shared.lap");
        Files.write(file.toPath(), CONFIG);
        return file;
    }

    @Test
    public void launcherStartLoadsTheCordovaLaunchPage() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        // With a launcher intent the Cordova view loads index.html from the bundled www assets.
        // The URL is read through Robolectric's WebView shadow.
        assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) appView.getView()).getLastLoadedUrl());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // A plain launch carries no URI, so no config copy may appear.
        assertFalse(copied(activity).exists());

        // The same launcher intent with cdvStartInBackground set to true must leave the task moved
        // to the back once setup is done.
        Intent background = new Intent(launch).putExtra("cdvStartInBackground", true);
        assertTrue(shadowOf(Robolectric.buildActivity(MainActivity.class, background).setup().get()).isTaskMovedToBack());
    }

    @Test
    public void contentUriFromAnotherAppIsCopied() throws Exception {
        // Writes the config in a temp folder that plays another app's storage, then registers
        // SharingProvider under the authority the content: URI names. Both must happen before the
        // activity is built, because it reads the URI during setup.
        SharingProvider.shared = writeConfig(Files.createTempDirectory("other-app").toFile());
        Robolectric.setupContentProvider(SharingProvider.class, "eu.zalnovia.test.share");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                view(Uri.parse("content://eu.zalnovia.test.share/shared.lap"))).setup().get();

        // The copy must equal the shared bytes exactly, not just exist.
        assertArrayEquals(CONFIG, Files.readAllBytes(copied(activity).toPath()));
    }

    @Test
    public void fileUriIsCopiedUnlessInsideTheAppDataDir() throws Exception {
        File outside = writeConfig(Files.createTempDirectory("downloads").toFile());
        // A file: URI in a temp folder outside the app's data dir must be copied.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, view(Uri.fromFile(outside))).setup().get();
        assertArrayEquals(CONFIG, Files.readAllBytes(copied(activity).toPath()));

        // Deletes the first copy so the next assertion shows the second activity wrote nothing.
        // Both activities run in the same app, so copied(activity) still names the path the second
        // one would write.
        copied(activity).delete();
        // shared.lap sits directly under dataDir, so this URI points inside the app's own data and
        // must not be copied.
        File inside = writeConfig(new File(activity.getApplicationInfo().dataDir));
        Robolectric.buildActivity(MainActivity.class, view(Uri.fromFile(inside))).setup();
        assertFalse(copied(activity).exists());
    }

    @Test
    public void runningActivityCopiesANewlyOpenedFile() throws Exception {
        // The activity is first started with no intent data, as from the launcher, and only later
        // gets a VIEW intent while it runs.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        File outside = writeConfig(Files.createTempDirectory("downloads").toFile());

        // newIntent delivers the intent through onNewIntent, so the copy must happen there and not
        // only during onCreate.
        controller.newIntent(view(Uri.fromFile(outside)));

        assertArrayEquals(CONFIG, Files.readAllBytes(copied(controller.get()).toPath()));
    }
}
