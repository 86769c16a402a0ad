/*
 * Drives MainActivity through Robolectric against the local portal and checks the fragment's
 * visible behaviour. This covers which page loads first, how config and saved state are applied,
 * the update and image-save dialogs, the file chooser, back navigation and analytics logging. Each
 * test sets the portal's responses before start, because the fragment reads its config during
 * start. Dialogs are found through the latest one shown and clicked directly, and the main looper
 * is idled wherever the code posts work.
 */
package com.share.share;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import me.shenfan.updateapp.UpdateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTest {
    @Test
    public void startLoadsTheHomePageThenTheLaunchIntentsPage() throws Exception {
        // The launch data carries openUrl as an encoded query parameter. The test expects the home
        // page to load first and this page to follow only after a delay.
        Intent launch = new Intent(Intent.ACTION_MAIN).setData(Uri.parse("share://open?openUrl=" + Uri.encode(portal.url("/detail/7"))));
        MainActivityFragment fragment = start(launch);
        ShadowWebView webView = shadowOf(fragment.webView);

        assertEquals(portal.url("/index/home"), webView.getLastLoadedUrl());
        assertEquals(portal.url("/index/home"), PrefUtils.getString(fragment.context, "homeurl", ""));
        assertTrue(fragment.webView.getSettings().getJavaScriptEnabled());
        assertTrue(fragment.webView.getSettings().getUserAgentString().endsWith(" kuaizhuanapp_android 1.5"));
        assertNotNull(webView.getJavascriptInterface("local_obj"));
        // Advancing the main looper by 400 ms is enough to run the delayed load of openUrl; the
        // assertions above show the home page was what loaded at start.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(portal.url("/detail/7"), webView.getLastLoadedUrl());
    }

    @Test
    public void aSavedHomePageWinsAndARecentPageStateIsRestored() throws Exception {
        // A homeurl saved before start takes precedence over MainActivityFragment.homeUrl.
        PrefUtils.putString(RuntimeEnvironment.getApplication(), "homeurl", portal.url("/saved"));
        MainActivityFragment fragment = start(new Intent(Intent.ACTION_MAIN));
        assertEquals(portal.url("/saved"), shadowOf(fragment.webView).getLastLoadedUrl());
        // Pushing a history entry simulates the user moving on to a detail page.
        shadowOf(fragment.webView).pushEntryToHistory(portal.url("/detail/3"));

        // recreate saves and restores state, and the new fragment's WebView is expected to show
        // the pushed page rather than the home page.
        controller.recreate();
        WebView restored = fragment().webView;
        assertEquals(portal.url("/detail/3"), restored.getUrl());

        Bundle state = new Bundle();
        // The state is saved before teardown so it can be handed to a brand-new activity below.
        controller.saveInstanceState(state).pause().stop().destroy();
        // Setting savetime to 31 minutes ago marks the saved state as old. The test then expects
        // the restore to be skipped and the saved home page loaded instead, unlike the recreate
        // above.
        PrefUtils.putLong(fragment.context, "savetime", System.currentTimeMillis() - 31 * 60 * 1000);
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup(state);
        assertEquals(portal.url("/saved"), shadowOf(fragment().webView).getLastLoadedUrl());
    }

    @Test
    public void theConfigIsAppliedUnlessItsBodyIsNoJson() throws Exception {
        // An HTML body cannot be read as config, so the default home page loads and
        // fakePlatformInfo stays unset.
        portal.put("/config.php", "<html>busy</html>");
        MainActivityFragment fragment = start(new Intent(Intent.ACTION_MAIN));
        assertEquals(portal.url("/index/home"), shadowOf(fragment.webView).getLastLoadedUrl());
        assertEquals("", PrefUtils.getString(fragment.context, "fakePlatformInfo", ""));

        controller.pause().stop().destroy();
        // A JSON config sets homeurl, the app list, needapp and the uc download address, and each
        // is checked after the next start.
        portal.put("/config.php", "{\"homeurl\":\"" + portal.url("/new/home") + "\",\"app\":\"WX,QQ\","
                + "\"needapp\":{\"WX\":1},\"uc\":\"" + portal.url("/uc.apk") + "\"}");
        fragment = start(new Intent(Intent.ACTION_MAIN));
        assertEquals(portal.url("/new/home"), shadowOf(fragment.webView).getLastLoadedUrl());
        assertEquals(portal.url("/new/home"), PrefUtils.getString(fragment.context, "homeurl", ""));
        assertEquals("WX,QQ", PrefUtils.getString(fragment.context, "fakePlatformInfo", ""));
        assertEquals(1, fragment.needApp.getInt("WX"));
        assertEquals(portal.url("/uc.apk"), fragment.ucUrl);
    }

    /**
     * Builds an update config that advertises version code 2 with its name and description;
     * updatetype is the only field the two update tests change, 1 in the first and 0 in the
     * second.
     */
    String update(int type) {
        return "{\"url\":\"" + portal.url("/share.apk") + "\",\"versioncode\":\"2\",\"versionname\":\"1.1\","
                + "\"updatedesc\":\"faster\",\"updatetype\":" + type + "}";
    }

    @Test
    public void aNewerVersionIsDownloadedAndOfferedForInstall() throws Exception {
        portal.put("/config.php", update(1)).put("/share.apk", "APK");
        start(new Intent(Intent.ACTION_MAIN));
        AlertDialog dialog = dialog();
        assertEquals("版本更新", text(dialog, R.id.alertTitle));
        assertTrue(text(dialog, android.R.id.message).contains("1.1") && text(dialog, android.R.id.message).contains("faster"));

        // Accepting the update is expected to show a toast, finish the activity and start
        // UpdateService with the apk address as downloadUrl.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("已经开始下载，通知栏查看进度", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(portal.url("/share.apk"), download.getStringExtra("downloadUrl"));

        // Robolectric only records started services, so the service is created and started by hand
        // here.
        Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/share.apk");
        // The download runs in the background, so the test polls until the install activity has
        // been started.
        Portal.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The installer must be opened with the apk MIME type, and the saved file must hold the
        // portal's body.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("APK", new String(Files.readAllBytes(apk.toPath())));
    }

    @Test
    public void decliningAnOptionalUpdateKeepsTheApp() throws Exception {
        portal.put("/config.php", update(0));
        start(new Intent(Intent.ACTION_MAIN));
        // Declining an update of type 0 must close the dialog, keep the activity open and start no
        // service.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog().isShowing());
        assertFalse(controller.get().isFinishing());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /**
     * Fakes a long press on an image hit, accepts the save prompt and returns the toast shown
     * after the save settles. The toast checked right after accepting is the one announcing that
     * the download started.
     */
    String saveImage(MainActivityFragment fragment, String image) throws Exception {
        shadowOf(fragment.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        shadowOf(fragment.webView).getOnLongClickListener().onLongClick(fragment.webView);
        assertEquals("是否保存图片？", text(dialog(), android.R.id.message));
        shadowOf(getMainLooper()).idle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // runOneTask runs a single main-looper task, so the start toast can be checked before
        // settle lets the background save finish and replace it.
        shadowOf(getMainLooper()).runOneTask();
        assertEquals("图片开始下载", ShadowToast.getTextOfLatestToast());
        Portal.settle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aLongPressedImageIsSavedToDownload() throws Exception {
        portal.put("/img/a.png", "PNG");
        MainActivityFragment fragment = start(new Intent(Intent.ACTION_MAIN));
        String told = saveImage(fragment, portal.url("/img/a.png"));
        assertTrue(told, told.startsWith("图片已保存至：" + Environment.getExternalStorageDirectory() + "/Download/"));
        // The success toast has a 7-character prefix before the path, so substring(7) yields the
        // file, whose bytes must equal the portal's body.
        assertEquals("PNG", new String(Files.readAllBytes(new File(told.substring(7)).toPath())));

        // A path the portal answers with 404 must produce the failure toast.
        assertTrue(saveImage(fragment, portal.url("/img/gone.png")).startsWith("保存失败！"));
    }

    /** Robolectric has no WebView provider: this reads a picker's result as the platform's own does. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Only an OK result with a data URI gives a one-element array; any other result gives
            // null.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void aPagesFileInputHandsThePickedFileToThePage() throws Exception {
        MainActivityFragment fragment = start(new Intent(Intent.ACTION_MAIN));
        // A one-slot array is used because the lambda can only assign through an effectively final
        // reference.
        Uri[][] picked = new Uri[1][];
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{""}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        ValueCallback<Uri[]> page = uris -> picked[0] = uris;
        // The chrome client must start a chooser with its title wrapping a GET_CONTENT intent.
        // Feeding an OK result back must hand the page's callback exactly the picked URI.
        shadowOf(fragment.webView).getWebChromeClient().onShowFileChooser(fragment.webView, page, params);

        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("选择文件", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(controller.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertEquals(Arrays.asList(Uri.parse("content://files/1")), Arrays.asList(picked[0]));
    }

    @Test
    public void backAndTheUpArrowGoBackAPage() throws Exception {
        WebView webView = start(new Intent(Intent.ACTION_MAIN)).webView;
        // Three entries make /c the current page with two pages behind it.
        for (String page : new String[]{"/a", "/b", "/c"}) {
            shadowOf(webView).pushEntryToHistory(portal.url(page));
        }
        ActionBar bar = controller.get().getSupportActionBar();
        // A page start is where the fragment reports to MainActivity.onPageChanged, which turns
        // the Up arrow on while the WebView can go back.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, portal.url("/c"), null);
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Robolectric's WebView hands no key to its listener, as a device's WebView does: hand it the back key.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        // true means the back key was consumed, moving the WebView from /c to /b.
        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(portal.url("/b"), webView.getUrl());
        // The Up item reaches MainActivity.onSupportNavigateUp, which steps back again, to /a.
        shadowOf(controller.get()).clickMenuItem(android.R.id.home);
        assertEquals(portal.url("/a"), webView.getUrl());
        shadowOf(webView).getWebViewClient().onPageStarted(webView, portal.url("/a"), null);
        // At /a nothing lies behind, so the next page start turns Up off.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void resumeAndPauseReportTheScreenToAnalytics() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        String screen = MainActivityFragment.class.getName();
        // The fragment is expected to log onPageStart on resume and onPageEnd on pause under the
        // analytics tag, each followed by its class name.
        assertTrue(ShadowLog.getLogsForTag("analytics").stream().anyMatch(log -> log.msg.equals("onPageStart " + screen)));
        controller.pause();
        assertTrue(ShadowLog.getLogsForTag("analytics").stream().anyMatch(log -> log.msg.equals("onPageEnd " + screen)));
    }
}
