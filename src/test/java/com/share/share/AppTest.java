/*
 * Shared base for the Robolectric tests. Each test gets a fresh Portal on a free local port and
 * points MainActivityFragment's homeUrl and configUrl at it before any activity starts. start
 * builds and sets up MainActivity with the given intent, then settles background work so the
 * returned fragment has handled its start-up fetches. fragment, dialog and text read back the
 * current UI, and weChat returns an IWXAPI that records what it is given.
 */
package com.share.share;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
/** Starts MainActivity as its launcher does, against a portal on 127.0.0.1 that serves its config address. */
public abstract class AppTest {
    Portal portal;
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, so repeated runs do not collide; url reads
        // the chosen port back.
        portal = new Portal(0);
        MainActivityFragment.homeUrl = portal.url("/index/home");
        MainActivityFragment.configUrl = portal.url("/config.php");
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once, without waiting for exchanges still in progress.
        portal.server.stop(0);
    }

    MainActivityFragment start(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Portal.settle();
        return fragment();
    }

    MainActivityFragment fragment() {
        return (MainActivityFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Stands in for WeChat: keeps what the app sends it, and takes it. */
    static IWXAPI weChat(List<Object> sent) {
        // Every IWXAPI method, whichever is called, appends its first argument to sent and returns
        // add's result. So sendReq reports true; the proxy suits only methods that take an
        // argument and return boolean or nothing.
        return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> sent.add(args[0]));
    }
}
