/*
 * Supplies an app id and secret to the inherited entry activity; all other behaviour comes from
 * the base class.
 */
package com.share.share.baijing.wxapi;

import android.os.Bundle;

import com.share.share.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {
    private static String TAG = "MicroMsg.WXEntryActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {

     
        // Both fields are assigned before super.onCreate, so the inherited setup already sees
        // them.
        appId = "YOUR_WECHAT_APP_ID";
        appSecret = "YOUR_WECHAT_APP_SECRET";
        super.onCreate(savedInstanceState);
    }


}
