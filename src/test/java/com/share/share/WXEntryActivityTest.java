/*
 * Checks both halves of the WeChat round trip against AppTest's portal. A withdraw page loading in
 * the fragment's WebView must ask WeChat to sign in at most once per 30 seconds. WXEntryActivity
 * must turn each answer into a toast, and a good sign-in into a stored token and openid. answer()
 * plays the SDK's part by calling onResp directly. It then waits on Portal.settle, because the
 * code-for-token exchange goes over HTTP to the portal.
 */
package com.share.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.share.share.baijing.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class WXEntryActivityTest extends AppTest {

    @Test
    public void aWithdrawPageAsksWeChatToSignInOnceIn30Seconds() throws Exception {
        MainActivityFragment fragment = start(new Intent(Intent.ACTION_MAIN));
        List<Object> sent = new ArrayList<>();
        // Each request that the fragment sends through wxApi is collected in sent, which the
        // asserts count.
        fragment.wxApi = weChat(sent);
        WebView webView = fragment.webView;
        shadowOf(webView).getWebViewClient().onPageStarted(webView, portal.url("/withdraw/yijian"), null);
        // The clock is faked by moving the last request back instead of sleeping; a second visit
        // 29 s after the first must send nothing.
        fragment.lastWithdrawTime -= 29_000;
        shadowOf(webView).getWebViewClient().onPageStarted(webView, portal.url("/withdraw/yijian"), null);
        assertEquals(1, sent.size());
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent.get(0)).scope);
        // Another 2 s makes 31 s since the first request, so this visit sends. The skipped visit
        // must leave lastWithdrawTime alone, or this one would again be too soon.
        fragment.lastWithdrawTime -= 2_000;
        shadowOf(webView).getWebViewClient().onPageStarted(webView, portal.url("/withdraw/yijian"), null);
        assertEquals(2, sent.size());
    }

    /** Starts WXEntryActivity as WeChat does and hands it WeChat's answer, as the SDK would. */
    WXEntryActivity answer(BaseResp resp) throws Exception {
        // tokenUrl is static, so it is pointed at the portal before the activity is built.
        BaseWXEntryActivity.tokenUrl = portal.url("/sns/oauth2/access_token");
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        activity.onResp(resp);
        Portal.settle();
        // Every answer, including a failed or refused one, must close the activity.
        assertTrue(activity.isFinishing());
        return activity;
    }

    static SendAuth.Resp signIn(int errCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        // The fixed code reappears in the query that the token request is expected to carry.
        resp.code = "C0DE";
        return resp;
    }

    @Test
    public void aSignInKeepsTheTokenAndOpenid() throws Exception {
        portal.put("/sns/oauth2/access_token", "{\"access_token\":\"TOKEN\",\"openid\":\"OPENID\"}");
        answer(signIn(BaseResp.ErrCode.ERR_OK));
        assertEquals("授权成功", ShadowToast.getTextOfLatestToast());
        // The last recorded path and query come from this answer's exchange: app id, secret, the
        // code and grant_type.
        assertEquals("/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&secret=YOUR_WECHAT_APP_SECRET&code=C0DE&grant_type=authorization_code",
                portal.requests.get(portal.requests.size() - 1));
        assertEquals("TOKEN", PrefUtils.getString(RuntimeEnvironment.getApplication(), "access_token", ""));
        assertEquals("OPENID", PrefUtils.getString(RuntimeEnvironment.getApplication(), "openid", ""));
    }

    @Test
    public void aRefusedOrFailedSignInIsTold() throws Exception {
        answer(signIn(BaseResp.ErrCode.ERR_AUTH_DENIED));
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
        // Cleared so that the next assertion cannot pass on the toast left by the refusal.
        ShadowToast.reset();
        // An error body without openid must also count as a failed sign-in and store nothing.
        portal.put("/sns/oauth2/access_token", "{\"errcode\":40029,\"errmsg\":\"invalid code\"}");
        answer(signIn(BaseResp.ErrCode.ERR_OK));
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
        assertEquals("", PrefUtils.getString(RuntimeEnvironment.getApplication(), "openid", ""));
    }

    @Test
    public void aSharesAnswerIsTold() throws Exception {
        // told[i] is the toast expected for answers[i].
        String[] told = {"分享成功", "分享取消", "分享失败"};
        int[] answers = {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_SENT_FAILED};
        for (int i = 0; i < answers.length; i++) {
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = answers[i];
            answer(resp);
            assertEquals(told[i], ShadowToast.getTextOfLatestToast());
        }
    }
}
