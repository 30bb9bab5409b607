package eu.zalnovia.sgmainapp;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    /**
     * Get content name from content provider
     * @param cr Content resolver
     * @param refUri Content Uri
     * @return File name
     */
    private String getContentName(ContentResolver cr, Uri refUri)
    {
        String name = null;
        Cursor cursor = cr.query(refUri, null, null, null, null);
        if (cursor == null)
            return null;
        if (cursor.moveToFirst()) {
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex >= 0)
                name = cursor.getString(nameIndex);
        }
        cursor.close();
        return name;
    }

    /**
     * Check whether a file Uri points into the application's own data directory
     * @param fileUri File Uri
     * @return true if the file lies inside the application's data directory
     */
    private boolean isInsideAppDataDir(Uri fileUri)
    {
        String path = fileUri.getPath();
        if (path == null)
            return true;
        try {
            String filePath = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Convert input stream to file
     * @param in Input stream from which the incoming file will be read
     * @param destFile Destination file
     */
    private void InputStreamToFile(InputStream in, String destFile)
    {
        try (InputStream input = in; OutputStream out = new FileOutputStream(new File(destFile)))
        {
            byte[] buf = new byte[1024];
            int len;
            while ((len = input.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        }
        catch (Exception e)
        {
            Log.e("MainActivity", "InputStreamToFile exception: " + e.getMessage());
        }
    }

    /**
     * Invoked when a new intent is delivered to the running activity
     * @param intent Intent
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        String action = intent.getAction();

        Log.v("TeltaviaFileOpener", "App is resumed " + action + " " + intent.getDataString());

        if (action != null)
        {
            // Only move forward with opening the URI if action was set to view
            if (action.compareTo(Intent.ACTION_VIEW) == 0) {

                // Content Uri's schema
                String scheme = intent.getScheme();

                // Content access
                ContentResolver resolver = getContentResolver();

                // Content type is content, thus we need to read the data
                // We are assuming that the data is a config file for Teltavia
                if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                    Uri uri = intent.getData();
                    String name = getContentName(resolver, uri);

                    Log.v("TeltaviaFileOpener", "Content intent detected: " + action + " : " + intent.getDataString() + " : " + intent.getType() + " : " + name + " : " + getExternalFilesDir(null));
                    try {
                        InputStream input = resolver.openInputStream(uri);
                        InputStreamToFile(input, getExternalFilesDir(null) + "/internal.config.lap");
                    } catch (FileNotFoundException e) {
                    }

                } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                    Uri uri = intent.getData();
                    String name = uri.getLastPathSegment();

                    Log.v("TeltaviaFileOpener", "File intent detected: " + action + " : " + intent.getDataString() + " : " + intent.getType() + " : " + name);
                    if (!isInsideAppDataDir(uri)) {
                        try {
                            InputStream input = resolver.openInputStream(uri);
                            InputStreamToFile(input, getExternalFilesDir(null) + "/internal.config.lap");
                        } catch (FileNotFoundException e) {
                        }
                    }

                }
            }
        }

        super.onResume();
    }

    /**
     * Function invoked on activity creation
     * @param savedInstanceState Saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Our App can potentially be used to read config files from the outside
        // Thus, we need to check action parameter of the created intent to figure out
        // If we need to read and deal with provided config file
        Intent i_main = getIntent();
        String action = i_main.getAction();

        Log.v("TeltaviaFileOpener", "App is woken up");

        // Intent that woke up our app has action, we are currently only interested in the
        // action set to android.intent.action.VIEW
        // This is when Android is instructed to open a file that is associated with this
        // application
        if (action != null)
            if (action.compareTo(Intent.ACTION_VIEW) == 0)
            {
                // Content Uri's schema
                String scheme = i_main.getScheme();

                // Content access
                ContentResolver resolver = getContentResolver();

                // Content type is content, thus we need to read the data
                // We are assuming that the data is a config file for Teltavia
                if (ContentResolver.SCHEME_CONTENT.equals(scheme))
                {
                    Uri uri = i_main.getData();
                    String name = getContentName(resolver, uri);

                    Log.v("TeltaviaFileOpener", "Content intent detected: " + action + " : " + i_main.getDataString() + " : " + i_main.getType() + " : " + name + " : " + getExternalFilesDir(null));
                    try {
                        InputStream input = resolver.openInputStream(uri);
                        InputStreamToFile(input, getExternalFilesDir(null) + "/internal.config.lap");
                    } catch (FileNotFoundException e) { }

                }
                else if (ContentResolver.SCHEME_FILE.equals(scheme))
                {
                    Uri uri = i_main.getData();
                    String name = uri.getLastPathSegment();

                    Log.v("TeltaviaFileOpener", "File intent detected: " + action + " : " + i_main.getDataString() + " : " + i_main.getType() + " : " + name);
                    if (!isInsideAppDataDir(uri)) {
                        try {
                            InputStream input = resolver.openInputStream(uri);
                            InputStreamToFile(input, getExternalFilesDir(null) + "/internal.config.lap");
                        } catch (FileNotFoundException e) { }
                    }

                }
            }

        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        loadUrl(launchUrl);
    }
}
