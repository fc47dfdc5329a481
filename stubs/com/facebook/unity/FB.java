/*
 * Stand-in for Facebook's Unity SDK (not served here): SetIntent keeps the intent handed to it in
 * intent, where a caller can read it.
 */
package com.facebook.unity;

import android.content.Intent;

public class FB {
    public static Intent intent;

    public static void SetIntent(Intent intent) {
        FB.intent = intent;
    }
}
