/*
 * Static front end to the xlog native logger: it loads the native libraries, opens the appender on
 * a log directory, and filters and formats messages. d finds the caller's file and line by walking
 * the stack and adds them as a prefix. It then formats the text and hands it to printLog, which
 * drops levels below logLevel.
 */
package com.android.logupload;

import android.util.Log;

import com.tencent.mars.xlog.Xlog;

import java.io.File;
import java.util.Locale;

public class XlogHelper {

    static {
        System.loadLibrary("c++_shared");
        // Loaded after c++_shared, so the shared C++ runtime it links against is already present.
        System.loadLibrary("marsxlog");
    }

    /**
     * Lowest level printLog passes; the default 1 drops level 0 (verbose).
     */
    public static int logLevel = 1;

    public static boolean consoleLogOpen = true;

    public static String logPath;

    public static void open(String logPath, long aliveSeconds, String publicKey) {
        // A path already stored in the static field overrides the argument.
        if (XlogHelper.logPath != null) {
            logPath = XlogHelper.logPath;
        }
        if (logPath == null) {
            Log.e("ACC_LOG", "===========log file path cannot be null========");
            return;
        }

        final String mmapPath = logPath + "mmap/";
        final String cachePath = logPath + "xlog/";
        final String nameprefix = "acc_log";
        File file = new File(logPath);
        // mkdir returns false for an existing directory, so only a directory that is absent and
        // cannot be created stops here.
        if (!file.mkdir() && !file.exists()) {
            Log.e("ACC_LOG", "===========fail to find log file path!========" + logPath);
            return;
        } else if (!file.exists()) {
            file.mkdir();
            Log.i("ACC_LOG", logPath + ":mkdir");
        }

        Xlog xlog = new Xlog();
        xlog.setMaxAliveTime(0, aliveSeconds);
        com.tencent.mars.xlog.Log.setLogImp(xlog);
        com.tencent.mars.xlog.Log.setConsoleLogOpen(consoleLogOpen);
        // mmapPath serves as xlog's cache directory and cachePath as its log directory; files
        // carry the acc_log prefix, and publicKey is the key xlog encrypts with.
        Xlog.open(false, logLevel, 0, mmapPath, cachePath, nameprefix, publicKey);
    }

    public static void flush(boolean sync) {
        com.tencent.mars.xlog.Log.appenderFlushSync(sync);
    }

    public static void setConsoleLogOpen(boolean consoleLogOpen) {
        XlogHelper.consoleLogOpen = consoleLogOpen;
    }

    public static String formatMessage(String message, Throwable throwable, Object... args) {
        if (args != null) {
            // Formats when no throwable was taken from args and args is not empty, or when there
            // are two or more args. d(t, "n=%d", 5) formats; d(t, "failed", ex) keeps the text
            // unchanged.
            if (throwable == null && args.length > 0 || args.length > 1) {
                return String.format(Locale.US, message, args);
            }
        }
        return message;
    }

    public static String buildMessage(String message, Throwable throwable, Object... args) {
        return "[" + callerLocation() + "] " + formatMessage(message, throwable, args);
    }

    public static void d(String tag, String message, Object... args) {
        printLog(1, tag, buildMessage(message, extractThrowable(args), args));
    }

    public static Throwable extractThrowable(Object[] args) {
        if (args == null || args.length == 0) {
            return null;
        }
        // Only the last argument is checked, so a throwable anywhere else stays an ordinary format
        // argument.
        Object last = args[args.length - 1];
        if (!(last instanceof Throwable)) {
            return null;
        }
        return (Throwable) last;
    }

    public static String callerLocation() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        String className = XlogHelper.class.getName();
        int offset = stackTrace.length;
        for (int i = 0; i < stackTrace.length; i++) {
            if (stackTrace[i].getClassName().equals(className)) {
                // The first XlogHelper frame is callerLocation; buildMessage and d sit at i+1 and
                // i+2, so i+3 is the code that called d.
                offset = 3 + i;
                break;
            }
        }
        return new StringBuilder()
                .append(stackTrace[offset].getFileName())
                .append(":")
                .append(stackTrace[offset].getLineNumber())
                .toString();
    }

    public static void printLog(int level, String tag, String message) {
        if (level >= logLevel) {
            switch (level) {
                case 0:
                    com.tencent.mars.xlog.Log.v(tag, message);
                    break;
                case 1:
                    com.tencent.mars.xlog.Log.d(tag, message);
                    break;
                case 2:
                    com.tencent.mars.xlog.Log.i(tag, message);
                    break;
                case 3:
                    com.tencent.mars.xlog.Log.w(tag, message);
                    break;
                case 4:
                // Levels 4 and 5 both log as errors; levels outside 0 to 5 print nothing.
                case 5:
                    com.tencent.mars.xlog.Log.e(tag, message);
                    break;
                default:
                    break;
            }
        }
    }
}
