/*
 * Handles the positive button of the save-image dialog: it shows a short toast, then starts the
 * fragment's ImageSaveTask, which downloads the fragment's current imageUrl into the Download
 * folder.
 */
package com.share.share;

import android.content.DialogInterface;
import android.widget.Toast;

final class ImageSaveListener implements DialogInterface.OnClickListener {
    final MainActivityFragment fragment;

    ImageSaveListener(final MainActivityFragment webViewFragment) {
        this.fragment = webViewFragment;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int i) {
        Toast.makeText(this.fragment.context, "图片开始下载", Toast.LENGTH_SHORT).show();
        this.fragment.new ImageSaveTask().execute(new String[0]);
    }
}
