/*
 * Downloads an update APK to a fixed external-storage path on a background thread and reports
 * progress through a notification. DownLoad starts a DownloadThread whose loop writes the stream
 * to the file and posts each percentage to mHandler as a what=1 message, or a what=101 message
 * carrying a string resource id on IOException. The handler redraws the progress notification; at
 * 100 it clears Constants.IS_DOWNING, checks that the archive has this app's package name and
 * signatures, then opens the system installer or deletes the file. mContext is static and set by
 * every constructor call.
 */
package com.alvinia.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.alvinia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class CheckVersionUtil {
    /**
     * Every notify and cancel uses this one id, so each progress update replaces the same
     * notification instead of adding another.
     */
    int notification_id = 19172439;

    public CheckVersionUtil(Context c) {
        mContext = c;
    }

    /**
     * Built with the no-argument Handler constructor, so the object must be created on a thread
     * with a Looper, usually the main thread; messages are then handled there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // The boxed percentage posted by run(), from 0 to 100.
                    int index = (Integer) msg.obj;
                    NotificationManager nm = (NotificationManager) mContext
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    // A new Notification and RemoteViews are built for every message; the shared
                    // id makes each notify replace the last one.
                    Notification notification = new Notification(R.drawable.notification_logo, mContext.getResources().getString(R.string.app_name)+"下载更新中",
                            System.currentTimeMillis());
                    notification.contentView = new RemoteViews(
                            mContext.getPackageName(),
                            R.layout.notification_layout);
                    // Max 100 matches the percentage scale, e.g. index 42 fills the bar to 42 and
                    // shows "42%".
                    notification.contentView.setProgressBar(R.id.pb, 100, index,
                            false);
                    notification.contentView.setTextViewText(R.id.star_text, index
                            + "%");
                    // At 100 the download is over, so the notification is cancelled instead of
                    // updated.
                    if (index >= 100) {
                        Constants.IS_DOWNING = false;
                        // Only an archive with this app's package name and identical signatures
                        // reaches the installer; any other file is deleted.
                        if (isSignedLikeThisApp("/mnt/sdcard/AlviNia.apk")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // A file URI with the APK MIME type opens the system package
                            // installer.
                            intent.setDataAndType(Uri
                                    .parse("file:///mnt/sdcard/AlviNia.apk"),
                                    "application/vnd.android.package-archive");
                            mContext.startActivity(intent);
                        } else {
                            new File("/mnt/sdcard/AlviNia.apk").delete();
                        }
                        nm.cancel(notification_id);
                    } else {
                        nm.notify(notification_id, notification);
                    }
                    break;
                // The download failed: msg.obj here is a string resource id, not text.
                case 101:
                    // Clearing the flag allows a new download; the partial file and the progress
                    // notification are removed before the toast.
                    Constants.IS_DOWNING = false;
                    new File("/mnt/sdcard/AlviNia.apk").delete();
                    ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE))
                            .cancel(notification_id);
                    int id = (Integer) msg.obj;
                    // The int overload of makeText looks up the text of the resource id.
                    Toast.makeText(mContext, id, Toast.LENGTH_SHORT).show();
                    break;


            }
        }
    }


            ;

    public void DownLoad(String urlPath, String pakcageName) {
        // Returns at once; progress and the result arrive later as handler messages.
        new Thread(new DownloadThread(urlPath, pakcageName)).start();

    }

    private boolean isSignedLikeThisApp(String apkPath) {
        try {
            PackageManager pm = mContext.getPackageManager();
            // getPackageArchiveInfo gives null for a missing or unreadable APK, which counts as a
            // mismatch.
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null
                    || !mContext.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signatures element by element, so count and order must
            // match as well as content.
            return installed.signatures != null
                    && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Static and overwritten by each constructor call, so the handler and signature check use the
     * latest context.
     */
    public static Context mContext;

    private class DownloadThread implements Runnable {
        private String urlPath;
        private String pakcageName;

        public DownloadThread(String urlPath, String pakcageName) {
            this.urlPath = urlPath;
            this.pakcageName = pakcageName;
        }

        @Override
        public void run() {
            HttpURLConnection mHttpURLConnection = null;
            InputStream input = null;
            FileOutputStream fos =null;
            try {
                File file = new File("/mnt/sdcard/AlviNia.apk");
                // Any earlier copy is removed before the new download starts.
                if(file.exists()) file.delete();
                URL url = new URL(urlPath);
                mHttpURLConnection = (HttpURLConnection) url.openConnection();
                System.currentTimeMillis();
                mHttpURLConnection.setRequestMethod("GET");
                int startposition = 0;
                // A range starting at byte 0 asks for the whole body.
                mHttpURLConnection.setRequestProperty("Range", "bytes=" + startposition + "-");
                // Only the connect phase has a timeout here; reads can wait indefinitely.
                mHttpURLConnection.setConnectTimeout(6000);
                input = mHttpURLConnection.getInputStream();
                // Returns -1 when the length is unknown; the percentage then stays 0 until the end.
                int filesize = mHttpURLConnection.getContentLength();
                byte[] buffer = new byte[1024];
                int tempFileSize = 0;
                int len = 0;
                fos = new FileOutputStream(file);
                while ((len = input.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    tempFileSize += len;
                    // long arithmetic keeps the percentage correct for large files
                    int index = filesize > 0 ? (int) ((long) tempFileSize * 100 / filesize) : 0;
                    // One message per buffer read, so the handler often receives the same
                    // percentage many times.
                    mHandler.obtainMessage(1, index).sendToTarget();
                }
                fos.flush();
                // With an unknown length the loop only ever sends 0, so this final 100 is what
                // triggers the install step.
                if (filesize <= 0) mHandler.obtainMessage(1, 100).sendToTarget();
                System.currentTimeMillis();
            } catch (IOException e) {
                e.printStackTrace();
                // A malformed URL is also an IOException, so it ends here too.
                mHandler.obtainMessage(101, R.string.network_conn_fail).sendToTarget();
            } finally {
                try {
                    if (input != null)
                        input.close();
                    if (fos != null)
                        fos.close();
                    if (mHttpURLConnection != null)
                        mHttpURLConnection.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
