/*
 * Runs the app once for a person to look at, with no assertions. A Portal serves every file of
 * stubs/portal, and MainActivityFragment's static configUrl is pointed at it before the activity
 * is built. Portal.settle runs before anything is read. The fragment's state is printed, the
 * window is drawn into a bitmap, and any showing dialog is drawn on top of it.
 */
package com.share.share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AlertDialog;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here: serves stubs/portal on 127.0.0.1:8099, starts MainActivity
 * from its launcher intent, lets the config apply, prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        Portal portal = new Portal(8099);
        // listFiles gives null when stubs/portal is missing, so the loop then throws; the test
        // must run from the folder that holds stubs, and a subfolder inside it makes readAllBytes
        // fail.
        for (File file : new File("stubs/portal").listFiles()) {
            portal.files.put("/" + file.getName(), Files.readAllBytes(file.toPath()));
        }
        // Set before buildActivity, because setup() below runs the launch that should reach the
        // portal.
        MainActivityFragment.configUrl = portal.url("/config.php");
        // This resolves the manifest's MAIN/LAUNCHER entry, so MainActivity gets the same intent
        // as a start from the home screen.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Portal.settle();

        // The cast holds only while MainActivity places MainActivityFragment in
        // android.R.id.content.
        MainActivityFragment fragment = (MainActivityFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Robolectric's WebView shadow records the URL given to loadUrl without fetching it.
        System.out.println("page: " + shadowOf(fragment.webView).getLastLoadedUrl());
        // INVISIBLE and GONE both print hidden.
        System.out.println("share bar: " + (fragment.shareLayout.getVisibility() == View.VISIBLE ? fragment.shareButton.getText() : "hidden"));
        View screen = activity.getWindow().getDecorView();
        // createBitmap throws on a zero size, so the decor view must already be laid out by
        // setup().
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        // Real pixels land in the bitmap only because the class runs in NATIVE graphics mode.
        screen.draw(canvas);
        AlertDialog dialog = AppTest.dialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + AppTest.text(dialog, R.id.alertTitle) + " / "
                    + AppTest.text(dialog, android.R.id.message) + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                    + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
            View box = dialog.getWindow().getDecorView();
            // A dialog has its own window outside the decor view, so it is drawn separately and
            // shifted by half the size difference; a 1080x1920 screen and a 900x600 box give an
            // offset of 90,660.
            canvas.translate((screen.getWidth() - box.getWidth()) / 2f, (screen.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        // FileOutputStream fails when the target folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
        portal.server.stop(0);
    }
}
