package com.github.syvelix;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.github.syvelix.util.UpdateChecker;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.TestServer;

/**
 * Starts a stand-in server on a temporary folder and loads SyveLix from the class path, as the
 * server would. The update check is switched off unless a test writes its own config first.
 */
public abstract class PluginTestBase {

    @TempDir
    protected File root;
    protected TestServer server;
    protected SyveLix plugin;

    @BeforeEach
    void startServer() throws IOException {
        server = TestServer.create(root);
        writeFile("config.yml", configBeforeStart());
        plugin = server.load(SyveLix.class);
    }

    @AfterEach
    void stopServer() {
        server.awaitAsync();
        server.close();
    }

    /**
     * The config.yml on disk before enabling; ConfigUpdater merges every other bundled key into it.
     */
    protected String configBeforeStart() {
        return "general:\n  update-check: false\n";
    }

    protected void writeFile(String name, String text) throws IOException {
        File file = new File(server.dataFolder("SyveLix"), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    protected File dataFile(String name) {
        return new File(plugin.getDataFolder(), name);
    }

    /**
     * Rows recorded in database.db with this action, once the async inserts have run.
     */
    protected int rows(String action) throws SQLException {
        server.awaitAsync();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dataFile("database.db"));
             PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM restriction_logs WHERE action = ?")) {
            statement.setString(1, action);
            try (ResultSet result = statement.executeQuery()) {
                return result.getInt(1);
            }
        }
    }

    /**
     * Hands a version to the update checker as a successful release lookup would; the tests have no
     * network.
     */
    protected void lookupFinds(String version) throws ReflectiveOperationException {
        Method found = UpdateChecker.class.getDeclaredMethod("handleFoundVersion", String.class);
        found.setAccessible(true);
        found.invoke(plugin.getUpdateChecker(), version);
    }

    protected Player admin(String name) {
        Player player = server.addPlayer(name);
        player.addPermission("syvelix.admin");
        return player;
    }

    /**
     * The last message the player received, with colour codes stripped.
     */
    protected static String lastMessage(Player player) {
        java.util.List<String> messages = player.getReceivedMessages();
        return messages.isEmpty() ? "" : strip(messages.get(messages.size() - 1));
    }

    protected static String strip(String text) {
        return text.replaceAll("§.", "");
    }
}
