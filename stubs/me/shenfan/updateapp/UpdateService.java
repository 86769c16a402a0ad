package me.shenfan.updateapp;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the UpdateService library, which no registry serves: it downloads the intent's downloadUrl
 * into storeDir (the external Download folder when none is given), shows the progress in a notification
 * and, when done, opens the installer on the file.
 */
public class UpdateService extends IntentService {
    private static final int NOTIFICATION_ID = 1;

    /** The download's settings, as startDownload reads and sets them. */
    public static class a_2 {
        public String a;
        public int b = -1;
        public int c = -1;
        public int d = 1;
        public String e;
        public int f;
        public int g;
        public int h;
        public boolean i;

        public a_2(String downloadUrl) {
            a = downloadUrl;
        }

        /** The app's icon. */
        public static int a(Context context) {
            return context.getApplicationInfo().icon;
        }
    }

    public UpdateService() {
        super("UpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String downloadUrl = intent.getStringExtra("downloadUrl");
        String storeDir = intent.getStringExtra("storeDir");
        int step = Math.max(1, intent.getIntExtra("updateProgress", 1));
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("update", "update", NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "update")
                .setSmallIcon(intent.getIntExtra("icoSmallResId", a_2.a(this)))
                .setContentTitle(downloadUrl)
                .setDefaults(intent.getIntExtra("downloadNotificationFlag", 0));
        File dir = new File(Environment.getExternalStorageDirectory(), storeDir == null ? "Download" : storeDir);
        File file = new File(dir, downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1));
        try {
            dir.mkdirs();
            HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
            if (conn.getResponseCode() != 200) {
                throw new IllegalStateException("HTTP " + conn.getResponseCode());
            }
            long length = conn.getContentLength();
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                long done = 0;
                int shown = 0;
                for (int len; (len = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, len);
                    done += len;
                    int percent = length > 0 ? (int) (done * 100 / length) : 0;
                    if (percent >= shown + step) {
                        shown = percent;
                        manager.notify(NOTIFICATION_ID, builder.setProgress(100, percent, false).build());
                    }
                }
            }
        } catch (Exception e) {
            manager.notify(NOTIFICATION_ID, builder.setProgress(0, 0, false).setContentText("下载失败")
                    .setDefaults(intent.getIntExtra("downloadErrorNotificationFlag", 0)).build());
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file),
                        "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        manager.notify(NOTIFICATION_ID, builder.setProgress(0, 0, false).setContentText("下载完成，点击安装")
                .setContentIntent(PendingIntent.getActivity(this, 0, install, PendingIntent.FLAG_IMMUTABLE))
                .setDefaults(intent.getIntExtra("downloadSuccessNotificationFlag", 0)).build());
        startActivity(install);
    }
}
