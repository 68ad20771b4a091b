/*
 * Holds one SQLite connection and appends rows to the restriction_logs table. initialize must run
 * before logRestrictionAsync has any effect, because insert returns early while the connection is
 * null. close sets the connection back to null, so inserts queued after closing are dropped too.
 * initialize, insert and close are synchronized on this object, so an insert on a scheduler thread
 * never overlaps opening or closing.
 */
package com.github.syvelix.database;

import com.github.syvelix.SyveLix;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import org.bukkit.Bukkit;

/**
 * Records each restriction in the SQLite file database.db in the plugin's data folder. The driver
 * is the one Paper and Spigot ship. Rows are written off the main thread.
 */
public final class DatabaseManager {

    private final SyveLix plugin;
    /**
     * Null before initialize, after a failed initialize and after close. insert and close both
     * check for null before using it.
     */
    private Connection connection;

    public DatabaseManager(SyveLix plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens the database and creates the table if absent. A failure is only logged, and later
     * log calls are then skipped.
     */
    public synchronized void initialize() {
        File dbFile = new File(plugin.getDataFolder(), "database.db");
        try {
            // Creates the data folder if it is missing; the boolean result is not checked.
            dbFile.getParentFile().mkdirs();
            // Loads the SQLite JDBC driver class so DriverManager can find it. If the class is
            // absent, ClassNotFoundException sends control to the catch.
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS restriction_logs ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "uuid TEXT NOT NULL, "
                        + "player_name TEXT NOT NULL, "
                        + "action TEXT NOT NULL, "
                        + "details TEXT, "
                        + "timestamp INTEGER NOT NULL)");
            }
        } catch (ClassNotFoundException | SQLException e) {
            plugin.getLogger().warning("Could not initialize the database: " + e.getMessage());
            // Leaves the field null, so later insert and close calls return at once.
            connection = null;
        }
    }

    public void logRestrictionAsync(UUID uuid, String playerName, String action, String details) {
        // The time is read on the calling thread, so the row records when the restriction
        // happened, not when the async task ran.
        long time = System.currentTimeMillis();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> insert(uuid, playerName, action, details, time));
    }

    private synchronized void insert(UUID uuid, String playerName, String action, String details, long time) {
        // With no connection, the row is dropped without any warning.
        if (connection == null) return;
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO restriction_logs (uuid, player_name, action, details, timestamp) VALUES (?, ?, ?, ?, ?)")) {
            // Values are bound in the column order of the INSERT. details is the only column
            // without NOT NULL, so it alone may take a null.
            statement.setString(1, uuid.toString());
            statement.setString(2, playerName);
            statement.setString(3, action);
            statement.setString(4, details);
            statement.setLong(5, time);
            statement.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Could not record restriction: " + e.getMessage());
        }
    }

    public synchronized void close() {
        if (connection == null) return;
        try {
            connection.close();
        } catch (SQLException ignored) {
        }
        // The field is cleared even if close threw, so a later close or insert returns early.
        connection = null;
    }
}
