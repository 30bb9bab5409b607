/*
 * Home-screen widget that shows saved lights and groups as toggle buttons and switches them over
 * BLE when tapped. Each entry is kept in the shared "teltaviaPreferences" store as a JSON string
 * under its s_id. A comma-separated list of s_ids stored under TOGGLE_PARAM_ID_LIST gives their
 * order. onUpdate reads that list through loadControlCommands, fills the numbered image and text
 * slots, and gives each slot a broadcast whose action is the entry's s_id. onReceive matches that
 * action back to an entry, inverts its on/off flag, sends the command through TeltaviaBLEManager,
 * writes the entry back and redraws.
 */
package eu.zalnovia.sgmainapp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class TeltaviaToggleAll extends AppWidgetProvider {

    TeltaviaUtils utils = new TeltaviaUtils();
    /**
     * Sends the on/off command for the entry toggled in onReceive.
     */
    TeltaviaBLEManager bleManager = new TeltaviaBLEManager();

    /**
     * Filled by loadControlCommands on each onUpdate and onReceive. It is left as it was when the
     * stored id list is missing or empty, and stays null until a non-empty list has been loaded.
     */
    private ArrayList<structToggleParams> toggleParamsList;
    private boolean freeWidgetUpdate = false;


    private static final String ACTION_TOGGLE_STATE_CHANGED = "net.teltavia.widget_adv.TOGGLE_STATE_CHANGED";
    private static final String LOG = "TeltaviaToggleAll";
    /**
     * Same preferences file name as in TeltaviaUtils; both the per-entry JSON strings and the id
     * list live there.
     */
    public static final String PREFS_NAME = "teltaviaPreferences";

    /**
     * Key of the comma-separated s_id list, e.g. "dev_1,grp_2", whose order sets which slot each
     * entry takes.
     */
    private static final String TOGGLE_PARAM_ID_LIST = "toggle_param_id_list";
    private static final String TOGGLE_STATE ="toggle_state";
    /**
     * Passed as the widget-id extra on toggle broadcasts and to super.onUpdate in place of the ids
     * the framework supplies.
     */
    private static final int widgetID = 6543;
    private final int MAX_NUM_OF_FAVORITS = 6;


    /**
     * Case-insensitive substring test, so "DEV_7" and "x_dev_7" both match. Callers test this
     * before isItemAGroup, so an id containing both markers is treated as a device. The id must
     * not be null.
     */
    private static boolean isItemADevice(String item_uid) {
        if (item_uid.toLowerCase().contains("dev_")) {
            return true;
        }
        else
            return false;
    }

    /**
     * Same substring test for the "grp_" marker.
     */
    private static boolean isItemAGroup(String item_uid) {
        if (item_uid.toLowerCase().contains("grp_")) {
            return true;
        }
        else
            return false;
    }

    /**
     * Serializes one entry to JSON and saves it under its s_id, replacing any earlier entry with
     * that id. Every entry gets its type, ids, name, on/off flag and address. The colour fields
     * added depend on the device type code (401 to 404) or group type code (17 to 20); any other
     * code keeps only the common fields. commit() writes synchronously, and the method always
     * returns true.
     */
    @SuppressWarnings("unchecked")
    private boolean storeToggleParams(final Context context, final structToggleParams sToggleParams) {
        JSONObject obj = new JSONObject();
        obj.put("dev_type", new Integer(sToggleParams.deviceType));
        obj.put("s_id", sToggleParams.s_id);
        obj.put("dev_id", sToggleParams.dev_id);
        obj.put("name", sToggleParams.name);
        obj.put("on_off_status", new Boolean(sToggleParams.onOffStatus));

        // Stores the two address ints as lowercase hex joined by a colon, e.g. {26, 43} becomes
        // "1a:2b" and the default {255, 255} becomes "ff:ff". printJsonObject splits on the colon
        // and parses with radix 16 to reverse this.
        String converted_lmp_address = Integer.toHexString(sToggleParams.lmp_address[0]) + ":" + Integer.toHexString(sToggleParams.lmp_address[1]);
        obj.put("lmp_address", converted_lmp_address);

        if (isItemADevice(sToggleParams.s_id)) {
            switch (sToggleParams.deviceType) {
                case 401:
                    obj.put("color_value", new Integer(sToggleParams.value));
                    obj.put("led_mode", new Integer(sToggleParams.led_mode));
                    break;
                case 402:
                    obj.put("color_value", new Integer(sToggleParams.value));
                    obj.put("color_saturation", new Integer(sToggleParams.saturation));
                    obj.put("color_hue", new Integer(sToggleParams.hue));
                    obj.put("led_mode", new Integer(sToggleParams.led_mode));
                    break;
                case 403:
                    obj.put("color_value", new Integer(sToggleParams.value));
                    obj.put("color_saturation", new Integer(sToggleParams.saturation));
                    obj.put("color_hue", new Integer(sToggleParams.hue));
                    obj.put("led_mode", new Integer(sToggleParams.led_mode));
                    obj.put("white_level", new Integer(sToggleParams.white_level));
                    break;
                case 404:
                    obj.put("warm_white", new Integer(sToggleParams.warm_white));
                    obj.put("cold_white", new Integer(sToggleParams.cold_white));
                    obj.put("led_mode", new Integer(sToggleParams.led_mode));
                    break;
                default:
                    break;
            }
        }
        else if (isItemAGroup(sToggleParams.s_id)) {
            // Group codes 17, 18, 19 and 20 store the same field sets as device codes 401, 402,
            // 403 and 404 in that order; the last case needs no break.
            switch (sToggleParams.deviceType) {
                case 17:
                    obj.put("color_value", new Integer(sToggleParams.value));
                    obj.put("led_mode", new Integer(sToggleParams.led_mode));
                    break;
                case 18:
                    obj.put("color_value", new Integer(sToggleParams.value));
                    obj.put("color_saturation", new Integer(sToggleParams.saturation));
                    obj.put("color_hue", new Integer(sToggleParams.hue));
                    obj.put("led_mode", new Integer(sToggleParams.led_mode));
                    break;
                case 19:
                    obj.put("color_value", new Integer(sToggleParams.value));
                    obj.put("color_saturation", new Integer(sToggleParams.saturation));
                    obj.put("color_hue", new Integer(sToggleParams.hue));
                    obj.put("led_mode", new Integer(sToggleParams.led_mode));
                    obj.put("white_level", new Integer(sToggleParams.white_level));
                    break;
                case 20:
                    obj.put("warm_white", new Integer(sToggleParams.warm_white));
                    obj.put("cold_white", new Integer(sToggleParams.cold_white));
                    obj.put("led_mode", new Integer(sToggleParams.led_mode));
            }
        }

        //get a handle to shared preferences
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(sToggleParams.s_id, obj.toString());
        prefsEditor.commit();
        return true;
    }

    /**
     * Rebuilds an entry from the JSON written by storeToggleParams. json-simple returns whole
     * numbers as Long and decimals as Double. Fixed integer fields are therefore cast from Long,
     * while colour fields go through Double.valueOf(toString()), which accepts either form, e.g.
     * 40 or 40.0 both give 40. Without a dev_type key the result keeps the structToggleParams
     * defaults. A key that the chosen case reads but that is missing causes an exception rather
     * than a default.
     */
    @SuppressWarnings("unchecked")
    public static structToggleParams printJsonObject(JSONObject jsonObj) {
        structToggleParams temp_button_params = new structToggleParams();
        int current_device_type = -1;

        if (jsonObj.get("dev_type") != null) {
            // The type code selects which optional fields are read below, mirroring the switch in
            // storeToggleParams.
            current_device_type = ((Long)jsonObj.get("dev_type")).intValue();
            temp_button_params.deviceType = current_device_type;
            temp_button_params.s_id = (String) jsonObj.get("s_id");
            temp_button_params.dev_id = ((Long) jsonObj.get("dev_id")).intValue();
            temp_button_params.name = (String) jsonObj.get("name");

            String converted_lmp_address = (String)jsonObj.get("lmp_address");
            // Expects the "hi:lo" form written by storeToggleParams; a stored value without a
            // colon makes val[1] fail.
            String val[] = converted_lmp_address.split(":");
            Log.d(LOG, val[0]);
            Log.d(LOG, val[1]);

            temp_button_params.lmp_address[0] = Integer.parseInt(val[0], 16);
            temp_button_params.lmp_address[1] = Integer.parseInt(val[1], 16);
            temp_button_params.onOffStatus = (Boolean) jsonObj.get("on_off_status");

            if (isItemADevice(temp_button_params.s_id)) {
                switch (current_device_type) {
                    case 401:
                        Log.d(LOG, jsonObj.get("color_value").getClass().getName());
                        temp_button_params.value =  Double.valueOf(jsonObj.get("color_value").toString()).intValue();
                        temp_button_params.led_mode = ((Long) jsonObj.get("led_mode")).intValue();
                        break;
                    case 402:
                        Log.d(LOG, jsonObj.get("color_value").getClass().getName());
                        temp_button_params.value =  Double.valueOf(jsonObj.get("color_value").toString()).intValue();
                        temp_button_params.saturation =  Double.valueOf(jsonObj.get("color_saturation").toString()).intValue();
                        temp_button_params.hue =  Double.valueOf(jsonObj.get("color_hue").toString()).intValue();
                        temp_button_params.led_mode = ((Long) jsonObj.get("led_mode")).intValue();
                        break;
                    case 403:
                        Log.d(LOG, "Value : " + (Double.valueOf(jsonObj.get("color_value").toString())).intValue());
                        temp_button_params.value =  Double.valueOf(jsonObj.get("color_value").toString()).intValue();
                        temp_button_params.saturation =  Double.valueOf(jsonObj.get("color_saturation").toString()).intValue();
                        temp_button_params.hue =  Double.valueOf(jsonObj.get("color_hue").toString()).intValue();
                        temp_button_params.white_level =  Double.valueOf(jsonObj.get("white_level").toString()).intValue();
                        temp_button_params.led_mode = ((Long) jsonObj.get("led_mode")).intValue();
                        break;
                    case 404:
                        temp_button_params.warm_white =  Double.valueOf(jsonObj.get("warm_white").toString()).intValue();
                        temp_button_params.cold_white =  Double.valueOf(jsonObj.get("cold_white").toString()).intValue();
                        temp_button_params.led_mode = ((Long) jsonObj.get("led_mode")).intValue();
                        break;
                    default:
                        break;
                }
            }
            else if (isItemAGroup(temp_button_params.s_id)) {
                switch (current_device_type) {
                    case 17:
                        Log.d(LOG, "Value : " + (Double.valueOf(jsonObj.get("color_value").toString())).intValue());
                        temp_button_params.value =  Double.valueOf(jsonObj.get("color_value").toString()).intValue();
                        temp_button_params.led_mode = ((Long) jsonObj.get("led_mode")).intValue();
                        break;
                    case 18:
                        Log.d(LOG, "Value : " + (Double.valueOf(jsonObj.get("color_value").toString())).intValue());
                        temp_button_params.value =  Double.valueOf(jsonObj.get("color_value").toString()).intValue();
                        temp_button_params.saturation =  Double.valueOf(jsonObj.get("color_saturation").toString()).intValue();
                        temp_button_params.hue =  Double.valueOf(jsonObj.get("color_hue").toString()).intValue();
                        temp_button_params.led_mode = ((Long) jsonObj.get("led_mode")).intValue();
                        break;
                    case 19:
                        Log.d(LOG, "Value : " + (Double.valueOf(jsonObj.get("color_value").toString())).intValue());
                        temp_button_params.value =  Double.valueOf(jsonObj.get("color_value").toString()).intValue();
                        temp_button_params.saturation =  Double.valueOf(jsonObj.get("color_saturation").toString()).intValue();
                        temp_button_params.hue =  Double.valueOf(jsonObj.get("color_hue").toString()).intValue();
                        temp_button_params.white_level =  Double.valueOf(jsonObj.get("white_level").toString()).intValue();
                        temp_button_params.led_mode = ((Long) jsonObj.get("led_mode")).intValue();
                        break;
                    case 20:
                        temp_button_params.warm_white =  Double.valueOf(jsonObj.get("warm_white").toString()).intValue();
                        temp_button_params.cold_white =  Double.valueOf(jsonObj.get("cold_white").toString()).intValue();
                        temp_button_params.led_mode = ((Long) jsonObj.get("led_mode")).intValue();
                }
            }
        }

        // Prints every top-level key to standard output and walks nested objects the same way. The
        // values returned by the nested calls are not kept, so only top-level fields end up in the
        // result.
        Iterator<String> keys = jsonObj.keySet().iterator();
        while(keys.hasNext()){
            String key = keys.next();
            Object value = jsonObj.get(key);
            System.out.println("key: "+ key + " value: " + value);

            if (value instanceof JSONObject) {
                printJsonObject((JSONObject)value);
            }
        }
        return temp_button_params;
    }

    /**
     * Loads the JSON saved under p_s_id and decodes it. Returns null when nothing is stored for
     * that id or when the text does not parse, so callers must skip null.
     */
    private structToggleParams getToggleParams(final Context context, String p_s_id) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String jsonData = prefs.getString(p_s_id, null);
        if (jsonData != null) {
            Log.d(LOG, jsonData);

            structToggleParams p = null;
            JSONParser parser = new JSONParser();
            try {
                Object obj = parser.parse(jsonData);
                JSONObject jsonObject = (JSONObject) obj;
                p = printJsonObject(jsonObject);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return p;
        }
        else
            Log.d(LOG, "no module present");
        return null;
    }

    // Stores the id list as a comma-separated string
    private boolean storeCommandIDList(final Context context, ArrayList<String> p_idList) {
        boolean retVal = true; // store anyway

        String idList = TextUtils.join(",", p_idList);
        //get a handle to shared preferences
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        //write comma-separated list to shared preferences
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(TOGGLE_PARAM_ID_LIST, idList);
        prefsEditor.commit();

        return retVal;
    }

    /**
     * Returns null when the list was never stored. An empty stored string splits into a
     * one-element list holding "", which then finds no entry.
     */
    private ArrayList<String> getCommandIDList(final Context context) {
        ArrayList<String> idList = null;

        //load comma-separated list from shared preferences
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String jsonData = prefs.getString(TOGGLE_PARAM_ID_LIST, null);

        if (jsonData != null) {
            Log.d(LOG, jsonData);
            idList = new ArrayList<>(Arrays.asList(jsonData.split(",")));
        }

        return idList;
    }


    /**
     * Rebuilds toggleParamsList from scratch in id-list order and drops ids that have no readable
     * entry, so later entries move up into the freed slot numbers.
     */
    private void loadControlCommands(final Context context) {
        ArrayList<String> idList = getCommandIDList(context);

        if (idList != null && idList.size() != 0) {
            for (String string : idList) {
                Log.d(LOG, "Modules available :" + string);
            }
            Log.d(LOG, "Loading current buttons list");
            structToggleParams toggle_param;

            // A new list is built on each call, so changes written to preferences elsewhere show
            // up the next time it runs.
            toggleParamsList = new ArrayList<>();
            for (String id : idList) {
                toggle_param = getToggleParams(context, id);
                if (toggle_param != null)
                    toggleParamsList.add(toggle_param);
            }
        }
    }

    /**
     * CURRENT STATUS for ImageViews
     */
    private void setCurrentStatus(Context context, RemoteViews view, int IDtoEdit, int color)
    {
        // Starts from the power icon resource each time, so a new tint is never applied on top of
        // an earlier one.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.power);
        Log.d(LOG, "Image Width x Height : " + bitmap.getWidth() + " " + bitmap.getWidth() + " and Color : " + color);
        if(bitmap!=null) {
            bitmap=changeBitmapColor(bitmap, color);
            view.setImageViewBitmap(IDtoEdit,bitmap);
        }
    }


    /**
     * Copies the source without its last row and column, then draws that copy onto itself through
     * a MULTIPLY colour filter. Each pixel's channels are scaled by the given colour, so white
     * leaves the icon's colours as they are and other colours shift it toward that hue.
     */
    private Bitmap changeBitmapColor( Bitmap sourceBitmap, int color ) {
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
                sourceBitmap.getWidth()-1, sourceBitmap.getHeight()-1);
        Paint p = new Paint();
        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
        p.setColorFilter(filter);

        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(resultBitmap, 0, 0, p);
        return resultBitmap;
    }

    /**
     * Applies the same visibility to an icon and its caption, so a slot never shows one without
     * the other.
     */
    private void setButtonVisibility(Context context, RemoteViews view, int IDtoHide, int IDtoHideTitle, int state)
    {
        Log.i(LOG,"Setting view visibility");
        view.setViewVisibility(IDtoHide,state);
        view.setViewVisibility(IDtoHideTitle,state);
    }
    private void setButtonName(Context context, RemoteViews view, int IDTitle, String Name)
    {
        // Names longer than six characters are cut to six and end with "."
        Log.i(LOG,"Setting button name");
        // For example, "Kitchen" (7 characters) is shown as "Kitche."; a null name fails at this
        // check.
        if(Name.length()<=6)
            view.setTextViewText(IDTitle,Name);
        else
            view.setTextViewText(IDTitle,Name.substring(0,6)+".");
    }

    @Override
    public void onEnabled(Context context) {
        Log.d(LOG, "onEnabled");
    }

    /**
     * Redraws the whole widget from preferences. onReceive also calls it directly with null ids,
     * and appWidgetIds is never read here.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        freeWidgetUpdate=true;

        Log.i(LOG,"On Update called");
        loadControlCommands(context);

        // A fresh RemoteViews is built and pushed in full, so every slot's click target, icon and
        // caption must be set again on every pass.
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.simple_widget);

        // attach an on-click listener to the icon
        int idForControl = context.getResources().getIdentifier("imageView", "id", context.getPackageName());

        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        PendingIntent mainActivityPendingIntent = PendingIntent
                .getActivity(context, 0, mainActivityIntent, 0);
        view.setOnClickPendingIntent(idForControl, mainActivityPendingIntent);
        // Slots 0 to 4 are hidden first, and only slots that receive an entry below are made
        // visible again, so removed entries disappear.
        setButtonVisibility(context, view, R.id.imageView_0, R.id.textView_0, View.GONE);
        setButtonVisibility(context, view, R.id.imageView_1, R.id.textView_1, View.GONE);
        setButtonVisibility(context, view, R.id.imageView_2, R.id.textView_2, View.GONE);
        setButtonVisibility(context, view, R.id.imageView_3, R.id.textView_3, View.GONE);
        setButtonVisibility(context, view, R.id.imageView_4, R.id.textView_4, View.GONE);

        if (toggleParamsList != null) {
            int current_widget_element_id = 0;

            Log.d(LOG, "Number of controled entities : " + toggleParamsList.size());

            for (structToggleParams params_button : toggleParamsList) {

                // The action carries the entry's s_id so that onReceive can tell which slot was
                // tapped. All slots use request code 0, but Android treats intents with different
                // actions as different PendingIntents, so each slot keeps its own.
                Intent intent = new Intent(context, TeltaviaToggleAll.class);
                intent.setAction(params_button.s_id);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetID);
                PendingIntent pendingIntent = PendingIntent
                        .getBroadcast(context, 0, intent, 0);

                // Slot n is looked up by name, e.g. the third entry uses imageView_2 and
                // textView_2.
                idForControl = context.getResources().getIdentifier("imageView_" + current_widget_element_id, "id", context.getPackageName());
                view.setOnClickPendingIntent(idForControl, pendingIntent);

                Log.d(LOG, params_button.s_id + ": " + params_button.onOffStatus);
                if (params_button.onOffStatus == true) {
                    // Converts the stored colour to HSL for the tint. Hue is used as given, while
                    // saturation and half of value are read as percentages. For example, hue 120,
                    // saturation 50 and value 80 give {120, 0.5, 0.4}, a mid green.
                    float lightness = params_button.value / 2.0f;
                    float hsl[] = new float[3];
                    hsl[0] = params_button.hue;
                    hsl[1] = (float) params_button.saturation / 100;
                    hsl[2] = lightness / 100;
                    Log.d(LOG, hsl[0] + " " + hsl[1] + " " + hsl[2]);

                    setCurrentStatus(context, view, idForControl, ColorUtils.HSLToColor(hsl));
                } else {
                    // Entries that are off are drawn with a white multiply, which keeps the icon's
                    // own colours.
                    setCurrentStatus(context, view, idForControl, Color.WHITE);
                }
                int idForTitle = context.getResources().getIdentifier("textView_" + current_widget_element_id, "id", context.getPackageName());
                setButtonName(context, view, idForTitle, params_button.name);
                setButtonVisibility(context, view, idForControl, idForTitle, View.VISIBLE);
                current_widget_element_id++;
            }
            Log.d(LOG, "image views configured");
        }
        // Pushes the same views to every instance of this provider, not to particular widget ids.
        appWidgetManager.updateAppWidget(new ComponentName(context, TeltaviaToggleAll.class), view);
        super.onUpdate(context, appWidgetManager, new int[]{widgetID});

    }

    /**
     * Runs for every broadcast sent to this provider, including the framework's own. When the
     * action equals an entry's s_id, that entry's flag is inverted, the new state is sent over BLE
     * and the entry is saved. Whenever entries exist the widget is redrawn, even for unrelated
     * actions, and super.onReceive then handles the standard widget broadcasts.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG, "Receiving an action : " + intent.getAction());

        loadControlCommands(context);

        if (toggleParamsList != null && toggleParamsList.size() > 0) {
            Log.d(LOG, "toggleParamsList is not null");
            for (structToggleParams params_button : toggleParamsList) {
                if ((intent.getAction() != null) && (intent.getAction().equals(params_button.s_id))) {

                    Log.d(LOG, params_button.s_id+": "+params_button.onOffStatus);

                    Log.d(LOG, "Sending command");
                    // Narrows the two address ints to bytes for the command, e.g. 255 becomes
                    // (byte) -1, which has the bit pattern 0xff.
                    byte[] lmp_adr = {(byte) params_button.lmp_address[0], (byte) params_button.lmp_address[1]};

                    // The flag is flipped before sending, so the command and the saved entry both
                    // carry the new state.
                    if (params_button.onOffStatus == false) {
                        params_button.onOffStatus = true;
                        bleManager.sendBLEAdvertisingCommand(context, lmp_adr, params_button);
                    }
                    else { // Turn off light
                        params_button.onOffStatus = false;
                        bleManager.sendBLEAdvertisingCommand(context, lmp_adr, params_button);
                    }
                    // Saved after sending, so the redraw below, which reloads from preferences,
                    // shows the new state.
                    storeToggleParams(context, params_button);
                }
            }
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            onUpdate(context, appWidgetManager , null);
        }
        super.onReceive(context, intent);
    }

    /**
     * Replaces the widget for widgetID with an empty instance of the layout; result and data are
     * not read.
     */
    public void update(Context context, AppWidgetManager appWidgetManager, int[] result, Object data){

        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.simple_widget);
        Log.d(LOG, "Update widget");
        appWidgetManager.updateAppWidget(widgetID, view);

    }


}
