/*
 * Tests the share flow in two halves. The first is the fragment's share bar, which fetches share
 * info from the portal and starts ShareActivity with extras; the second is ShareActivity itself,
 * which sends to WeChat or QQ. tapShare starts a page, presses the share button and waits for the
 * progress dialog to close, then returns the started intent or null. ShareActivity is built with a
 * full set of extras, and its wxApi can be swapped for AppTest's recording proxy.
 */
package com.share.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShareTest extends AppTest {

    static WebResourceRequest request(String url) {
        // Every method called on this request returns the Uri parsed from url, so getUrl gives the
        // address the client is asked about.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    Intent tapShare(MainActivityFragment fragment, String page) throws Exception {
        // Starting the page first lets the fragment decide which share action applies to that
        // address.
        shadowOf(fragment.webView).getWebViewClient().onPageStarted(fragment.webView, page, null);
        fragment.shareButton.performClick();
        // The hidden progress dialog signals that the fetch and its callback have both finished.
        Portal.waitFor(() -> !fragment.progressDialog.isShowing());
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void theShareBarAndWhatItSharesFollowThePage() throws Exception {
        MainActivityFragment fragment = start(new Intent(Intent.ACTION_MAIN));
        WebView webView = fragment.webView;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A detail page shows the share bar with its default label.
        client.onPageStarted(webView, portal.url("/news/detail?id=3"), null);
        assertEquals(View.VISIBLE, fragment.shareLayout.getVisibility());
        assertEquals("点击分享", fragment.shareButton.getText().toString());
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Rain in spring");
        // Of these requests, the first one with an image extension, the upper-case JPG included,
        // is expected to become shareImageUrl; the stylesheet is passed over.
        client.shouldInterceptRequest(webView, request(portal.url("/style.css")));
        client.shouldInterceptRequest(webView, request(portal.url("/img/first.JPG")));
        client.shouldInterceptRequest(webView, request(portal.url("/img/second.png")));
        client.onPageFinished(webView, portal.url("/news/detail?id=3"));
        // onPageFinished loads a script that hands the page source to local_obj.showSource.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window.local_obj.showSource("));
        ((MainActivityFragment.PageSourceBridge) shadowOf(webView).getJavascriptInterface("local_obj"))
                .showSource("<head><script>x()</script><p>The rain came early</p> this year, and the river rose.</head>");
        // From that source shareContent must drop the script and the tags and keep only the
        // opening part of the text, which here ends after "this year,".
        assertEquals("Rain in spring", fragment.shareTitle);
        assertEquals(portal.url("/img/first.JPG"), fragment.shareImageUrl);
        assertEquals("The rain came early this year,", fragment.shareContent);

        // Invite pages relabel the button, and the home page hides the bar.
        client.onPageStarted(webView, portal.url("/u/Invite/index"), null);
        assertEquals("马上邀请", fragment.shareButton.getText().toString());
        client.onPageStarted(webView, portal.url("/index/home"), null);
        assertEquals(View.GONE, fragment.shareLayout.getVisibility());
    }

    @Test
    public void aDetailPageIsSharedWithTheServersInfoAndAThumbnail() throws Exception {
        // The detail reply's furl, title, desc, qurl and api are expected as ShareUrl, ShareTitle,
        // ShareContent, ShareUrlCircle and AnalyzeUrl; img is fetched for the thumbnail.
        portal.put("/img/1.png", "PNG").put("/news/detail", "{\"furl\":\"http://f\",\"title\":\"T\",\"desc\":\"D\",\"img\":\""
                + portal.url("/img/1.png") + "\",\"qurl\":\"http://q\",\"api\":\"http://a\"}");
        Intent share = tapShare(start(new Intent(Intent.ACTION_MAIN)), portal.url("/news/detail?mod=index&id=3"));
        assertEquals("正在获取分享信息...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        // The fetch swaps mod=index for mod=app and keeps the other parameters.
        assertTrue(portal.requests.contains("/news/detail?mod=app&id=3"));
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("http://f T D http://q http://a WX|Circle", share.getStringExtra("ShareUrl") + " " + share.getStringExtra("ShareTitle") + " "
                + share.getStringExtra("ShareContent") + " " + share.getStringExtra("ShareUrlCircle") + " "
                + share.getStringExtra("AnalyzeUrl") + " " + share.getStringExtra("platform"));
        // The bitmap extra must be 100 pixels wide, even though the portal's body here is the
        // plain text PNG.
        assertEquals(100, ((Bitmap) share.getParcelableExtra("bitmap")).getWidth());
    }

    @Test
    public void aShareThatGetsNoInfoIsTold() throws Exception {
        // An HTML body that cannot be parsed gives one toast and a 404 path gives the other;
        // neither starts an activity.
        portal.put("/news/detail", "<html>busy</html>");
        MainActivityFragment fragment = start(new Intent(Intent.ACTION_MAIN));
        assertNull(tapShare(fragment, portal.url("/news/detail?mod=index")));
        assertEquals("获取信息出错", ShadowToast.getTextOfLatestToast());
        assertNull(tapShare(fragment, portal.url("/gone/detail?mod=index")));
        assertEquals("获取信息失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anInviteIsSharedWithItsTextAsTitle() throws Exception {
        // An invite page fetches from /u/AppInvite/index and shares the plain body as the title
        // with an empty URL, offering WX and QQ.
        portal.put("/u/AppInvite/index", "Join me");
        Intent share = tapShare(start(new Intent(Intent.ACTION_MAIN)), portal.url("/u/Invite/index"));
        assertEquals("Join me", share.getStringExtra("ShareTitle"));
        assertEquals("", share.getStringExtra("ShareUrl"));
        assertEquals("WX|QQ", share.getStringExtra("platform"));
    }

    @Test
    public void withoutAListedShareAppTheUcBrowserIsOffered() throws Exception {
        // With none of the listed apps installed, the button offers the uc download instead of
        // sharing. Declining closes the dialog; accepting starts UpdateService with that address.
        portal.put("/config.php", "{\"app\":\"WX,QQ\",\"uc\":\"" + portal.url("/uc.apk") + "\"}");
        MainActivityFragment fragment = start(new Intent(Intent.ACTION_MAIN));
        shadowOf(fragment.webView).getWebViewClient().onPageStarted(fragment.webView, portal.url("/detail"), null);
        fragment.shareButton.performClick();
        assertEquals("请安装UC浏览器进行分享", text(dialog(), android.R.id.message));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Portal.settle();
        assertFalse(dialog().isShowing());

        fragment.shareButton.performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Portal.settle();
        assertEquals("已经开始下载，通知栏查看进度", ShadowToast.getTextOfLatestToast());
        assertEquals(portal.url("/uc.apk"), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("downloadUrl"));

        // Once com.tencent.mm is installed, the same button goes straight to fetching share info.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        fragment.shareButton.performClick();
        assertEquals("正在获取分享信息...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    ShareActivity shareActivity(String url, String platform) {
        // ShareUrlCircle is empty so Circle falls back to ShareUrl, and the 100x100 bitmap becomes
        // the thumbnail.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class).putExtra("ShareTitle", "T")
                .putExtra("ShareUrl", url).putExtra("ShareContent", "D").putExtra("ShareUrlCircle", "")
                .putExtra("AnalyzeUrl", portal.url("/count")).putExtra("platform", platform)
                .putExtra("bitmap", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    static Button button(ShareActivity activity, int index) {
        return (Button) ((LinearLayout) activity.findViewById(R.id.ll_share_platforms)).getChildAt(index);
    }

    @Test
    public void aShareReachesWeChatAndIsCounted() throws Exception {
        ShareActivity activity = shareActivity("http://f", "WX|Circle");
        assertEquals("微信好友", button(activity, 0).getText().toString());
        List<Object> sent = new ArrayList<>();
        // Swapping wxApi after setup means the share reaches the recording proxy instead of the
        // SDK object made in onCreate.
        activity.wxApi = weChat(sent);
        // Button 1 is Circle, so the request must use the timeline scene and a web-page object.
        button(activity, 1).performClick();
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals("朋友圈", button(activity, 1).getText().toString());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("http://f", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("T D", req.message.title + " " + req.message.description);
        // A set thumbData shows that setThumbImage ran on the bitmap extra.
        assertNotNull(req.message.thumbData);
        // The AnalyzeUrl hit arrives in the background, so the test waits for the portal to record
        // it before checking finish.
        Portal.waitFor(() -> portal.requests.contains("/count"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aShareFailsWithoutWeChatOrQq() throws Exception {
        // The SDK object from onCreate is kept, and the test expects the WX button to fail with a
        // toast.
        ShareActivity activity = shareActivity("", "WX|QQ");
        assertEquals("QQ", button(activity, 1).getText().toString());
        button(activity, 0).performClick();
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // checkActivities(true) makes startActivity throw for intents no installed activity
        // handles, so the QQ send fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        button(activity, 1).performClick();
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        // A failed share leaves ShareActivity open for another try.
        assertFalse(activity.isFinishing());
    }
}
