/*
 * Builds one button for each platform key in the platform extra and, on a tap, sends the page
 * described by the intent's extras to that platform. WX and Circle go through the WeChat SDK as a
 * chat or timeline message. QQ goes as a plain-text ACTION_SEND addressed to the package
 * PlatformApps lists. After a successful send, the AnalyzeUrl extra, if present, is passed to a_2
 * and the activity finishes; a failed send shows a toast and leaves the screen open for another
 * choice.
 */
package com.share.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Offers a choice for each platform of the "platform" extra (WX, Circle, QQ) and shares the page there.
 */
public class ShareActivity extends Activity {

    IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        wxApi = WXAPIFactory.createWXAPI(this, getString(R.string.wexin_app_id), true);
        wxApi.registerApp(getString(R.string.wexin_app_id));
        LinearLayout platforms = findViewById(R.id.ll_share_platforms);
        // The extra must be present and is split on a literal '|', so "WX|Circle" gives two
        // buttons in that order.
        for (final String platform : getIntent().getStringExtra("platform").split("\\|")) {
            Button button = new Button(this);
            // WX and Circle get display labels; any other key, such as QQ, is shown as the key
            // itself.
            button.setText("WX".equals(platform) ? "微信好友" : "Circle".equals(platform) ? "朋友圈" : platform);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    share(platform);
                }
            });
            platforms.addView(button);
        }
    }

    final void share(String platform) {
        Intent extras = getIntent();
        String title = extras.getStringExtra("ShareTitle");
        String url = extras.getStringExtra("ShareUrl");
        // Circle uses ShareUrlCircle in place of ShareUrl only when it is non-empty; an empty
        // value falls back to ShareUrl.
        if ("Circle".equals(platform) && !TextUtils.isEmpty(extras.getStringExtra("ShareUrlCircle"))) {
            url = extras.getStringExtra("ShareUrlCircle");
        }
        boolean sent;
        if ("QQ".equals(platform)) {
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .setPackage(PlatformApps.packageNames.get("QQ"))
                    .putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(url) ? title : title + " " + url);
            // startActivity throws when no activity in that package accepts the intent, and that
            // is counted as a failed send.
            try {
                startActivity(send);
                sent = true;
            } catch (Exception ex) {
                sent = false;
            }
        } else {
            WXMediaMessage msg;
            // Without a URL a text message holding the title is sent. With one, a web-page message
            // is sent with ShareContent as its description and the bitmap extra as its thumbnail
            // when there is one.
            if (TextUtils.isEmpty(url)) {
                msg = new WXMediaMessage(new WXTextObject(title));
                msg.description = title;
            } else {
                msg = new WXMediaMessage(new WXWebpageObject(url));
                msg.title = title;
                msg.description = extras.getStringExtra("ShareContent");
                Bitmap bitmap = extras.getParcelableExtra("bitmap");
                if (bitmap != null) {
                    msg.setThumbImage(bitmap);
                }
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction is the current time in milliseconds, written as a string.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            // Circle goes to the timeline scene; every other key that is not QQ, WX included, goes
            // to a chat session.
            req.scene = "Circle".equals(platform) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            // The boolean from sendReq is taken as whether the send succeeded.
            sent = wxApi.sendReq(req);
        }
        if (!sent) {
            Toast.makeText(this, "分享失败", Toast.LENGTH_LONG).show();
            return;
        }
        // Both callbacks given with AnalyzeUrl are empty, so whatever a_2 reports back leaves the
        // share's outcome unchanged.
        String analyzeUrl = extras.getStringExtra("AnalyzeUrl");
        if (!TextUtils.isEmpty(analyzeUrl)) {
            new com.hdl.myhttputils.a_2().a(analyzeUrl).a(new com.hdl.myhttputils.a.d() {
                @Override
                public final void a(Object o) {
                }

                @Override
                public final void a(Throwable e) {
                }
            });
        }
        // finish runs as soon as the send is handed off, without waiting for WeChat's response.
        finish();
    }
}
