/*
 * Receives the results WeChat returns through its SDK and ends each one with a short toast before
 * the activity closes. onCreate and onNewIntent both pass the current intent to the SDK, which
 * calls back onReq or onResp. A sign-in response with an OK code has its code sent, together with
 * appId and appSecret, to tokenUrl, and the JSON reply's access_token and openid are saved through
 * PrefUtils. Every path shown here, success or failure, ends in finish, either directly or through
 * done.
 */
package com.share.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes WeChat's answers: a sign-in's code is traded for the user's token and openid, a share's result is told.
 */
public class BaseWXEntryActivity extends Activity implements IWXAPIEventHandler {

    /** WeChat's OAuth token address. */
    public static String tokenUrl = "https://api.weixin.qq.com/sns/oauth2/access_token";

    /**
     * Read by onCreate's createWXAPI call and by the token URL. Nothing in this class assigns
     * them, so they hold whatever a subclass has set before super.onCreate runs.
     */
    protected String appId;
    protected String appSecret;
    IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, appId, false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the intent the SDK is now handling.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Sign-in responses go on to the token exchange; every other response is treated as a
        // share result.
        if (resp instanceof SendAuth.Resp) {
            if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
                done("授权失败");
                return;
            }
            // The query carries the code taken from the sign-in response, the app's id and secret,
            // and grant_type authorization_code.
            new com.hdl.myhttputils.a_2()
                    .a(tokenUrl + "?appid=" + appId + "&secret=" + appSecret + "&code=" + ((SendAuth.Resp) resp).code
                            + "&grant_type=authorization_code")
                    .a(new com.hdl.myhttputils.a.d() {
                        @Override
                        public final void a(Object o) {
                            try {
                                // A reply that has errcode counts as failure. A missing
                                // access_token or openid throws JSONException, which also ends in
                                // failure; if only openid is missing, the access_token line above
                                // has already been saved.
                                JSONObject json = new JSONObject((String) o);
                                if (json.has("errcode")) {
                                    done("授权失败");
                                    return;
                                }
                                PrefUtils.putString(BaseWXEntryActivity.this, "access_token", json.getString("access_token"));
                                PrefUtils.putString(BaseWXEntryActivity.this, "openid", json.getString("openid"));
                                done("授权成功");
                            } catch (JSONException e) {
                                done("授权失败");
                            }
                        }

                        @Override
                        public final void a(Throwable e) {
                            done("授权失败");
                        }
                    });
            return;
        }
        // Share codes map to three messages: ERR_OK gives success, ERR_USER_CANCEL gives
        // cancelled, and any other code gives failure.
        done(resp.errCode == BaseResp.ErrCode.ERR_OK ? "分享成功"
                : resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "分享取消" : "分享失败");
    }

    /**
     * The toast uses this activity as its context and is shown before finish, so it stays visible
     * after the screen closes.
     */
    private void done(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        finish();
    }
}
