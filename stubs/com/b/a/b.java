package com.b.a;

import android.util.Log;

/**
 * Stand-in for the analytics library, a service these machines lack: it logs the pages that start and end.
 */
public class b {
    public static void a(String page) {
        Log.i("analytics", "onPageStart " + page);
    }

    public static void b(String page) {
        Log.i("analytics", "onPageEnd " + page);
    }
}
