// Stand-in for the app store SDK's update check: it finds no update and does nothing.
package com.xiaomi.market.sdk;

import android.content.Context;

public final class aj {
    public static void a(Context context) {
    }
}
