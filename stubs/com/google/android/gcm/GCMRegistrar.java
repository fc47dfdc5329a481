/*
 * Stand-in for Google's GCM client library (not served here). register sends GCM's REGISTER
 * intent to Google Play services as the library does; nothing on this machine answers it, so a
 * test or the example delivers GCM's REGISTRATION answer to the app's GCMBaseIntentService, which
 * stores the registration id that getRegistrationId returns.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    /** The device is taken as able to use GCM: Robolectric's device has no Play services to check. */
    public static void checkDevice(Context context) {
    }

    /** The manifest is taken as set up: the GCM service is declared in AndroidManifest.xml. */
    public static void checkManifest(Context context) {
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage("com.google.android.gsf");
        intent.putExtra("sender", TextUtils.join(",", senderIds));
        context.startService(intent);
    }

    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
