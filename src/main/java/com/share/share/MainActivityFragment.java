/*
 * Hosts the app's main WebView, loads a home page that a saved preference or the configUrl result
 * can replace, and turns detail and invite pages into share actions that open ShareActivity.
 * onPageStarted sets pageUrl, shareEnabled and the share button; shouldInterceptRequest records
 * the first image URL as shareImageUrl; and onPageFinished pushes page text through the local_obj
 * bridge into shareContent. A share click refines these fields from a per-page result,
 * BitmapLoadTask fetches a small thumbnail, and ShareActivity receives everything as extras. A
 * long press on an image stores imageUrl and offers ImageSaveTask. The configUrl result also
 * stores the platform list, the UC link and version data that drive an update dialog and
 * UpdateService downloads.
 */
package com.share.share;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.shenfan.updateapp.UpdateService;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityFragment extends Fragment {

    WebView webView;


    /**
     * Null until first needed, then fetched from the activity by either the share click handler or
     * getVersionCode and reused afterwards.
     */
    private PackageManager packageManager;

    /**
     * Static, so it outlives any single fragment instance; onCreateView replaces it with the saved
     * "homeurl" preference, and the config handler may replace it again.
     */
    static String homeUrl = "http://www.portal.example/index/home/ar/1/version/1.27";
    /**
     * Its result is parsed as JSON in onCreateView for the keys homeurl, app, needapp, uc, url,
     * versioncode, versionname, updatedesc and updatetype.
     */
    static String configUrl = "http://203.0.113.10/config.php";
    /**
     * Default download link; the config key "url" overwrites it before the update dialog can call
     * startDownload with it.
     */
    String apkUrl = "http://download.example/down/zhushou.apk";


    View rootView;
    LinearLayout shareLayout;
    Button shareButton;

    /**
     * The last detail or invite URL seen by onPageStarted; the share button is hidden until such a
     * page has started, so the click handler always finds it set.
     */
    String pageUrl;
    String shareUrl;
    String analyzeUrl;
    String shareTitle;
    String shareImageUrl;
    /**
     * Filled from the "qurl" key on the non-invite share path, and cleared to an empty string on
     * the invite path.
     */
    String shareUrlCircle;
    String shareContent;
    /**
     * True only while the most recently started page is a detail or invite page; it gates both the
     * bridge script in onPageFinished and image capture in shouldInterceptRequest.
     */
    boolean shareEnabled = false;
    /**
     * Set to true once an image URL has been recorded. Nothing in this class sets it back to
     * false, so only the first qualifying image seen during the fragment's lifetime becomes
     * shareImageUrl this way.
     */
    boolean imageCaptured = false;

    /**
     * When this is null or empty, the share click skips the UC prompt and carries on with the
     * share request.
     */
    String ucUrl;//UC浏览器地址

    /**
     * Read from the launch intent's "openUrl" query parameter; loadHomePage opens it once and then
     * clears it.
     */
    String openUrl;//打开时转到的页面

    JSONObject needApp;

    String versionName = "";
    String updateDesc = "";
    int updateType = 0;//更新类型 0不强制 1强制更新

    /**
     * Held from onShowFileChooser until onActivityResult sees request code 10000, then always set
     * back to null.
     */
    ValueCallback<Uri[]> fileChooserCallback;

    Context context;

    /**
     * Empty map passed with every loadUrl call in loadHomePage, so no extra request headers are
     * added.
     */
    Map<String, String> httpHeaders = new HashMap<>();

    /**
     * Static, read from the wexin_app_id string resource in onCreate and used both to create and
     * to register wxApi.
     */
    private static String wxAppId;
    IWXAPI wxApi;

    /**
     * Shown when a share is requested, and cancelled on every result path: request failure, JSON
     * error, invite success, or BitmapLoadTask completion.
     */
    ProgressDialog progressDialog;

    /**
     * Time in milliseconds of the last auth request sent from a withdraw page; zero means none has
     * been sent yet.
     */
    long lastWithdrawTime = 0;

    public MainActivityFragment() {
    }

    /**
     * Exposed to page script as "local_obj". WebView calls JavascriptInterface methods on its own
     * background thread, so shareContent is written off the main thread here.
     */
    final class PageSourceBridge {
        @JavascriptInterface
        public final void showSource(String html) {
            shareContent = stripHtml(html);
            shareContent = shareContent.trim();
            // Text longer than 30 characters is cut to its first 30. For example, a 45-character
            // text keeps characters 0 to 29, and the cut is trimmed again because it may end in
            // whitespace.
            if (shareContent.length() > 30) {
                shareContent = shareContent.substring(0, 30);
                shareContent = shareContent.trim();
            }

        }
    }

    /**
     * Removes whole script blocks, then whole style blocks, then any remaining tag, and trims the
     * result. Blocks go first so that their bodies are dropped too, and not just their tags. For
     * example, "<p>Hi<script>x()</script></p>" becomes "Hi". HTML entities are left as they are.
     */
    public static String stripHtml(String content) {
        String regEx_script = "<script[^>]*?>[\\s\\S]*?<\\/script>";
        Pattern p = Pattern.compile(regEx_script, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(content);
        content = m.replaceAll("");
        String regEx = "<style[^>]*?>[\\s\\S]*?<\\/style>";
        p = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
        m = p.matcher(content);
        content = m.replaceAll("");
        String regEx_html = "<[^>]+>";
        p = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
        m = p.matcher(content);
        content = m.replaceAll("");
        content = content.trim();
        return content;
    }

    public interface FragmentInteractionListener {
        void onPageChanged(WebView webView, boolean canGoBack);
    }

    /**
     * Scales to exactly 100x100 without keeping the aspect ratio, and encodes as PNG. If the
     * result is 32 KB or larger, it re-encodes as JPEG at quality 90, 80 and so on down to 0,
     * stopping at the first result under 32 KB. It then decodes the final bytes into a new Bitmap.
     */
    private static Bitmap compressBitmap(final Bitmap bitmap) {
        //实现图片的缩放
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, true);

        // createScaledBitmap can return the same instance when the size already matches. Recycling
        // the source is allowed only when a new bitmap was made, otherwise the bitmap still in use
        // would be destroyed.
        if (scaledBitmap != bitmap) {
            bitmap.recycle();
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        int quality = 100;
        // Example: a 40 KB PNG leads to a JPEG at quality 90; if that is 20 KB, the loop ends
        // after one pass. The reset clears the previous attempt, so each check measures only the
        // latest encoding.
        while (baos.toByteArray().length >= 32 * 1024) {
            baos.reset();
            quality -= 10;
            if (quality < 0) {
                quality = 0;
            }
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            // Quality has no lower step, so the loop stops here even if the quality-0 JPEG is
            // still 32 KB or more.
            if (quality == 0) {
                break;
            }
        }

        // The returned bitmap is decoded from the compressed bytes, so it carries the JPEG quality
        // loss rather than the scaled pixels.
        ByteArrayInputStream input = new ByteArrayInputStream(baos.toByteArray());
        Bitmap compressedBitmap = BitmapFactory.decodeStream(input);

        try {
            baos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            input.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return compressedBitmap;
    }

    /**
     * Case-insensitive suffix test on the URL. A trailing "?id=0" is removed first, so
     * "a.PNG?id=0" counts as an image, while "a.png?w=1" does not because any other query string
     * defeats the suffix test.
     */
    static boolean isImageUrl(String url) {
        String urlLower = url.toLowerCase();
        if (urlLower.endsWith("?id=0")) {
            urlLower = urlLower.substring(0, urlLower.length() - 5);
        }
        return urlLower.endsWith(".jpg") || urlLower.endsWith(".jpeg") || urlLower.endsWith(".png")
                || urlLower.endsWith(".gif") || urlLower.endsWith(".bmp");
    }

    /**
     * Raw AsyncTask whose first parameter is the share image URL. The background step downloads
     * and shrinks the image; onPostExecute cancels the progress dialog and opens ShareActivity
     * with the share fields. The bitmap is added only when it loaded, so sharing proceeds even
     * without an image.
     */
    final class BitmapLoadTask extends AsyncTask {
        /**
         * 连接超时的时间20s，读取的时间300s
         **/
        private static final int CONNECT_TIMEOUT = 20 * 1000;
        /**
         * Both timeouts are in milliseconds, as HttpURLConnection expects; ImageSaveTask reuses
         * CONNECT_TIMEOUT.
         */
        private static final int READ_TIMEOUT = 300 * 1000;

        @Override
        protected final Object doInBackground(Object[] params) {
            return downloadBitmap((String[]) params);
        }

        @Override
        protected final void onPostExecute(Object o) {
            final Bitmap result = (Bitmap) o;
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            try {
                // The platform starts empty, so this branch always sends "WX|Circle".
                String platform = "";
                if (platform.trim().length() == 0) {
                    platform = "WX|Circle";
                }
                Intent i = new Intent(context, ShareActivity.class);
                i.putExtra("AnalyzeUrl", analyzeUrl);
                i.putExtra("ShareUrl", shareUrl);
                i.putExtra("ShareTitle", shareTitle);
                i.putExtra("ShareImgUrl", shareImageUrl);
                i.putExtra("ShareContent", shareContent);
                i.putExtra("ShareUrlCircle", shareUrlCircle);
                if (result != null) {
                    i.putExtra("bitmap", result);
                }
                i.putExtra("token", "");
                i.putExtra("platform", platform);
                startActivity(i);
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(context, "分享失败", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * @param params params[0] 图片的url
         * @return Bitmap 返回位图
         */
        private Bitmap downloadBitmap(String... params) {
            // Returns null on any status other than 200, or on any exception, which includes a
            // failed decode passed into compressBitmap. The connection is disconnected in the
            // finally block on both paths.
            try {
                URL u = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                try {
                    if (conn.getResponseCode() == 200) {
                        return compressBitmap(BitmapFactory.decodeStream(conn.getInputStream()));
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Downloads imageUrl, which the long-press handler sets, into Download under a
     * millisecond-timestamp name. The background step returns the toast text for either success or
     * failure.
     */
    final class ImageSaveTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            return saveImage();
        }

        @Override
        protected final void onPostExecute(Object o) {
            String result = (String) o;

            try {
                // A cancelled task shows no toast, even though the file may already be written.
                if (isCancelled()) {
                    return;
                }
                // The application context is used so that the toast does not depend on the
                // activity still being shown.
                Toast.makeText(context.getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * 保存图片
         */
        private String saveImage() {
            String msg;
            try {
                String destPath = Environment.getExternalStorageDirectory().toString();

                File f = new File(destPath + "/Download");
                if (!f.exists()) {
                    f.mkdirs();
                }
                // The extension is everything from the last dot. For example, ".../a.jpg?id=0"
                // gives ".jpg?id=0", which becomes ".jpg". A URL with no dot makes substring(-1)
                // throw, and that ends in the failure message.
                int l = imageUrl.lastIndexOf(".");
                String fileExt = imageUrl.substring(l);
                if (fileExt.endsWith("?id=0")) {
                    fileExt = fileExt.replace("?id=0", "");
                }

                // The name is the current time in milliseconds plus the extension, for example
                // "<millis>.jpg", so repeated saves of the same image do not overwrite each other.
                File fo = new File(destPath + "/Download/" + (new Date().getTime()) + fileExt);
                URL u = new URL(imageUrl);
                HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(BitmapLoadTask.CONNECT_TIMEOUT);
                InputStream ins = null;
                if (conn.getResponseCode() == 200) {
                    ins = conn.getInputStream();
                }
                byte[] data = new byte[4096];

                int len;
                FileOutputStream fos = new FileOutputStream(fo);
                try {
                    // Copies in 4 KB chunks until read returns -1 at end of stream.
                    while ((len = ins.read(data)) != -1) {
                        fos.write(data, 0, len);
                    }
                } finally {
                    // Runs even if a read fails, so the file handle is closed and the connection
                    // is released before the catch builds the failure message.
                    fos.close();
                    conn.disconnect();
                }

                msg = "图片已保存至：" + fo.getAbsolutePath();
            } catch (Exception ex) {
                // Any exception, including a missing directory or a network failure, becomes a
                // message rather than a crash; the text includes the exception's localized
                // message.
                msg = "保存失败！" + ex.getLocalizedMessage();
            }
            return msg;
        }
    }

    /**
     * 长按选中的图片地址
     */
    String imageUrl;

    /**
     * getActivity is available here because onAttach has already run. The WeChat API is created
     * and registered once per fragment instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the later toasts, dialogs, preferences and intents that run from callbacks.
        context = getActivity();
        if (getActivity().getIntent() != null) {
            if (getActivity().getIntent().getData() != null) {
                // Only the "openUrl" query parameter of the launch data is used; an intent with no
                // data leaves openUrl null.
                openUrl = getActivity().getIntent().getData().getQueryParameter("openUrl");
            }
        }
        wxAppId = getString(R.string.wexin_app_id);
        wxApi = WXAPIFactory.createWXAPI(getActivity(), wxAppId, true);
        wxApi.registerApp(wxAppId);
    }

    /**
     * Builds a user-info auth request with fixed scope and state values; it is sent from
     * onPageStarted on withdraw pages.
     */
    private static SendAuth.Req createAuthRequest() {
        // send oauth request
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        return req;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, wires the share button, configures the WebView and its clients,
        // loads or restores a page, and then requests configUrl. The config result updates state
        // that later share clicks and page loads read.
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        webView = rootView.findViewById(R.id.wv_main_webView);
        shareLayout = rootView.findViewById(R.id.ll_main_share_ll);
        shareButton = rootView.findViewById(R.id.btn_main_share_open);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The "fakePlatformInfo" preference holds the comma-separated "app" value from the
                // config. For each entry that is a key of PlatformApps.packageNames, its mapped
                // package is looked up among the installed packages, and the first installed one
                // lets the share continue.
                String fakeplatforms = PrefUtils.getString(context, "fakePlatformInfo", "");
                if (!TextUtils.isEmpty(fakeplatforms)) {
                    String[] arr = fakeplatforms.split(",");
                    boolean matched = false;
                    for (int i = 0; i < arr.length; i++) {
                        if (PlatformApps.packageNames.containsKey(arr[i])) {
                            String packageName = PlatformApps.packageNames.get(arr[i]);

                            boolean isInstalled = false;

                            if (packageManager == null) {
                                packageManager = getActivity().getPackageManager();
                            }
                            // The installed-package list is fetched again for every matching key
                            // instead of once per click.
                            List<PackageInfo> packages = packageManager.getInstalledPackages(0);
                            for (PackageInfo pi : packages) {
                                if (pi.packageName.equals(packageName)) {
                                    isInstalled = true;
                                    break;
                                }
                            }

                            if (isInstalled) {
                                matched = true;
                                break;
                            }
                        }
                    }

                    // Reached when no listed app is installed. With a UC link present, a
                    // non-cancelable dialog offers to download it, and the click returns without
                    // sharing. With no UC link, or with an empty preference, the share goes ahead.
                    if (!matched && !TextUtils.isEmpty(ucUrl)) {
                        final String ucLink = ucUrl;

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("提示")
                                .setMessage("请安装UC浏览器进行分享");
                        // The dialog is shown only while the activity is not finishing, but the
                        // return below runs either way, so no share starts.
                        if (!(MainActivityFragment.this.getActivity().isFinishing())) {
                            builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(final DialogInterface dialogInterface, final int i) {
                                    Toast.makeText(context, "已经开始下载，通知栏查看进度", Toast.LENGTH_LONG).show();

                                    startDownload(ucLink);
                                }
                            }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).setCancelable(false).show();
                        }
                        return;
                    }
                }

                // Shown before any share request. Each callback below cancels it, except that on
                // the non-invite success path BitmapLoadTask cancels it later.
                progressDialog = ProgressDialog.show(context, "", "正在获取分享信息...", false);

                //判断是不是和邀请页面
                if (pageUrl.contains("Invite/index")) {
                    // Invite pages are rewritten, for example ".../Invite/index/5" becomes
                    // ".../AppInvite/index/5". The whole result string becomes the title, all
                    // other share fields are cleared, and ShareActivity opens at once with "WX|QQ"
                    // and no bitmap.
                    shareUrl = pageUrl.replace("Invite/index", "AppInvite/index");
                    new com.hdl.myhttputils.a_2()
                            .a(shareUrl)
                            .a(new com.hdl.myhttputils.a.d() {
                                @Override
                                public final void a(Object o) {
                                    String result = (String) o;
                                    shareTitle = result;

                                    analyzeUrl = "";
                                    shareUrl = "";
                                    shareContent = "";
                                    shareImageUrl = "";
                                    shareUrlCircle = "";

                                    if (progressDialog != null) {
                                        progressDialog.cancel();
                                    }
                                    String platform = "WX|QQ";
                                    try {
                                        Bitmap bitmapfromView = null;
                                        if (platform.trim().length() == 0) {
                                            platform = "WX|Circle";
                                        }
                                        Intent i = new Intent(context, ShareActivity.class);
                                        i.putExtra("AnalyzeUrl", analyzeUrl);
                                        i.putExtra("ShareUrl", shareUrl);
                                        i.putExtra("ShareTitle", shareTitle);
                                        i.putExtra("ShareImgUrl", shareImageUrl);
                                        i.putExtra("ShareContent", shareContent);
                                        i.putExtra("ShareUrlCircle", shareUrlCircle);
                                        if (bitmapfromView != null) {
                                            i.putExtra("bitmap", bitmapfromView);
                                        }
                                        i.putExtra("token", "");
                                        i.putExtra("platform", platform);
                                        startActivity(i);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        Toast.makeText(context, "分享失败", Toast.LENGTH_LONG).show();
                                    }

                                }

                                @Override
                                public final void a(Throwable e) {
                                    if (progressDialog != null) {
                                        progressDialog.cancel();
                                    }
                                    Toast.makeText(context, "获取信息失败", Toast.LENGTH_LONG).show();
                                }
                            });
                    // Stops here so that the mod=index handling below never runs for invite pages.
                    return;
                }

                // For example, "...?mod=index&id=9" becomes "...?mod=app&id=9". A page URL without
                // "mod=index" is used unchanged. The result must be JSON with furl, title, desc,
                // img, qurl and api; a missing key throws JSONException, which cancels the dialog
                // and shows an error toast.
                shareUrl = pageUrl.replace("mod=index", "mod=app");
                new com.hdl.myhttputils.a_2()
                        .a(shareUrl)
                        .a(new com.hdl.myhttputils.a.d() {
                            @Override
                            public final void a(Object o) {
                                String result = (String) o;

                                JSONObject json;
                                try {
                                    json = new JSONObject(result);
                                    shareUrl = json.getString("furl");
                                    shareTitle = json.getString("title");
                                    shareContent = json.getString("desc");

                                    shareImageUrl = json.getString("img");
                                    shareUrlCircle = json.getString("qurl");
                                    analyzeUrl = json.getString("api");

                                    // The "img" value replaces any image captured from the page,
                                    // and the progress dialog stays up until BitmapLoadTask's
                                    // onPostExecute.
                                    new BitmapLoadTask().execute(new String[]{shareImageUrl});
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    if (progressDialog != null) {
                                        progressDialog.cancel();
                                    }
                                    Toast.makeText(context, "获取信息出错", Toast.LENGTH_LONG).show();
                                }

                            }

                            @Override
                            public final void a(Throwable e) {
                                if (progressDialog != null) {
                                    progressDialog.cancel();
                                }
                                Toast.makeText(context, "获取信息失败", Toast.LENGTH_LONG).show();
                            }
                        });
            }
        });

        // The WebView must hold focus for its key listener to receive the back key.
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public final boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed only on key down while there is history to go back to.
                // Otherwise false lets the activity handle it, so back on the first page goes to
                // the host.
                if ((keyCode == KeyEvent.KEYCODE_BACK)
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && webView.canGoBack()) {
                    webView.goBack(); //goBack()表示返回WebView的上一页面
                    return true;
                }
                return false;
            }
        });
        webView.setHttpAuthUsernamePassword("10.0.0.172", "", "", "");

        WebSettings settings = webView.getSettings();
        // The added suffix lets the loaded pages recognise requests coming from this app.
        settings.setUserAgentString(settings.getUserAgentString() + " kuaizhuanapp_android 1.5");

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);// 缓存模式
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);// 支持js
        settings.setDefaultTextEncodingName("utf8");
        settings.setAllowFileAccess(true);// 设置允许访问文件数据


        webView.setTag("webView");
        // The name "local_obj" must match the name used by the script that onPageFinished injects.
        webView.addJavascriptInterface(new PageSourceBridge(), "local_obj");
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This constant exists only from API 21, hence the version check.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public final void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                // The page title is the default share title; share-click results overwrite it
                // later.
                shareTitle = title;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public final boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {
                super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                fileChooserCallback = filePathCallback;

                Intent intent = fileChooserParams.createIntent();
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                String mime = "*/*";
                if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null
                        && fileChooserParams.getAcceptTypes().length > 0) {
                    mime = fileChooserParams.getAcceptTypes()[0];
                    if (TextUtils.isEmpty(mime)) {
                        mime = "*/*";
                    }
                }
                intent.setType(mime);
                CharSequence title = fileChooserParams.getTitle();
                if (TextUtils.isEmpty(title)) {
                    title = "选择文件";
                }
                Intent chooser = Intent.createChooser(intent, title);
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult with request code 10000.
                startActivityForResult(chooser, 10000);

                return true;
            }

        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public final void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                if (shareEnabled) {
                    webView.loadUrl("javascript:window.local_obj.showSource('<head>'+document.getElementsByClassName('content')[0].innerHTML+'</head>');");
                }
            }

            @Override
            public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);

                if (listener != null) {
                    listener.onPageChanged(webView, webView.canGoBack());
                }

                //判断是不是详情页
                if (url.contains("detail") || url.contains("Invite/index")) {
                    //显示分享按钮
                    shareLayout.setVisibility(View.VISIBLE);
                    // pageUrl and shareEnabled are set together, so that the share click and
                    // onPageFinished both refer to this page.
                    shareEnabled = true;
                    pageUrl = url;
                    if (url.contains("Invite/index")) {
                        shareButton.setText("马上邀请");
                    } else {
                        shareButton.setText("点击分享");
                    }

                } else {
                    shareLayout.setVisibility(View.GONE);
                    shareEnabled = false;
                }

                // An auth request is sent at most once every 30 seconds. For example, with a send
                // at time t, a withdraw page started at t+10 s sends nothing, and one at t+31 s
                // sends again and resets the timer.
                if (url.contains("/withdraw/yijian")) {
                    if (lastWithdrawTime + (30 * 1000) < System.currentTimeMillis()) {
                        wxApi.sendReq(createAuthRequest());
                        lastWithdrawTime = System.currentTimeMillis();
                    }
                }

            }

            @Override
            public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            // WebView calls this on a background thread. The SDK check limits recording to
            // versions before 21. On newer versions the request-based overload records the image,
            // and its super call may reach this overload as well.
            @Override
            public final WebResourceResponse shouldInterceptRequest(final WebView webView, String url) {
                // 记录详情页中加载的第一张图片作为分享图
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && shareEnabled && !imageCaptured
                        && isImageUrl(url)) {
                    shareImageUrl = url;
                    imageCaptured = true;
                }
                return super.shouldInterceptRequest(webView, url);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public final WebResourceResponse shouldInterceptRequest(final WebView webView, WebResourceRequest request) {
                // The URL is read only while a share page is active and no image has been recorded
                // yet, so the first matching resource wins.
                if (shareEnabled && !imageCaptured) {
                    String url = request.getUrl().toString();
                    if (isImageUrl(url)) {
                        shareImageUrl = url;
                        imageCaptured = true;
                    }
                }
                return super.shouldInterceptRequest(webView, request);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load every link itself instead of handing it to
                // another app.
                return false;
            }

            @Override
            public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
                //不在默认浏览器打开
                return false;
            }

        });

        webView.setLongClickable(true);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View v) {
                if (!(v instanceof WebView)) {
                    return false;
                }
                final WebView.HitTestResult webviewResult = ((WebView) v).getHitTestResult();
                if (webviewResult == null) {
                    return false;
                }
                int type = webviewResult.getType();
                if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    imageUrl = webviewResult.getExtra();
                    final AlertDialog.Builder imageDialog = new AlertDialog.Builder(context);
                    imageDialog.setMessage("是否保存图片？");
                    imageDialog.setPositiveButton("是", new ImageSaveListener(MainActivityFragment.this));
                    imageDialog.setNegativeButton("否", null);
                    imageDialog.show();
                }
                return false;
            }
        });

        // A saved home URL takes priority over the static default. On first run the default is
        // saved, so the preference is never empty afterwards.
        final String lastHomeUrl = PrefUtils.getString(context, "homeurl", "");
        if (!TextUtils.isEmpty(lastHomeUrl)) {
            homeUrl = lastHomeUrl;
        } else {
            PrefUtils.putString(context, "homeurl", homeUrl);
        }

        // A saved WebView state is restored only if it was saved less than 30 minutes ago. For
        // example, saved 20 minutes ago means restore; saved 40 minutes ago means the home page is
        // reloaded.
        if (savedInstanceState != null
                && PrefUtils.getLong(context, "savetime") + (30 * 60 * 1000) > System.currentTimeMillis()) {
            webView.restoreState(savedInstanceState);
        } else {
            loadHomePage();
        }

        new com.hdl.myhttputils.a_2()
                .a(configUrl)
                .a(new com.hdl.myhttputils.a.d() {
                    // A result that is not JSON is ignored. Each key is read in its own try block,
                    // so one missing key does not stop the others from being applied.
                    @Override
                    public final void a(Object o) {
                        String result = (String) o;
                        JSONObject json;
                        String s;
                        try {
                            json = new JSONObject(result);
                        } catch (JSONException e) {
                            return;
                        }

                        try {
                            s = json.getString("homeurl");
                            // The page is reloaded, and the preference updated, only when the
                            // configured home URL differs from the current one.
                            if ((!TextUtils.isEmpty(s)) && (!s.equals(homeUrl))) {
                                homeUrl = s;
                                loadHomePage();
                                PrefUtils.putString(context, "homeurl", s);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            s = json.getString("app");
                            // This value is stored for the share click's installed-app check
                            // rather than used here.
                            PrefUtils.putString(context, "fakePlatformInfo", s);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            if (json.has("needapp")) {
                                needApp = json.getJSONObject("needapp");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            ucUrl = json.getString("uc");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            // apkUrl is assigned before the other keys are read, so a config that
                            // has "url" but lacks a later key still changes it, while the rest of
                            // the block is skipped silently.
                            apkUrl = json.getString("url");

                            final String versionCodeStr = json.getString("versioncode");
                            versionName = json.getString("versionname");
                            updateDesc = json.getString("updatedesc");
                            updateType = json.getInt("updatetype");
                            int versionCode = 0;
                            try {
                                // A versioncode that is not numeric leaves 0, which can never
                                // exceed the installed version, so no dialog is shown.
                                versionCode = Integer.parseInt(versionCodeStr);
                            } catch (NumberFormatException ex) {
                            }

                            int nowversion = getVersionCode(context.getPackageName());

                            //有新版本
                            if (nowversion < versionCode) {
                                // For example, installed version 5 with versioncode "6" shows the
                                // dialog, while "5" shows nothing. The dialog cannot be dismissed
                                // by tapping outside it.
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("版本更新")
                                        .setMessage("最新版本：" + versionName + "\r\n" + "更新内容：" + "\r\n" + updateDesc);
                                if (!(MainActivityFragment.this.getActivity().isFinishing())) {
                                    builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(final DialogInterface dialogInterface, final int i) {
                                            Toast.makeText(context, "已经开始下载，通知栏查看进度", Toast.LENGTH_LONG).show();
                                            startDownload(apkUrl);
                                            // With updateType 1, the activity finishes after
                                            // either button: after starting the download, or after
                                            // the update is refused.
                                            if (updateType == 1) {
                                                //强制更新时直接关闭程序
                                                MainActivityFragment.this.getActivity().finish();
                                            }
                                        }
                                    }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            if (updateType == 1) {
                                                //强制更新，取消安装后，直接关闭程序
                                                MainActivityFragment.this.getActivity().finish();
                                            }
                                        }
                                    }).setCancelable(false).show();
                                }
                            }

                        } catch (JSONException e) {
                        }
                    }

                    @Override
                    public final void a(Throwable e) {
                    }
                });
        return rootView;
    }

    /**
     * Returns the installed versionCode for the package, or 0 when it is not found.
     */
    final int getVersionCode(String packageName) {
        if (packageManager == null) {
            packageManager = getActivity().getPackageManager();
        }
        try {
            PackageInfo info = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_META_DATA);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Throws for a null URL or a null context. The download settings are copied from an
     * UpdateService.a_2 built from the URL into intent extras, and UpdateService is started with
     * them.
     */
    public final void startDownload(String downloadUrl) {
        if (downloadUrl == null) {
            throw new NullPointerException("downloadUrl == null");
        }

        UpdateService.a_2 updateapi = new UpdateService.a_2(downloadUrl);
        // g and h are set to -1 before they are copied into the two notification-flag extras
        // below.
        updateapi.g = -1;
        updateapi.h = -1;

        if (context == null) {
            throw new NullPointerException("context == null");
        }
        Intent intent = new Intent();
        intent.setClass(context, UpdateService.class);
        intent.putExtra("downloadUrl", updateapi.a);
        // A b field still at -1 is filled from UpdateService.a_2.a(context), and c then copies b
        // when c is still -1.
        if (updateapi.b == -1)
            updateapi.b =
                    UpdateService.a_2.a(context);
        if (updateapi.c == -1)
            updateapi.c =
                    updateapi.b;
        intent.putExtra("icoResId", updateapi.b);
        intent.putExtra("storeDir", updateapi.e);
        intent.putExtra("icoSmallResId", updateapi.c);
        intent.putExtra("updateProgress", updateapi.d);
        intent.putExtra("downloadNotificationFlag", updateapi.f);
        intent.putExtra("downloadSuccessNotificationFlag", updateapi.g);
        intent.putExtra("downloadErrorNotificationFlag", updateapi.h);
        intent.putExtra("isSendBroadcast", updateapi.i);

        context.startService(intent);
    }

    /**
     * Loads the home page. When openUrl is set, it opens that page 400 ms later, then clears
     * openUrl so that a later home reload from the config does not open it again.
     */
    final void loadHomePage() {
        webView.loadUrl(homeUrl, httpHeaders);
        if (!TextUtils.isEmpty(openUrl)) {
            //延迟打开其他页面
            webView.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    webView.loadUrl(openUrl, httpHeaders);
                    openUrl = null;
                }
            }, 400);
        }
    }

    /**
     * Handles only request code 10000. On API 21 and above the parsed result is delivered; on
     * lower versions the callback is dropped with no value. Clearing it lets the next chooser
     * store a new one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10000) {
            if (fileChooserCallback != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                }
                fileChooserCallback = null;
            }
        }
    }

    /**
     * Set in onAttach; onPageStarted reports every navigation to it.
     */
    FragmentInteractionListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Called with this fragment's class name; b runs on pause and a runs on resume, so the
        // calls come in pairs.
        com.b.a.b.b(MainActivityFragment.this.getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        com.b.a.b.a(MainActivityFragment.this.getClass().getName());
    }

    /**
     * Saves the WebView state and records the time, which onCreateView checks against its
     * 30-minute window.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
        PrefUtils.putLong(context, "savetime", System.currentTimeMillis());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

}
