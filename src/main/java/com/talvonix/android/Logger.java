/*
 * Static logger shared by the package. Every public method funnels into writeLog with a level from
 * 0 to 3, and nothing is logged until setContext has supplied a Context. writeLog sends the
 * message to logcat when debug mode is on or the platform log level allows it. When a second tag
 * is enabled, it then appends a line to a text file in external storage. Several aliases map to
 * the same level, and every Throwable variant except logException appends the throwable's string
 * form to the message.
 */
package com.talvonix.android;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Calendar;

class Logger {
    public static Context context;

    private static Context getContext() {
        return context;
    }

    static void setContext(Context mcontext){
        context = mcontext;
    }
    public static void debug(String TAG, String string) {
        writeLog(TAG, string, 2);
    }

    // level: 0 = error, 1 = info, 2 = debug, 3 = verbose
    private static void writeLog(String TAG, String string, int level) {
        // Calls made before setContext are dropped entirely, including the logcat output and not
        // only the file write.
        if (getContext() == null) {
            return;
        }

        // The prefix is added before both the logcat call and the file line, so both carry the
        // same tag.
        TAG = "TalvoNix - " + TAG;

        // Logs only in debug mode or when the TalvoNixLogLevel tag is loggable at the matching
        // platform level: Log.ERROR for 0, then Log.INFO, Log.DEBUG and Log.VERBOSE for 1 to 3
        if (!(Config.getInstance().debugMode || Log.isLoggable("TalvoNixLogLevel", level == 0 ? Log.ERROR : Log.INFO + 1 - level))) {
            return;
        }
        String levelName = "";

        switch (level) {
            case 0:
                levelName = "Error";
                Log.e(TAG, string);
                break;
            case 1:
                levelName = "Info";
                Log.i(TAG, string);
                break;
            case 2:
                levelName = "Debug";
                Log.d(TAG, string);
                break;
            case 3:
                levelName = "Verbos";
                Log.v(TAG, string);
                break;
        }

        // Also writes to the log file when the TalvoNixLogWrite tag is loggable at VERBOSE
        if (!Log.isLoggable("TalvoNixLogWrite", Log.VERBOSE)) {
            return;
        }

        FileOutputStream fos = null;
        String dir = "";

        try {
            // From API 23 the app-specific external files directory is used. On older versions it
            // is a folder named after the package under the external storage root. If
            // getExternalFilesDir returns null, the resulting exception is caught below and
            // reported to logcat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                dir = getContext().getExternalFilesDir(null).toString();
            } else {
                dir = Environment.getExternalStorageDirectory() + "/" + getContext().getPackageName();
            }

            String path = dir + "/" + "TalvoNixLogs.txt";
            File file = new File(dir);
            File logFile = new File(path);

            if (!file.exists())
                file.mkdir();
            if (!logFile.exists())
                logFile.createNewFile();

            // Append mode keeps earlier lines across calls.
            fos = new FileOutputStream(logFile, true);
            String dates = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

            // Tab-separated date, level name, tag, message, e.g. "<date>\tDebug\tTalvoNix -
            // X\thello".
            String msg = dates + "\t" + levelName + "\t" + TAG + "\t" + string + "\n";
            fos.write(msg.getBytes());
        } catch (Exception e) {
            Log.e(TAG, "Exception in writing log: " + "[dir] " + dir + " [error] " + e.getMessage());
        } finally {
            // Close failures are swallowed so a failed close does not reach the caller.
            try {
                if (fos != null)
                    fos.close();
            } catch (Exception e) {
            }
        }
    }

    public static void logException(String TAG, String string, Throwable throwable) {
        // The throwable is not passed on; only the message is logged, at error level.
        writeLog(TAG, string, 0);
    }

    public static void error(String TAG, String string) {
        writeLog(TAG, string, 0);
    }

    public static void verbose(String TAG, String string) {
        writeLog(TAG, string, 3);
    }

    public static void error(String TAG, String string, Throwable throwable) {
        writeLog(TAG, string + throwable, 0);
    }

    public static void e(String TAG, String string) {
        writeLog(TAG, string, 0);
    }

    public static void e(String TAG, String string, Throwable throwable) {
        writeLog(TAG, string + throwable, 0);
    }

    public static void info(String TAG, String string) {
        writeLog(TAG, string, 1);
    }

    public static void logInfo(String TAG, String string) {
        writeLog(TAG, string, 1);
    }

    public static void logInfo(String TAG, String string, Throwable throwable) {
        writeLog(TAG, string + throwable, 1);
    }

    // warnings have no level of their own: they are written at info
    public static void w(String TAG, String string) {
        writeLog(TAG, string, 1);
    }

    public static void logWarn(String TAG, String string) {
        writeLog(TAG, string, 1);
    }

    public static void d(String TAG, String string) {
        writeLog(TAG, string, 2);
    }

    public static void logDebug(String TAG, String string) {
        writeLog(TAG, string, 2);
    }

    public static void debug(String TAG, String string, Throwable throwable) {
        writeLog(TAG, string + throwable, 2);
    }
}
