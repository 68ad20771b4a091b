package com.github.syvelix.util;

import com.github.syvelix.SyveLix;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends one timestamped line per call to logs.txt in the plugin's data folder. Listeners call it
 * from the main thread and from async tasks, so writes are synchronized.
 */
public final class FileLogger {

    private final SyveLix plugin;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private BufferedWriter writer;

    public FileLogger(SyveLix plugin) {
        this.plugin = plugin;
        File logFile = new File(plugin.getDataFolder(), "logs.txt");
        try {
            logFile.getParentFile().mkdirs();
            this.writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8));
        } catch (IOException e) {
            plugin.getLogger().warning("Could not open log file " + logFile.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Each line is flushed at once, so it is on disk even if the server stops without disabling.
     */
    public synchronized void log(String message) {
        if (writer == null) return;
        try {
            writer.write("[" + dateFormat.format(new Date()) + "] " + message);
            writer.newLine();
            writer.flush();
        } catch (IOException e) {
            plugin.getLogger().warning("Could not write to log file: " + e.getMessage());
        }
    }

    public synchronized void close() {
        if (writer == null) return;
        try {
            writer.close();
        } catch (IOException ignored) {
        }
        writer = null;
    }
}
