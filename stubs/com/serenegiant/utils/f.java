// Stand-in for the helper library's main-thread runner: runs the task on the main thread.
package com.serenegiant.utils;

import android.os.Handler;
import android.os.Looper;

public final class f {
    public static void a(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
