/*
 * Stand-in for the xlog appender's Log front, part of a native Android library that cannot be had
 * here: it hands each entry to the Xlog given to setLogImp, and prints it too while the console
 * log is open.
 */
package com.tencent.mars.xlog;

public class Log {
    private static Xlog logImp;
    private static boolean consoleLogOpen;

    public static void setLogImp(Xlog imp) {
        logImp = imp;
    }

    public static void setConsoleLogOpen(boolean isOpen) {
        consoleLogOpen = isOpen;
    }

    public static void appenderFlushSync(boolean isSync) {
        if (logImp != null) {
            logImp.flush();
        }
    }

    public static void v(String tag, String msg) {
        write(0, tag, msg);
    }

    public static void d(String tag, String msg) {
        write(1, tag, msg);
    }

    public static void i(String tag, String msg) {
        write(2, tag, msg);
    }

    public static void w(String tag, String msg) {
        write(3, tag, msg);
    }

    public static void e(String tag, String msg) {
        write(4, tag, msg);
    }

    private static void write(int level, String tag, String msg) {
        String line = logImp == null ? null : logImp.append(level, tag, msg);
        if (consoleLogOpen && line != null) {
            System.out.println(line);
        }
    }
}
