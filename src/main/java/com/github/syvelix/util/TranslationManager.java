/*
 * Picks one language file from the data folder according to general.language and serves strings
 * and string lists from it, with caller-supplied defaults. load first runs ConfigUpdater on the
 * English and Russian files, then lowercases the language code and switches to English when the
 * matching file is absent. A read failure leaves an empty configuration, so lookups return their
 * defaults. Calls to get or getList made before load also return defaults.
 */
package com.github.syvelix.util;

import com.github.syvelix.SyveLix;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

public final class TranslationManager {
    private final SyveLix plugin;
    private YamlConfiguration langConfig;
    private String currentLang = "en";

    public TranslationManager(SyveLix plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Merge default keys into the bundled language files
        mergeDefaultLangKeys("messages_en.yml");
        mergeDefaultLangKeys("messages_ru.yml");

        // Lowercasing maps a setting of "RU" to messages_ru.yml.
        currentLang = plugin.getConfig().getString("general.language", "en").toLowerCase();
        File langFile = new File(plugin.getDataFolder(), "messages_" + currentLang + ".yml");
        
        // If messages_en.yml is also missing, opening it throws and the catch below installs an
        // empty configuration.
        if (!langFile.exists()) {
            currentLang = "en";
            langFile = new File(plugin.getDataFolder(), "messages_en.yml");
        }

        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(langFile), StandardCharsets.UTF_8)) {
            langConfig = YamlConfiguration.loadConfiguration(reader);
        } catch (Exception e) {
            plugin.getLogger().warning("Could not load translation file: " + langFile.getName() + " due to: " + e.getMessage());
            langConfig = new YamlConfiguration();
        }
    }

    private void mergeDefaultLangKeys(String filename) {
        File file = new File(plugin.getDataFolder(), filename);
        ConfigUpdater.update(plugin, filename, file);
    }

    /**
     * Copies the bundled resource only when the file does not exist yet; a resource that is not
     * bundled is silently skipped.
     */
    private void saveDefaultLangFile(String filename) {
        File file = new File(plugin.getDataFolder(), filename);
        if (!file.exists()) {
            try {
                plugin.saveResource(filename, false);
            } catch (IllegalArgumentException ignored) {
                // Resource is not bundled inside this build
            }
        }
    }

    public String getCurrentLanguage() {
        return currentLang;
    }

    public String get(String key, String defaultValue) {
        if (langConfig == null) return defaultValue;
        // Returns defaultValue when the key is missing from the loaded file.
        return langConfig.getString(key, defaultValue);
    }

    public List<String> getList(String key) {
        if (langConfig == null) return new ArrayList<>();
        // For a missing key, the result is an empty list rather than null.
        return langConfig.getStringList(key);
    }

    public String getPrefix() {
        return get("prefix", "<gold>[SyveLix] <reset>");
    }
}
