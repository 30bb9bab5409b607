package eu.zalnovia.sgmainapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app here as Android launches it (Robolectric stands for the device), or with a VIEW
 * intent on the file named by -Dlap=FILE. Not a test: it is run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        String lap = System.getProperty("lap");
        Intent intent = (lap == null) ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(lap).getAbsoluteFile()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        System.out.println("Cordova loaded " + shadowOf((WebView) appView.getView()).getLastLoadedUrl());
        File config = new File(activity.getExternalFilesDir(null), "internal.config.lap");
        System.out.println(config.exists() ? "Config file written to " + config + " (" + config.length() + " bytes)"
                : "No config file written");
    }
}
