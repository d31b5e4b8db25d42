/*
 * Connects a native engine to Android services: the native methods hand results and events to
 * native code, and the static methods read device, locale, time, memory, identity and network
 * data, show dialogs, use the clipboard and launch intents. init() has to run before most other
 * calls, after Application.instance and Activity.instance exist, because it fills the static
 * service handles and identifiers that many methods read. Results go back either as return values
 * or through the native callbacks onGetPhoneContacts, onGetEmailContacts, setAdid, onRunOnUiThread
 * and isConnectedChanged. Identifiers are kept in the "Ids" shared preferences, so they stay the
 * same from one launch to the next.
 */
package com.evrevel;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.LocaleList;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.evrevel.client.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class Helper {
    /**
     * Used as the log tag and as part of the name of the advertising-ID thread.
     */
    static final String TAG = Helper.class.getSimpleName();
    public static final String UUID_PREF_KEY = "Uuid";
    public static final String SSAID_PREF_KEY = "Ssaid";
    public static final String ADID_PREF_KEY = "Adid";
    /**
     * Every value from OK to SUPPORT is a single bit, so the values can be OR-ed into sets. ERROR
     * (-1) and NONE (0) are not single bits.
     */
    public static final int DIALOG_BUTTON_ERROR  = -1;
    public static final int DIALOG_BUTTON_NONE   = 0x00;
    public static final int DIALOG_BUTTON_OK     = 0x02;
    public static final int DIALOG_BUTTON_CANCEL = 0x04;
    public static final int DIALOG_BUTTON_YES    = 0x08;
    public static final int DIALOG_BUTTON_NO     = 0x10;
    public static final int DIALOG_BUTTON_RETRY  = 0x20;
    public static final int DIALOG_BUTTON_ABORT  = 0x40;
    public static final int DIALOG_BUTTON_IGNORE = 0x80;
    public static final int DIALOG_BUTTON_QUIT = 0x100;
    public static final int DIALOG_BUTTON_SUPPORT = 0x200;
    /**
     * Combined sets are bitwise ORs; for example, YES_NO_CANCEL = 0x08 | 0x10 | 0x04 = 0x1C.
     */
    public static final int DIALOG_BUTTON_OK_CANCEL = DIALOG_BUTTON_OK | DIALOG_BUTTON_CANCEL;
    public static final int DIALOG_BUTTON_YES_NO = DIALOG_BUTTON_YES | DIALOG_BUTTON_NO;
    public static final int DIALOG_BUTTON_YES_NO_CANCEL = DIALOG_BUTTON_YES | DIALOG_BUTTON_NO | DIALOG_BUTTON_CANCEL;
    public static final int DIALOG_BUTTON_RETRY_CANCEL = DIALOG_BUTTON_RETRY | DIALOG_BUTTON_CANCEL;
    public static final int DIALOG_BUTTON_ABORT_IGNORE = DIALOG_BUTTON_ABORT | DIALOG_BUTTON_IGNORE;
    public static final int DIALOG_BUTTON_ABORT_RETRY_IGNORE = DIALOG_BUTTON_ABORT | DIALOG_BUTTON_RETRY | DIALOG_BUTTON_IGNORE;
    public static final int DIALOG_BUTTON_SUPPORT_QUIT = DIALOG_BUTTON_SUPPORT | DIALOG_BUTTON_QUIT;
    /**
     * Selectors for getDate. Each *_AND_TIME value appends the time, the plain values give the
     * date alone, and NO_DATE_AND_TIME gives only the time.
     */
    public static final int DATE_FORMAT_SHORT_AND_TIME  = 0;
    public static final int DATE_FORMAT_SHORT           = 1;
    public static final int DATE_FORMAT_MEDIUM_AND_TIME = 2;
    public static final int DATE_FORMAT_MEDIUM          = 3;
    public static final int DATE_FORMAT_LONG_AND_TIME   = 4;
    public static final int DATE_FORMAT_LONG  = 5;
    public static final int NO_DATE_AND_TIME  = 6;
    /**
     * Connection codes that the network receiver passes to isConnectedChanged and that
     * getConnectionType returns.
     */
    public static final int INTERNET_NO_CONNECTION = 0;
    public static final int INTERNET_WIFI = 1;
    public static final int INTERNET_MOBILE = 2;

    public static native String  getLoggerString();
    public static native String  getCrashMessage();

    static native void    setAdid(String Adid);
    static native void    onRunOnUiThread(long eventId);
    static native void    isConnectedChanged(int connectedType);
    /**
     * Not native: passes the pressed button code on to Application.onDialogCallback.
     */
    public static void   sendDialogResults(int button) { Application.onDialogCallback(button); }
    public static native long    getCrashUserId();
    public static native long    getCrashRealmId();
    /**
     * Gets back the caller's data value unchanged, with parallel name and value arrays, so the
     * native side can match the reply to its request.
     */
    public static native void onGetPhoneContacts(long data, String[] name, String[] number);
    public static native void onGetEmailContacts(long data, String[] name, String[] email);

    /**
     * Runs the contacts query on the calling thread and returns nothing; the result arrives only
     * through onGetPhoneContacts.
     */
    public static void getPhoneContacts(long data) {
        String[][] contacts = getContacts(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.NUMBER);
        onGetPhoneContacts(data, contacts[0], contacts[1]);
    }

    /**
     * Same flow as getPhoneContacts, but it reads email addresses and replies through
     * onGetEmailContacts.
     */
    public static void getEmailContacts(long data) {
        String[][] contacts = getContacts(ContactsContract.CommonDataKinds.Email.CONTENT_URI, ContactsContract.CommonDataKinds.Email.ADDRESS);
        onGetEmailContacts(data, contacts[0], contacts[1]);
    }

    /**
     * The display name and the given column of every row of a contacts data table, as two parallel
     * arrays.
     */
    private static String[][] getContacts(Uri uri, String column) {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        // The projection order fixes column 0 as the display name and column 1 as the requested
        // column. Because each row adds to both lists, index i in each array belongs to the same
        // contact row.
        Cursor cursor = Application.instance.getContentResolver().query(uri, new String[] { ContactsContract.Contacts.DISPLAY_NAME, column }, null, null, null);
        // If the query returns a null cursor, the method returns two empty arrays rather than
        // failing.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    names.add(cursor.getString(0));
                    values.add(cursor.getString(1));
                }
            } finally {
                // The finally block closes the cursor even when reading a row throws.
                cursor.close();
            }
        }
        // Null cells from the cursor stay null inside the arrays.
        return new String[][] { names.toArray(new String[0]), values.toArray(new String[0]) };
    }

    public static boolean sendSms(String[] emails, String content) {
        return true;
    }

    public static boolean hasSmsSupport() {
        return false;
    }

    /**
     * Service handles stay null until init() fills them; methods that use them fail if called
     * earlier.
     */
    public static ActivityManager activityManager;
    public static PackageManager packageManager;
    public static AudioManager audioManager;
    public static AlarmManager alarmManager;
    public static ConnectivityManager connectivityManager;
    public static TelephonyManager telephonyManager;
    public static NotificationManager notificationManager;
    public static ClipboardManager clipboardManager;
    public static String MAC;
    /**
     * UUID and SSAID are filled by init(); ADID is loaded by init() and replaced by updateIds()
     * when the advertising ID changes.
     */
    public static String UUID;
    public static String SSAID;
    public static String ADID;
    public static String packageName;
    public static boolean AccelerometerEnabled;

    /**
     * Does nothing when Application.isFinal is set. A null tag or message is replaced with a
     * placeholder before it reaches android.util.Log.
     */
    public static void Log(String tag, String message) {
        if (!Application.isFinal) {
            if (tag == null) tag = "NULL TAG";
            if (message == null) message = "null";
            android.util.Log.d(tag, message);
        }
    }

    public static void log(String tag, Exception exception) {
        if (!Application.isFinal) {
            // String.valueOf turns a null exception message into the text "null".
            android.util.Log.d(tag, String.valueOf(exception.getMessage()));
            exception.printStackTrace();
        }
    }

    /**
     * Posts to the activity's UI thread and returns at once; the native side learns through
     * onRunOnUiThread, with the same eventId, that its work can now run on that thread.
     */
    static void runOnUiThread(final long eventId) {
        Activity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onRunOnUiThread(eventId);
            }
        });
    }

    /**
     * Needs both Application.instance and Activity.instance; some handles come from the activity
     * and the others from the application.
     */
    public static void init() {
        packageName = Application.instance.getApplicationInfo().packageName;
        activityManager = (ActivityManager) Application.instance.getSystemService(Context.ACTIVITY_SERVICE);
        packageManager = Activity.instance.getPackageManager();
        audioManager = (AudioManager) Application.instance.getSystemService(Context.AUDIO_SERVICE);
        alarmManager = (AlarmManager) Activity.instance.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) Activity.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        connectivityManager = (ConnectivityManager) Application.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) Application.instance.getSystemService(Context.TELEPHONY_SERVICE);
        clipboardManager = (ClipboardManager) Application.instance.getSystemService(Context.CLIPBOARD_SERVICE);

        // Every identifier is kept in the "Ids" preferences file, which getSharedPreference can
        // also read with that group name.
        SharedPreferences pref = Application.instance.getSharedPreferences("Ids", Context.MODE_PRIVATE);
        UUID = pref.getString(UUID_PREF_KEY, null);
        // A UUID is generated only on the first launch and then reused; apply() writes it to disk
        // in the background.
        if (UUID == null) {
            UUID = createUUID();
            SharedPreferences.Editor edit = pref.edit();
            edit.putString(UUID_PREF_KEY, UUID);
            edit.apply();
        }

        SSAID = pref.getString(SSAID_PREF_KEY, null);
        // If the ANDROID_ID is rejected, SSAID stays null and not stored, so the next init() tries
        // again.
        if (SSAID == null) {
            @SuppressLint("HardwareIds")
            String androidId = Settings.Secure.getString(Application.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Rejects a null ID, one fixed value, and any ID shorter than 15 characters.
            if (androidId != null && !androidId.equals("9774d56d682e549c") && androidId.length() >= 15) {
                SSAID = androidId;
                SharedPreferences.Editor edit = pref.edit();
                edit.putString(SSAID_PREF_KEY, SSAID);
                edit.apply();
            }
        }

        // Only the stored advertising ID is loaded here, so ADID is null until updateIds() has
        // stored one at least once.
        ADID = pref.getString(ADID_PREF_KEY, null);
    }

    /**
     * Uses a background thread because getAdvertisingIdInfo blocks and may not be called on the
     * main thread.
     */
    public static void updateIds() {
        final SharedPreferences pref = Application.instance.getSharedPreferences("Ids", Context.MODE_PRIVATE);
        new Thread(TAG + ".init():ADID") {
            @Override
            public void run() {
                AdvertisingIdClient.Info adInfo;
                // Any failure, or a null result, leaves ADID and the stored value unchanged.
                try
                {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(Application.instance);
                    if (adInfo == null)
                    {
                        return;
                    }
                }
                catch (Exception e)
                {
                    return;
                }

                String adId = adInfo.getId();
                // Only a new, non-null ID goes on to notify the native side and be stored, so an
                // ID that has not changed causes no writes.
                if (adId == null || adId.equals(ADID)) {
                    return;
                }

                ADID = adId;
                setAdid(ADID);
                SharedPreferences.Editor edit = pref.edit();
                edit.putString(ADID_PREF_KEY, ADID);
                edit.apply();
            }
        }.start();
    }

    public static String getPackageName() {
        return packageName;
    }

    public static String getDataDirectory() {
        return Environment.getDataDirectory().getAbsolutePath();
    }

    public static String getAPKPath() {
        return Application.instance.getApplicationInfo().sourceDir;
    }

    public static String getFilesPath() {
        // getDir creates a private directory that is separate from getFilesDir(), which
        // getDocumentsPath returns. The trailing slash lets callers append file names directly.
        return Application.instance.getDir("files", Context.MODE_PRIVATE).getAbsolutePath() + "/";
    }

    public static String getExternalFilesPath() {
        // The root of shared external storage, not an app-specific directory.
        return  Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }

    public static String getDocumentsPath() {
        return Application.instance.getFilesDir().getAbsolutePath() + "/";
    }

    public static String getLibraryPath() {
        return Application.instance.getDir("lib", Context.MODE_PRIVATE).getAbsolutePath() + "/";
    }

    public static String getCachePath() {
        return Application.instance.getCacheDir().getAbsolutePath() + "/";
    }

    public static String getAppName() throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException if the package lookup fails; packageManager and packageName
        // must already be set by init().
        return (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0));
    }

    public static long getVersionCode() throws PackageManager.NameNotFoundException {
        // Uses PackageInfoCompat so that the full long version code is returned on every API
        // level.
        return PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0));
    }

    /**
     * Drops the last dot-separated part; for example, "1.4.27" becomes "1.4", and a version with
     * no dot, such as "2", is returned as it is.
     */
    public static String getAppVersion() throws PackageManager.NameNotFoundException {
        String version = packageManager.getPackageInfo(packageName, 0).versionName;
        int index = version.lastIndexOf('.');
        if (index != -1) {
            return version.substring(0, index);
        }
        return version;
    }

    public static boolean isLowMemory() {
        // Each call takes a fresh system memory snapshot; lowMemory is the system's own threshold
        // flag.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.lowMemory;
    }

    public static long getAvailableMemory() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // availMem is in bytes.
        return memoryInfo.availMem;
    }

    public static long getTotalMemory() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // This logs through android.util.Log directly, so unlike Helper.Log it is not silenced
        // when Application.isFinal is set.
        Log.d(TAG, Long.toString(memoryInfo.totalMem));
        return memoryInfo.totalMem;
    }

    public static long getUsedMemory() {
        int[] myMempid = new int[]{android.os.Process.myPid()};
        Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(myMempid);
        // The result covers only this process and is in kilobytes, unlike the byte counts that the
        // MemoryInfo-based methods return.
        return memoryInfo[0].getTotalPrivateDirty();
    }

    /**
     * Uses the launch intent's data URI first, then a "URL" string extra, and otherwise returns
     * "", never null.
     */
    public static String getOpenURL() {
        Intent intent = Activity.instance.getIntent();
        Uri uri = intent.getData();
        if (uri == null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String url = extras.getString("URL");
                if (url != null) {
                    return url;
                }
            }
            return "";
        }
        return uri.toString();
    }

    public static String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * From API 24 on, it returns the user's whole locale preference list in order, such as
     * "en_US"; earlier releases get only the default locale.
     */
    public static String[] getLocaleList() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = LocaleList.getDefault();
            String[] list = new String[localeList.size()];
            for (int i = 0; i < localeList.size(); i++) {
                list[i] = localeList.get(i).toString();
            }
            return list;
        } else {
            return new String[] { getLocale() };
        }
    }

    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    /**
     * A no-break space becomes a plain space. Any other character outside printable ASCII (' ' to
     * '~') is logged and replaced by '.'; for example, an Arabic decimal separator becomes '.'.
     */
    public static char getDecimalSeparator() {
        DecimalFormat df = new DecimalFormat();
        DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
        char result = symbols.getDecimalSeparator();

        if (result == '\u00A0') result = ' ';
        else if (result < ' ' || result > '~')
        {
            Log(TAG, "LOCALE: unhandled decimal separator: " + result);
            result = '.';
        }
        return result;
    }

    /**
     * Same mapping as getDecimalSeparator, except that unhandled grouping characters fall back to
     * ','.
     */
    public static char getGroupingSeparator() {
        DecimalFormat df = new DecimalFormat();
        DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
        char result = symbols.getGroupingSeparator();

        if (result == '\u00A0') result = ' ';
        else if (result < ' ' || result > '~')
        {
            Log(TAG, "LOCALE: unhandled digit grouping separator: " + result);
            result = ',';
        }
        return result;
    }

    /**
     * Uses the user's system date and time formats. A dateFormat value with no case falls into
     * default, which keeps hasTime true and so gives a short date with the time.
     */
    public static String getDate(long timestampMillis, int dateFormat) {
        boolean hasTime = true;
        Date date = new Date(timestampMillis);
        java.text.DateFormat dateFormatter;
        switch (dateFormat) {
            case DATE_FORMAT_SHORT_AND_TIME:
                dateFormatter = android.text.format.DateFormat.getDateFormat(Application.instance);
                break;
            case DATE_FORMAT_SHORT:
                dateFormatter = android.text.format.DateFormat.getDateFormat(Application.instance);
                hasTime = false;
                break;
            case DATE_FORMAT_MEDIUM_AND_TIME:
                dateFormatter = android.text.format.DateFormat.getMediumDateFormat(Application.instance);
                break;
            case DATE_FORMAT_MEDIUM:
                dateFormatter = android.text.format.DateFormat.getMediumDateFormat(Application.instance);
                hasTime = false;
                break;
            case DATE_FORMAT_LONG_AND_TIME:
                dateFormatter = android.text.format.DateFormat.getLongDateFormat(Application.instance);
                break;
            case DATE_FORMAT_LONG:
                dateFormatter = android.text.format.DateFormat.getLongDateFormat(Application.instance);
                hasTime = false;
                break;
            // Returns right away with only the time, skipping the date formatter.
            case NO_DATE_AND_TIME:
                java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(Application.instance);
                return timeFormat.format(date);
            default:
                dateFormatter = android.text.format.DateFormat.getDateFormat(Application.instance);
                break;
        }

        if (hasTime) {
            java.text.DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(Application.instance);
            // Date and time are joined with one space; for example, a short date plus the time in
            // the user's 12- or 24-hour style.
            return dateFormatter.format(date) + " " + timeFormatter.format(date);
        } else {
            return dateFormatter.format(date);
        }
    }

    /**
     * Builds 24 hourly labels in the user's time format, one per hour starting from local midnight
     * at the epoch.
     */
    public static String[] getTimeList() {
        // Negating the raw offset gives the UTC instant of local midnight; for UTC+2 this is
        // -7200000 ms, which is shown locally as 00:00.
        long timeToTest = -TimeZone.getDefault().getRawOffset();
        // Adding 24 hours keeps the dividend positive for any real offset, so % never returns a
        // negative number. For whole-hour offsets the remainder is 0 and nothing is adjusted.
        long rawOffsetMod = (timeToTest + (24 * 3600 * 1000)) % (60 * 60 * 1000);
        // For offsets that are not whole hours, the start is moved up to the next whole UTC hour;
        // for UTC+5:30, -19800000 becomes -18000000, so the labels read 00:30, 01:30 and so on.
        timeToTest += rawOffsetMod > 0 ? (60 * 60 * 1000) - rawOffsetMod : 0;

        // If the default zone was in daylight time at the epoch, the start moves back one hour so
        // the labels still begin at local midnight.
        if (TimeZone.getDefault().inDaylightTime(new Date(0))) {
            timeToTest -= 60 * 60 * 1000;
        }

        String[] timeList = new String[24];
        DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(Application.instance);
        for (int i = 0; i < 24; i++) {
            Date date = new Date(timeToTest);
            timeToTest += 60 * 60 * 1000;
            timeList[i] = timeFormatter.format(date);
        }

        return timeList;
    }

    public static String getDeviceName() {
        return Build.DEVICE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceHardware() {
        return Build.HARDWARE;
    }

    public static String getDeviceVendor() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceCarrier() {
        // Uses the handle from init(); the operator name can be empty, for example when there is
        // no mobile network.
        return telephonyManager.getNetworkOperatorName();
    }

    public static String getDeviceModelNoSpaces() {
        return getDeviceModel().replace(" ", "");
    }

    public static String getDeviceProduct() {
        return Build.PRODUCT;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getAPILevel() {
        return Build.VERSION.SDK_INT;
    }

    public static String getShortTimeZone() {
        // Always uses English and the standard-time name, even during daylight time.
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.ENGLISH);
    }

    public static String getLongTimeZone() {
        return TimeZone.getDefault().getDisplayName(false, TimeZone.LONG, Locale.ENGLISH);
    }

    /**
     * Built as ID, short name and raw offset in seconds; for example, "Europe/Berlin (CET) offset
     * 3600". Daylight saving is not included.
     */
    public static String getTimeZoneDetails() {
        String id = TimeZone.getDefault().getID();
        String name = " (" + getShortTimeZone() + ") ";
        String rawOffset = "offset " + TimeZone.getDefault().getRawOffset() / 1000;
        return id + name + rawOffset;
    }

    /**
     * In seconds, including daylight saving only while it is in effect now; for example, 3600 raw
     * + 3600 DST = 7200.
     */
    public static int getTimeZoneOffset() {
        TimeZone timeZone = TimeZone.getDefault();
        if (timeZone.useDaylightTime() && timeZone.inDaylightTime(new Date())) {
            return (timeZone.getRawOffset() + timeZone.getDSTSavings())/1000;
        } else {
            return timeZone.getRawOffset()/1000;
        }
    }

    public static int getDaylightSavingsOffset() {
        TimeZone timeZone = TimeZone.getDefault();
        if (timeZone.useDaylightTime() && timeZone.inDaylightTime(new Date())) {
            return timeZone.getDSTSavings() / 1000;
        } else {
            return 0;
        }
    }

    /**
     * A random version-4 UUID in its 36-character text form.
     */
    public static String createUUID() {
        return java.util.UUID.randomUUID().toString();
    }

    public static String getMacAddress() {
        return MAC;
    }

    public static String getUUID() {
        return UUID;
    }

    public static String getUDID() {
        // May be null when init() rejected the ANDROID_ID.
        return SSAID;
    }

    public static String getADID() {
        return ADID;
    }

    /**
     * Each sharedGroup is a separate private preferences file. apply() stores the value
     * asynchronously, but a following getSharedPreference in the same process already sees it.
     */
    public static void setSharedPreference(String sharedGroup, String key, String value) {
        Application.instance.getSharedPreferences(sharedGroup, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getSharedPreference(String sharedGroup, String key) {
        // Returns null when the key is absent.
        return Application.instance.getSharedPreferences(sharedGroup, Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * Shared by networkCreate, networkOnResume and networkOnPause. Once networkCreate sets the
     * flag, it stays true, and resume and pause then register and unregister the receiver.
     */
    static BroadcastReceiver networkReceiver;
    static boolean networkIsListening = false;

    /**
     * Registers the receiver at once through networkOnResume, so Activity.instance has to exist.
     * After that, every connectivity broadcast reports a connection code to the native side.
     */
    public static void networkCreate() {
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int connected;
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null && networkInfo.isConnected()) {
                    switch (networkInfo.getType()) {
                        case ConnectivityManager.TYPE_MOBILE:
                            connected = Helper.INTERNET_MOBILE;
                            break;
                        case ConnectivityManager.TYPE_WIFI:
                            connected = Helper.INTERNET_WIFI;
                            break;
                        // A connected network of any type other than mobile or Wi-Fi is reported
                        // as no connection.
                        default:
                            connected = Helper.INTERNET_NO_CONNECTION;
                            break;
                    }
                } else {
                    connected = Helper.INTERNET_NO_CONNECTION;
                }

                Helper.isConnectedChanged(connected);
            }
        };

        networkIsListening = true;
        networkOnResume();
    }

    public static void networkOnResume() {
        if (networkIsListening) {
            try {
                IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                Activity.instance.registerReceiver(networkReceiver, intentFilter);
            } catch(IllegalArgumentException ignore) { }
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, so
     * each pause has to follow a create or a resume.
     */
    public static void networkOnPause() {
        if (networkIsListening) {
            Activity.instance.unregisterReceiver(networkReceiver);
        }
    }

    /**
     * Wi-Fi is checked first, so when Wi-Fi and mobile are both connected the result is
     * INTERNET_WIFI.
     */
    public static int getConnectionType() {
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info != null && info.isConnected()) {
            return INTERNET_WIFI;
        }

        info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (info != null && info.isConnected()) {
            return INTERNET_MOBILE;
        }

        return INTERNET_NO_CONNECTION;
    }

    /**
     * Kills this process immediately, without going through the activity lifecycle.
     */
    public static void terminateProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void killGame() {
        String t = null;
        String m = null;
        Log.d(TAG, t.concat(m));
    }

    /**
     * Posted to the UI thread; passing true moves the whole task back, even if this activity is
     * not its root.
     */
    public static void moveTaskToBackground() {
        Activity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity.instance.moveTaskToBack(true);
            }
        });
    }

    /**
     * Existence is tested by whether the lookup throws NameNotFoundException.
     */
    public static boolean isAppInstalled(String packageName) {
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException ignore) {
            return false;
        }
    }

    /**
     * Both branches check whether the current thread is the main looper's thread; the older API
     * uses looper identity.
     */
    public static boolean isUiThread() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Looper.getMainLooper().isCurrentThread();
        } else {
            //noinspection deprecation
            return Looper.myLooper() == Looper.getMainLooper();
        }
    }

    /**
     * If no app can handle the URL, the call silently does nothing.
     */
    public static void startActionView(String url) {
        try {
            Activity.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (android.content.ActivityNotFoundException ignore) { }
    }

    public static void openSettings() {
        Activity.instance.openSettings();
    }

    /**
     * Blocks the calling background thread until the user presses the only button, and returns
     * without showing anything when called on the UI thread.
     */
    private static void showModal(final boolean isError, final String subtitle, final String text) {
        // Waiting for the dialog on the UI thread would block it forever
        if (isUiThread()) {
            return;
        }

        Runnable dialog = new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Activity.instance, R.style.material_dialog);
                // isError chooses the title and the button label ("ASSERT"/"ABORT" or
                // "ERROR"/"IGNORE"); the click only wakes the waiting thread.
                dialogBuilder.setCancelable(false).setTitle(isError ? "ASSERT" : "ERROR").setMessage(subtitle + "\n" + text).setNegativeButton(isError ? "ABORT" : "IGNORE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        synchronized(Activity.instance) {
                            Activity.instance.notify();
                        }
                    }
                }).create().show();
            }
        };
        // The dialog is posted while this thread holds the monitor, and the click handler needs
        // that same monitor to call notify. It can only get it once wait() releases it, so the
        // notify cannot be lost before the wait begins.
        synchronized(Activity.instance) {
            Activity.instance.runOnUiThread(dialog);
            try {
                Activity.instance.wait();
            } catch (InterruptedException ignore) { }
        }
    }

    /**
     * Returns the index in buttons of the pressed button. buttons needs at least one label, and
     * any labels after the third are ignored.
     */
    private static int showModal(final String title, final String[] buttons, final String subtitle, final String text) {
        final int[] result = new int[1];
        Runnable dialog = new Runnable() {
            private final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch(i) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            result[0] = 0;
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            result[0] = 1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // Positive is the second button in a two-button dialog and the third
                            // in a three-button one; for example, with {"No","Yes"}, pressing
                            // "Yes" gives 1.
                            result[0] = (buttons.length == 2 ? 1 : 2);
                            break;
                        default:
                            result[0] = -1;
                            break;
                    }
                    // Uses the same activity monitor as the other showModal, so the handshake that
                    // posts inside the lock and then waits applies here too.
                    synchronized(Activity.instance) {
                        Activity.instance.notify();
                    }
                }
            };

            @Override
            public void run() {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Activity.instance, R.style.material_dialog);
                dialogBuilder.setCancelable(false)
                        .setTitle(title)
                        .setMessage(subtitle + "\n" + text)
                        .setNegativeButton(buttons[0], listener);
                if (buttons.length == 2) {
                    dialogBuilder.setPositiveButton(buttons[1], listener);
                } else if (buttons.length >= 3) {
                    dialogBuilder.setNeutralButton(buttons[1], listener)
                            .setPositiveButton(buttons[2], listener);
                }
                dialogBuilder.create()
                        .show();
            }
        };

        // On the UI thread the dialog is never posted, and 0 is returned without waiting.
        if (!isUiThread()) {
            synchronized(Activity.instance) {
                Activity.instance.runOnUiThread(dialog);
                try {
                    Activity.instance.wait();
                } catch (InterruptedException ignore) { }
            }
        }
        return result[0];
    }

    public static boolean clipboardHasText() {
        // True for any primary clip, not only text.
        return clipboardManager.hasPrimaryClip();
    }

    public static String clipboardGetText() {
        // Throws when there is no primary clip, so call clipboardHasText first. Non-text items are
        // coerced to text, for example a URI becomes its string form.
        return clipboardManager.getPrimaryClip().getItemAt(0).coerceToText(Application.instance).toString();
    }

    /**
     * Runs asynchronously on the UI thread, so the clip may not be set yet when this returns.
     */
    public static void clipboardSetText(final String text) {
        Activity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipData.Item clipItem = new ClipData.Item(text);
                ClipDescription description = new ClipDescription("plain text", new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN });
                ClipData clip = new ClipData(description, clipItem);
                clipboardManager.setPrimaryClip(clip);
            }
        });
    }

    public static Spanned fromHtml(String html) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Legacy mode on API 24 and later, to match the behaviour of the older one-argument
            // call.
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            //noinspection deprecation
            result = Html.fromHtml(html);
        }
        return result;
    }

    /**
     * Opens a mail app through a mailto: view intent. Returns false only when no activity can
     * handle it.
     */
    public static boolean sendEmail(String[] addresses, String subject, String text, boolean isTextHtml) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The plain-text extra always holds the HTML-parsed form of the text. The raw markup is
        // added only as EXTRA_HTML_TEXT when isTextHtml is set.
        intent.putExtra(Intent.EXTRA_TEXT, fromHtml(text));
        if (isTextHtml && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.putExtra(Intent.EXTRA_HTML_TEXT, text);
        }
        try {
            Activity.instance.startActivity(intent);
            return true;
        } catch (android.content.ActivityNotFoundException ignore) {
            return false;
        }
    }

    public static Bitmap decompressImage(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Asks for 32-bit ARGB pixels; decodeByteArray returns null if the bytes cannot be decoded
        // as an image.
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public static Pattern regexCompile(String expression) {
        // Every pattern compiled here is case-insensitive.
        return Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
    }

    public static String regexReplace(Pattern pattern, String value, String replacement) {
        return pattern.matcher(value).replaceAll(replacement);
    }

    public static boolean regexMatches(Pattern pattern, String value) {
        // find() succeeds on a match anywhere in the value; for example, "b" matches "ABC". The
        // whole string does not have to match.
        return pattern.matcher(value).find();
    }

    @SuppressWarnings("unused")
    private static void javaCrash() {
        if (Activity.instance != null) {
            Activity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String t = null;
                    String m = null;
                    Log.d(TAG, t.concat(m));
                }
            });
        }
    }

    @SuppressWarnings("unused")
    private static void startGdbServer() {
    }
}
