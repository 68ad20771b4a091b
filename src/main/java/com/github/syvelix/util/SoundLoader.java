/*
 * Loads a sound YAML file from the plugin data folder into one static configuration and plays
 * sounds to players based on it. load first runs ConfigUpdater on the file, then reads it as
 * UTF-8. reload simply repeats load. Both playSound overloads check the same two config switches
 * and resolve the path in the same way, then fall back to a caller-supplied sound. Until a load
 * succeeds, soundConfig is null and only fallbacks can play.
 */
package com.github.syvelix.util;

import com.github.syvelix.SyveLix;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class SoundLoader {
    /**
     * Assigned only after a read succeeds, so a failed reload keeps the previously loaded
     * configuration in place.
     */
    private static YamlConfiguration soundConfig;
    private static File soundFile;

    public static void load(SyveLix plugin) {
        soundFile = new File(plugin.getDataFolder(), "sound.yml");

        try {
            // The update runs before the file is opened, so the read sees whatever the update
            // wrote.
            ConfigUpdater.update(plugin, "sound.yml", soundFile);
            try (InputStreamReader reader = new InputStreamReader(
                    new FileInputStream(soundFile), StandardCharsets.UTF_8)) {
                soundConfig = YamlConfiguration.loadConfiguration(reader);
            }
        } catch (Exception e) {
            // Any exception, including one from the update, is only logged; soundConfig keeps its
            // old value, or null on the first load.
            plugin.getLogger().log(Level.WARNING, "Failed to load/update sound.yml: " + e.getMessage());
        }
    }

    public static void reload(SyveLix plugin) {
        load(plugin);
    }

    /**
     * Trims and uppercases the name before the enum lookup, so " ui_button_click " resolves to
     * UI_BUTTON_CLICK. Null, blank and unknown names all yield null instead of throwing.
     */
    public static org.bukkit.Sound parseAndValidateSound(String rawSound) {
        if (rawSound == null || rawSound.trim().isEmpty()) {
            return null;
        }
        try {
            return org.bukkit.Sound.valueOf(rawSound.toUpperCase().trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static void playSound(SyveLix plugin, Player player, String soundPath,
                                 org.bukkit.Sound fallbackSound, float volume, float pitch) {
        if (player == null) return;
        // Both switches default to true when absent; either one set to false silences every sound.
        if (!plugin.getConfig().getBoolean("general.use-sounds", true)) return;
        if (!plugin.getConfig().getBoolean("gui-sounds.enabled", true)) return;

        org.bukkit.Sound sound = null;
        float finalVolume = volume;
        float finalPitch = pitch;

        // A section path supplies its own sound, volume and pitch, and missing keys fall back to
        // the caller's values. For example, a section with sound "ui_button_click" and volume 0.5
        // but no pitch plays UI_BUTTON_CLICK at 0.5 with the caller's pitch.
        if (soundConfig != null && soundConfig.contains(soundPath)) {
            if (soundConfig.isConfigurationSection(soundPath)) {
                String val = soundConfig.getString(soundPath + ".sound");
                sound = parseAndValidateSound(val);
                finalVolume = (float) soundConfig.getDouble(soundPath + ".volume", volume);
                finalPitch = (float) soundConfig.getDouble(soundPath + ".pitch", pitch);
            } else {
                String val = soundConfig.getString(soundPath);
                sound = parseAndValidateSound(val);
            }
        }

        // Reached when the path is missing or its name is invalid; any volume and pitch read from
        // a section still apply to the fallback sound.
        if (sound == null) {
            sound = fallbackSound;
        }

        if (sound != null) {
            try {
                player.playSound(player.getLocation(), sound, finalVolume, finalPitch);
            } catch (Exception e) {
                // Ignore playback failures
            }
        }
    }

    /**
     * Same resolution as the overload above, except the fallback is a name parsed by
     * parseAndValidateSound; a null or invalid name means nothing plays.
     */
    public static void playSound(SyveLix plugin, Player player, String soundPath,
                                 String fallbackSoundName, float volume, float pitch) {
        if (player == null) return;
        if (!plugin.getConfig().getBoolean("general.use-sounds", true)) return;
        if (!plugin.getConfig().getBoolean("gui-sounds.enabled", true)) return;

        org.bukkit.Sound sound = null;
        float finalVolume = volume;
        float finalPitch = pitch;

        if (soundConfig != null && soundConfig.contains(soundPath)) {
            if (soundConfig.isConfigurationSection(soundPath)) {
                String val = soundConfig.getString(soundPath + ".sound");
                sound = parseAndValidateSound(val);
                finalVolume = (float) soundConfig.getDouble(soundPath + ".volume", volume);
                finalPitch = (float) soundConfig.getDouble(soundPath + ".pitch", pitch);
            } else {
                String val = soundConfig.getString(soundPath);
                sound = parseAndValidateSound(val);
            }
        }

        if (sound == null && fallbackSoundName != null) {
            sound = parseAndValidateSound(fallbackSoundName);
        }

        if (sound != null) {
            try {
                player.playSound(player.getLocation(), sound, finalVolume, finalPitch);
            } catch (Exception e) {
                // Ignore playback failures
            }
        }
    }
}
