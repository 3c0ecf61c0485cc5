/*
 * Provides static access to settings kept in three stores. The library's Bit4SignToolPreferences
 * holds graphic-signature options and image paths. A private "digitaldna" file holds app flags,
 * the last location and the timeout unit, and a "deviceconfig" file holds the paired Bluetooth
 * device and its keys. setContext must run before anything that reads preferences or contextRef,
 * since both stay null until then; the library store is instead built at class load from the
 * application context. Writes here use apply, so they return before the data reaches disk.
 */
package com.belvovio.ddna.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;

import com.belvovio.bit4signtool.sign.models.SignatureImageType;
import com.belvovio.bit4signtool.storage.Bit4SignToolPreferences;
import com.belvovio.bit4signtool.storage.Bit4SignToolPreferencesImpl;
import com.belvovio.ddna.controller.utils.GraphicUtils;
import com.belvovio.ddna.controller.utils.SerializationUtils;
import com.belvovio.ddna.core.BaseBit4idApplication;
import com.belvovio.ddna.core.R;
import com.belvovio.ddna.model.BluetoothDeviceInfo;
import com.belvovio.ddna.controller.utils.Serializer;
import com.belvovio.ddna.model.DeviceLocation;
import com.belvovio.ddna.model.FindMeMelody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesManager {

    /**
     * Held weakly so this static holder does not keep the context alive; deviceconfig reads and
     * writeBitmapToFile dereference it with get().
     */
    private static WeakReference<Context> contextRef;
    /**
     * The "digitaldna" file opened by setContext; it is null before that call.
     */
    private static SharedPreferences preferences;
    /**
     * Created when the class is first loaded, from the application context, so the signature
     * delegations work even before setContext.
     */
    private static Bit4SignToolPreferences bit4SignToolPreferences = new Bit4SignToolPreferencesImpl(BaseBit4idApplication.getAppContext());

    /**
     * Name of the main private preferences file; device data lives in the separate file named by
     * DEVICE_CONFIG_PREFERENCES_NAME.
     */
    private static final String SHARED_PREFERENCES_NAME = "digitaldna";
    private static final String LAST_LOCATION = "last_location";

    /**
     * Keys in the digitaldna file that the two remove methods clear.
     */
    private static final String GRAPH_IMAGE_INITIALS = "graph_image_initials";
    private static final String GRAPH_IMAGE_FULL = "graph_image_full";

    private static final String CUSTOM_LOGO_BITMAP_SETTED = "custom_logo_bitmap_setted";

    /**
     * Separate file holding the paired device's type, name and address, the beacon major and
     * minor, and the per-address connection keys.
     */
    private static final String DEVICE_CONFIG_PREFERENCES_NAME = "deviceconfig";
    private static final String DEVICE_NAME = "device_name";
    private static final String DEVICE_ADDRESS = "device_address";
    private static final String DEVICE_TYPE = "device_type";
    private static final String DEVICE_MAJOR = "device_major";
    private static final String DEVICE_MINOR = "device_minor";

    private static final String FIND_SMARTPHONE_TOGGLE = "find_smartphone_toggle";
    private static final String FINDME_MELODY = "findme_melody";

    private static final String TIMEOUT_UNIT = "timeout_unit";

    private static final String SCOPED_STORAGE_MIGRATION_LOADING = "scoped_storage_migration_loading";
    private static final String SCOPED_STORAGE_MIGRATION_EXECUTED = "scoped_storage_migration_executed";

    /**
     * This method return {@link Bit4SignToolPreferences}
     * @return the shared {@link Bit4SignToolPreferences} instance
     */
    public static Bit4SignToolPreferences getBit4SignToolPreferences() {return bit4SignToolPreferences;}

    /** method to get the graph signature reason */
    public static String getGraphicSignatureReason(){return bit4SignToolPreferences.getGraphicSignatureReason();}
    /**
     * Each signature option here passes straight through to the library store; nothing is cached
     * in this class.
     */
    public static void setGraphicSignatureReason(String reason){bit4SignToolPreferences.setGraphicSignatureReason(reason);}

    /** method to get graph signature image type */
    public static SignatureImageType getGraphicSignatureImageType(){return bit4SignToolPreferences.getGraphicSignatureImageType();}
    public static void setGraphicSignatureImageType(SignatureImageType graphicSignatureImageType){bit4SignToolPreferences.setGraphicSignatureImageType(graphicSignatureImageType);}

    /** method to get graph signature show location. */
    public static boolean getGraphicSignatureShowLocation(){return bit4SignToolPreferences.getGraphicSignatureShowLocation();}
    public static void setGraphicSignatureShowLocation(boolean location){bit4SignToolPreferences.setGraphicSignatureShowLocation(location);}

    /** method to get graph signature show reason. */
    public static boolean getGraphicSignatureShowReason(){return bit4SignToolPreferences.getGraphicSignatureShowReason();}
    public static void setGraphicSignatureShowReason(boolean showReason){bit4SignToolPreferences.setGraphicSignatureShowReason(showReason);}

    /** method to get graph signature show date. */
    public static boolean getGraphicSignatureShowDate(){return bit4SignToolPreferences.getGraphicSignatureShowDate();}
    public static void setGraphicSignatureShowDate(boolean showDate){bit4SignToolPreferences.setGraphicSignatureShowDate(showDate);}

    /**
     * The library may throw IOException while storing the path. It is printed and dropped, so the
     * caller gets no sign that the path was not stored.
     */
    public static void setFullGraphometricalSignatureImagePath(String folderPath){
        try {
            bit4SignToolPreferences.setFullGraphometricalSignatureImagePath(folderPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whatever File the library resolves; whether it exists is not checked here.
     */
    public static File getFullGraphometricalSignatureImagePath() {
        return bit4SignToolPreferences.getFullGraphometricalSignatureImagePath();
    }

    public static void setInitialsGraphometricalSignatureImagePath(String folderPath){
        try {
            bit4SignToolPreferences.setInitialsGraphometricalSignatureImagePath(folderPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static File getInitialsGraphometricalSignatureImagePath() {
        return bit4SignToolPreferences.getInitialsGraphometricalSignatureImagePath();
    }

    public static  File getCustomLogoBitmap() {
        return bit4SignToolPreferences.getCustomLogoBitmap();
    }

    /**
     * The IOException is swallowed as in the path setters. The separate flag read by
     * isCustomLogoBitmapSetted is not changed by this call.
     */
    public static void setCustomLogoBitmap(Bitmap customLogoBitmap){
        try {
            bit4SignToolPreferences.setCustomLogoBitmap(customLogoBitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to false when the flag has never been written.
     */
    public static boolean isCustomLogoBitmapSetted(){return preferences.getBoolean(CUSTOM_LOGO_BITMAP_SETTED,false);}
    public static void setIsCustomLogoBitmapSetted(boolean isSetted){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(CUSTOM_LOGO_BITMAP_SETTED,isSetted);
        editor.apply();
    }

    /**
     * Replaces both the weak context and the preferences handle; MODE_PRIVATE keeps the file
     * readable only by this app.
     */
    public static void setContext(Context ctx) {
        contextRef = new WeakReference<>(ctx);
        preferences = ctx.getSharedPreferences(PreferencesManager.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Both migration flags default to false, so a fresh install reads as neither running nor done.
     */
    public static boolean isScopedStorageMigrationLoading() {
        return preferences.getBoolean(SCOPED_STORAGE_MIGRATION_LOADING, false);
    }

    public static void setScopedStorageMigrationLoading(boolean isScopedStorageMigrationLoading) {
        preferences.edit().putBoolean(SCOPED_STORAGE_MIGRATION_LOADING, isScopedStorageMigrationLoading).apply();
    }

    public static boolean isScopedStorageMigrationExecuted() {
        return preferences.getBoolean(SCOPED_STORAGE_MIGRATION_EXECUTED, false);
    }

    public static void setScopedStorageMigrationExecuted(boolean isScopedStorageMigrationExecuted) {
        preferences.edit().putBoolean(SCOPED_STORAGE_MIGRATION_EXECUTED, isScopedStorageMigrationExecuted).apply();
    }

    /**
     * Returns null unless hasDevice finds all three keys. Only name and address go into the
     * result; the type key is checked but not read.
     */
    public static BluetoothDeviceInfo getCurrentDevice() {
        if (!PreferencesManager.hasDevice()) {
            return null;
        }

        SharedPreferences preferencesDevice = contextRef.get().getSharedPreferences(DEVICE_CONFIG_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return new BluetoothDeviceInfo(preferencesDevice.getString(DEVICE_NAME, ""), preferencesDevice.getString(DEVICE_ADDRESS, ""));
    }

    /**
     * A device counts as present only when type, name and address are all stored, so a partly
     * written record reads as no device.
     */
    public static boolean hasDevice() {
        SharedPreferences preferencesDevice = contextRef.get().getSharedPreferences(DEVICE_CONFIG_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferencesDevice.contains(DEVICE_TYPE) && preferencesDevice.contains(DEVICE_NAME) && preferencesDevice.contains(DEVICE_ADDRESS);
    }

    public static boolean getToggleStatusFindMeYourSmartphone() {
        // Defaults to true, so this option is on until it is switched off.
        return preferences.getBoolean(FIND_SMARTPHONE_TOGGLE, true);
    }

    public static void setToggleStatusFindMeYourSmartphone(boolean status) {
        preferences.edit().putBoolean(FIND_SMARTPHONE_TOGGLE, status).apply();
    }

    /**
     * Stored by name; CLASSIC until another melody is chosen.
     */
    public static FindMeMelody getFindMeMelody() {
        // valueOf throws IllegalArgumentException if the stored name matches no FindMeMelody
        // constant.
        return FindMeMelody.valueOf(preferences.getString(FINDME_MELODY, FindMeMelody.CLASSIC.name()));
    }

    /**
     * Both beacon values must be stored for this to be true.
     */
    public static boolean hasBeaconInfo() {
        SharedPreferences preferencesDevice = contextRef.get().getSharedPreferences(DEVICE_CONFIG_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferencesDevice.contains(DEVICE_MAJOR) && preferencesDevice.contains(DEVICE_MINOR);
    }

    public static int getDeviceMajor() {
        SharedPreferences preferencesDevice = contextRef.get().getSharedPreferences(DEVICE_CONFIG_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A missing key gives 0; use hasBeaconInfo to tell that apart from a stored 0.
        return preferencesDevice.getInt(DEVICE_MAJOR, 0);
    }

    public static int getDeviceMinor() {
        SharedPreferences preferencesDevice = contextRef.get().getSharedPreferences(DEVICE_CONFIG_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Uses the same 0 default as getDeviceMajor.
        return preferencesDevice.getInt(DEVICE_MINOR, 0);
    }

    public static void setLastLocation(DeviceLocation lastLocation) {
        SharedPreferences.Editor editor = preferences.edit();

        try {
            // The string from SerializationUtils is read back in getLastLocation with
            // Serializer.deserializeObject, so the two formats have to match.
            final String lastLocationSerialized = SerializationUtils.serialize(lastLocation);
            editor.putString(LAST_LOCATION, lastLocationSerialized);
            editor.apply();
        } catch (IOException e) {
            e.printStackTrace();
            // The cleared editor is never applied, so on a serialization error nothing is written
            // and the previous location stays.
            editor.clear();
        }
    }

    /**
     * Null until a location has been stored, or when it can't be read back.
     */
    public static DeviceLocation getLastLocation() {
        try {
            return (DeviceLocation) Serializer.deserializeObject(preferences.getString(LAST_LOCATION, null));
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Looks up the current device's key in "device_connect_keys", a JSON object that maps each
     * device address to its key as Base64 text. The entry whose name equals the current address is
     * decoded and returned. Null comes back when there is no current device, no matching address,
     * or JSON that cannot be parsed.
     */
    public static byte[] getBleKey() {
        BluetoothDeviceInfo currentBluetoothDeviceInfo = getCurrentDevice();
        byte[] bleKey = null;
        if (null != currentBluetoothDeviceInfo) {
            SharedPreferences preferencesDevice = contextRef.get().getSharedPreferences(DEVICE_CONFIG_PREFERENCES_NAME, Context.MODE_PRIVATE);
            // The "{}" default makes a missing entry parse as an empty object, so the loop never
            // runs and null is returned.
            String bleKeysString = preferencesDevice.getString("device_connect_keys", "{}");
            JSONObject bleKeysJsonObject;
            try {
                bleKeysJsonObject = new JSONObject(bleKeysString);
                Iterator<String> keysIterator = bleKeysJsonObject.keys();
                while (keysIterator.hasNext()) {
                    String bleKeyAddress = keysIterator.next();
                    // Each value is decoded before its address is compared. The comparison uses
                    // String.equals, so it is exact and case-sensitive.
                    byte[] bleKeyTmp = Base64.decode(bleKeysJsonObject.getString(bleKeyAddress), Base64.DEFAULT);
                    if (bleKeyAddress.equals(currentBluetoothDeviceInfo.getAddress())) {
                        bleKey = bleKeyTmp;
                        // Stops at the first match; JSON object names are unique, so at most one
                        // entry can match.
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return bleKey;
    }

    /**
     * Method to remove the full signature image from the preferences
     * */
    public static void removeFullSignatureBitmap(){
        // Removes only this key from the digitaldna file.
        preferences.edit().remove(GRAPH_IMAGE_FULL).apply();
    }

    /**
     * Method to remove the initials signature image from the preferences
     * */
    public static void removeInitialsSignatureBitmap(){
        preferences.edit().remove(GRAPH_IMAGE_INITIALS).apply();
    }

    /**
     * Method to write the custom logo image on the file storage
     * @param bitmapArray Bitmap data array
     * @return File where it was written the file
     * */
    public static File writeBitmapToFile(byte[] bitmapArray) {
        // Always the same file in internal storage, so each call overwrites the previous logo.
        String fileName = contextRef.get().getFilesDir() + "/" + "custom_logo.png";
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(fileName);
            // write the bitmap
            Bitmap bitmap;
            // An empty array falls back to the bundled signature drawable; non-empty data is
            // decoded as an image.
            if(bitmapArray.length>0){
                bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
            }
            else{
                bitmap= GraphicUtils.drawableToBitmap(contextRef.get().getResources().getDrawable(R.drawable.ic_graphic_signature_pdf, null));
            }

            // draw the image on a white background

            Bitmap bg = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            bg.eraseColor(Color.WHITE);

            Canvas canvas = new Canvas(bg);
            canvas.drawBitmap(bitmap, 0, 0, null);
            // The source is recycled once drawn, and only bg is written out.
            bitmap.recycle();

            // PNG is lossless, so the quality value 100 has no effect.
            bg.compress(Bitmap.CompressFormat.PNG, 100, out);

        } catch (Exception e) {
            // Any failure, including data that does not decode, is only printed. The File is still
            // returned below whether or not the PNG was written.
            e.printStackTrace();
        } finally {
            // Closes the stream on every path, including after an exception.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new File(fileName);
    }

    /**
     * Stores the selected id as given; getTimeoutUnit returns 0 until one has been set.
     */
    public static void setTimeoutUnit(int selectedId) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(TIMEOUT_UNIT, selectedId);
        editor.apply();

    }

    public static int getTimeoutUnit() {

        return preferences.getInt(TIMEOUT_UNIT,0);
    }
}
