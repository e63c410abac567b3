/*
 * Shared threading and time helpers: a background HandlerThread is started once when the class
 * loads, and uiThread uses its looper as a relay that posts work on to the main thread.
 */
package net.dravivan.sdk;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;

final class Utils {
    private static final String _THREAD_NAME = "Utils";
    /**
     * Started by the static block below; its looper is only read by uiThread.
     */
    private static HandlerThread thread = new HandlerThread(_THREAD_NAME);
    private Utils(){}
    static {
        if(thread == null) {
            thread = new HandlerThread(_THREAD_NAME);
        }
        thread.start();
    }

    /**
     * 接続用スレッドにタスクを投入する。
     */
    static final void connThread(final Runnable runnable) {
        try {
            // Starts a separate thread for each call; a failure to start it is ignored.
            new Thread(runnable).start();
        } catch (final Exception ex) {
        }
    }

    /**
     * UI用スレッドにタスクを投入する。
     */
    static final void uiThread(final Runnable runnable) {
        try {
            // The runnable goes first to the helper thread, which posts it to the main looper, so
            // it runs later on the main thread even when called from there.
            new Handler(thread.getLooper()).post(new Runnable() {
                public void run() {
                    new Handler(Looper.getMainLooper()).post(runnable);
                }
            });
        } catch (final Exception ex) {
        }
    }

    @SuppressLint("SimpleDateFormat")
    static final String getDatetime() {
        // Builds a new formatter on each call, so callers share no formatter; it formats the
        // current time with the default locale and time zone, with milliseconds.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }
    @SuppressLint("SimpleDateFormat")
    static final String getDatetime(final String formatName) {
        return new SimpleDateFormat(formatName).format(new Date());
    }
}
