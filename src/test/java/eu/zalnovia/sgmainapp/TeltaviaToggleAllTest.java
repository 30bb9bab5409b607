/*
 * Runs Robolectric tests of the TeltaviaToggleAll widget against two favourites stored in
 * teltaviaPreferences. toggle_param_id_list gives their ids in slot order, and each id maps to
 * that lamp's JSON. update runs onUpdate with a mocked AppWidgetManager, captures the RemoteViews
 * it pushes and inflates them, so the tests can read texts, visibility and icon colours. A tap is
 * checked twice: by the on_off_status written back to preferences and by the eleven bytes
 * advertised under manufacturer id 0xFFFF. The last test stores params of each device type and
 * reads back which fields that type keeps.
 */
package eu.zalnovia.sgmainapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Native graphics mode gives the widget's bitmaps real pixel values, which centre reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TeltaviaToggleAllTest {

    /**
     * A type 403 lamp that is on, at address 1a:2b, with hue 300, saturation 100 and value 100.
     * Its name is longer than a slot label shows.
     */
    private static final String LAMP = "{\"dev_type\":403,\"s_id\":\"dev_12\",\"dev_id\":12,\"name\":\"Kitchen lamp\","
            + "\"on_off_status\":true,\"lmp_address\":\"1a:2b\",\"color_value\":100,\"color_saturation\":100,"
            + "\"color_hue\":300,\"led_mode\":1,\"white_level\":50}";
    /**
     * A type 17 group that is off, at address c0:1, with no hue or saturation keys. The tap test
     * expects the address as bytes 0xc0 and 0x01, one byte per hex part.
     */
    private static final String GROUP = "{\"dev_type\":17,\"s_id\":\"grp_3\",\"dev_id\":3,\"name\":\"Garden\","
            + "\"on_off_status\":false,\"lmp_address\":\"c0:1\",\"color_value\":80,\"led_mode\":0}";

    private Context context;
    private BluetoothAdapter adapter;

    @Before
    public void storeFavourites() {
        context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the favourites are stored before any test builds the
        // widget.
        context.getSharedPreferences("teltaviaPreferences", Context.MODE_PRIVATE).edit()
                .putString("toggle_param_id_list", "dev_12,grp_3")
                .putString("dev_12", LAMP)
                .putString("grp_3", GROUP)
                .commit();
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The Bluetooth adapter is switched on in Robolectric's shadow before any tap. Its
        // advertiser shadow later gives back the last advertised data.
        shadowOf(adapter).setEnabled(true);
    }

    /** The launcher's update: returns the widget as the home screen shows it. */
    private View update() {
        AppWidgetManager manager = mock(AppWidgetManager.class);
        new TeltaviaToggleAll().onUpdate(context, manager, new int[] {1});
        ArgumentCaptor<RemoteViews> views = ArgumentCaptor.forClass(RemoteViews.class);
        // verify fails unless the widget pushed exactly one RemoteViews for a ComponentName. The
        // mock only records the call.
        verify(manager).updateAppWidget(any(ComponentName.class), views.capture());
        // apply inflates the RemoteViews into a real view tree under a FrameLayout parent, as a
        // launcher would, so findViewById and performClick work on it.
        return views.getValue().apply(context, new FrameLayout(context));
    }

    private static int centre(View widget, int id) {
        // Takes the pixel at the centre of a slot's icon as that slot's displayed colour.
        Bitmap icon = ((BitmapDrawable) ((ImageView) widget.findViewById(id)).getDrawable()).getBitmap();
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    private boolean storedOn(String id) throws Exception {
        String json = context.getSharedPreferences("teltaviaPreferences", Context.MODE_PRIVATE).getString(id, null);
        return (Boolean) ((JSONObject) new JSONParser().parse(json)).get("on_off_status");
    }

    private byte[] advertised() {
        // Returns the last advertisement's manufacturer data in TeltaviaBLEManager's order:
        // address byte 0, address byte 1, on/off, led_mode, value, saturation, hue high byte, hue
        // low byte, white_level, warm_white and cold_white.
        return shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData()
                .getManufacturerSpecificData().get(0xFFFF);
    }

    @Test
    public void updateShowsFavouritesInTheirSlots() {
        View widget = update();

        // A long name shows as its first six characters and a dot, so Kitchen lamp becomes Kitche.
        // Garden, six letters, stays whole.
        assertEquals("Kitche.", ((TextView) widget.findViewById(R.id.textView_0)).getText().toString());
        assertEquals("Garden", ((TextView) widget.findViewById(R.id.textView_1)).getText().toString());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.imageView_1).getVisibility());
        // Only two favourites are stored, so slots 2 to 4 must be GONE. Of the labels, only
        // textView_4 is checked.
        for (int id : new int[] {R.id.imageView_2, R.id.imageView_3, R.id.imageView_4, R.id.textView_4}) {
            assertEquals(View.GONE, widget.findViewById(id).getVisibility());
        }
        // hue 300, saturation 100 %, lightness 50 %: magenta when on; white when off
        assertEquals(0xFFFF00FF, centre(widget, R.id.imageView_0));
        assertEquals(0xFFFFFFFF, centre(widget, R.id.imageView_1));

        // The widget's main image opens MainActivity; getNextStartedActivity returns the intent
        // the click fired.
        widget.findViewById(R.id.imageView).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tapOnASlotTogglesTheLampOverBle() throws Exception {
        // Slot 1 holds grp_3, stored as off. idle runs the main looper so any work the click
        // posted finishes before the checks.
        update().findViewById(R.id.imageView_1).performClick();
        shadowOf(context.getMainLooper()).idle();

        assertTrue(storedOn("grp_3"));
        // The address c0:1 gives 0xc0 and 0x01, then on = 1, led_mode 0 and value 80. GROUP has no
        // saturation, hue or white levels, so every remaining byte is expected to be 0.
        assertArrayEquals(new byte[] {(byte) 0xc0, 0x01, 1, 0, 80, 0, 0, 0, 0, 0, 0}, advertised());

        // A fresh update reads the on state the first tap stored, so the second tap turns the
        // group off and sends 0 in the on/off byte.
        update().findViewById(R.id.imageView_1).performClick();
        shadowOf(context.getMainLooper()).idle();

        assertEquals(false, storedOn("grp_3"));
        assertEquals(0, advertised()[2]);
    }

    @Test
    public void storedParamsReadBackWithTheFieldsOfTheirType() throws Exception {
        // value, saturation, hue, white_level, warm_white, cold_white kept for each type
        Object[][] types = {
                {"dev_1", 401, new int[] {10, 0, 0, 0, 0, 0}}, {"grp_1", 17, new int[] {10, 0, 0, 0, 0, 0}},
                {"dev_2", 402, new int[] {10, 20, 300, 0, 0, 0}}, {"grp_2", 18, new int[] {10, 20, 300, 0, 0, 0}},
                {"dev_3", 403, new int[] {10, 20, 300, 40, 0, 0}}, {"grp_3", 19, new int[] {10, 20, 300, 40, 0, 0}},
                {"dev_4", 404, new int[] {0, 0, 0, 0, 50, 60}}, {"grp_4", 20, new int[] {0, 0, 0, 0, 50, 60}},
                {"dev_5", 405, new int[] {0, 0, 0, 0, 0, 0}}};
        // Every params object starts with all fields set, so a 0 in a row's expected array marks a
        // field the type drops. For example, type 402 keeps value 10, saturation 20 and hue 300
        // but loses white_level 40.
        for (Object[] type : types) {
            structToggleParams params = new structToggleParams();
            params.s_id = (String) type[0];
            params.deviceType = (Integer) type[1];
            params.name = "Lamp";
            params.onOffStatus = true;
            params.lmp_address = new int[] {0xab, 7};
            params.value = 10;
            params.saturation = 20;
            params.hue = 300;
            params.white_level = 40;
            params.warm_white = 50;
            params.cold_white = 60;
            params.led_mode = 2;
            // storeToggleParams is private, so it is called through reflection with explicit
            // parameter types.
            ReflectionHelpers.callInstanceMethod(new TeltaviaToggleAll(), "storeToggleParams",
                    ClassParameter.from(Context.class, context), ClassParameter.from(structToggleParams.class, params));
            String json = context.getSharedPreferences("teltaviaPreferences", Context.MODE_PRIVATE).getString(params.s_id, null);

            // printJsonObject rebuilds params from the JSON that storeToggleParams wrote under the
            // s_id key.
            structToggleParams read = TeltaviaToggleAll.printJsonObject((JSONObject) new JSONParser().parse(json));

            // dev_ rows use types 401 to 405 and grp_ rows 17 to 20. Each grp_ row expects the
            // same fields as the dev_ row beside it, e.g. 17 like 401.
            assertEquals(params.s_id, type[1], read.deviceType);
            assertArrayEquals(params.s_id, (int[]) type[2],
                    new int[] {read.value, read.saturation, read.hue, read.white_level, read.warm_white, read.cold_white});
            // led_mode 2 survives the round trip for every type except 405, which reads back 0.
            assertEquals(params.s_id, read.deviceType == 405 ? 0 : 2, read.led_mode);
            // The address {0xab, 7} must come back as the same two ints.
            assertArrayEquals(params.lmp_address, read.lmp_address);
            assertTrue(read.onOffStatus);
        }
    }
}
