/*
 * Stand-in for the xlog appender, a native Android library that cannot be had here. Pure Java:
 * entries at or above the level given to open are buffered, and each flush appends them as plain
 * text to <logDir>/<prefix>_<yyyyMMdd>.xlog and removes log files older than the max alive time.
 */
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Xlog {
    private static final String LEVELS = "VDIWE";
    private static final StringBuilder buffer = new StringBuilder();
    private static int level;
    private static String logDir;
    private static String prefix;

    private long aliveSeconds = 10 * 24 * 60 * 60;

    public void setMaxAliveTime(long instance, long aliveSeconds) {
        this.aliveSeconds = aliveSeconds;
    }

    public static void open(boolean isLoadLib, int level, int mode, String cacheDir, String logDir,
                            String nameprefix, String pubkey) {
        new File(cacheDir).mkdirs();
        new File(logDir).mkdirs();
        synchronized (buffer) {
            buffer.setLength(0);
            Xlog.level = level;
            Xlog.logDir = logDir;
            Xlog.prefix = nameprefix;
        }
    }

    String append(int level, String tag, String msg) {
        if (level < Xlog.level) {
            return null;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        String line = "[" + LEVELS.charAt(level) + "][" + time + "][" + tag + "] " + msg;
        synchronized (buffer) {
            buffer.append(line).append('\n');
        }
        return line;
    }

    void flush() {
        synchronized (buffer) {
            if (buffer.length() > 0) {
                String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
                try (Writer writer = new FileWriter(new File(logDir, prefix + "_" + date + ".xlog"), true)) {
                    writer.write(buffer.toString());
                    buffer.setLength(0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            File[] files = new File(logDir).listFiles();
            long oldest = System.currentTimeMillis() - aliveSeconds * 1000;
            for (File file : files == null ? new File[0] : files) {
                if (file.getName().endsWith(".xlog") && file.lastModified() < oldest) {
                    file.delete();
                }
            }
        }
    }
}
