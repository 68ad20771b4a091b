/*
 * Turns a configured particle name into a Particle that can be spawned without extra data. The
 * name comes from config, or from the given default when the value is missing or blank, and is
 * matched in upper case. It is looked up as is, then under either spelling of three villager and
 * smoke particles, then as the default name, and finally CRIT is used. A result that requires
 * extra data, as judged by requiresExtraData, is replaced by CRIT with a warning.
 * requiresExtraData asks the particle through reflection and falls back to a fixed list of names.
 */
package com.github.syvelix.util;

import com.github.syvelix.SyveLix;

import java.lang.reflect.Method;
import java.util.logging.Level;

import org.bukkit.Particle;

public final class ParticleLoader {

    public static Particle loadValidParticle(SyveLix plugin, String configPath, String devDefaultName) {
        // The default argument covers a missing key; the check below also covers a value that is
        // empty or only spaces.
        String configuredName = plugin.getConfig().getString(configPath, devDefaultName);
        if (configuredName == null || configuredName.trim().isEmpty()) {
            configuredName = devDefaultName;
        }
        // Trimming and upper-casing lets "happy_villager " match the enum constant.
        configuredName = configuredName.trim().toUpperCase();

        Particle particle = null;

        // Particle names differ between server versions; try both known spellings
        try {
            particle = Particle.valueOf(configuredName);
        } catch (IllegalArgumentException e) {
            // Example: "HAPPY_VILLAGER" on an API that only has VILLAGER_HAPPY fails the direct
            // lookup, and this branch then finds VILLAGER_HAPPY.
            if (configuredName.equals("HAPPY_VILLAGER") || configuredName.equals("VILLAGER_HAPPY")) {
                try {
                    particle = Particle.valueOf("VILLAGER_HAPPY");
                } catch (IllegalArgumentException ignored) {
                    try {
                        particle = Particle.valueOf("HAPPY_VILLAGER");
                    } catch (IllegalArgumentException ignored2) {}
                }
            } else if (configuredName.equals("ANGRY_VILLAGER") || configuredName.equals("VILLAGER_ANGRY")) {
                try {
                    particle = Particle.valueOf("VILLAGER_ANGRY");
                } catch (IllegalArgumentException ignored) {
                    try {
                        particle = Particle.valueOf("ANGRY_VILLAGER");
                    } catch (IllegalArgumentException ignored2) {}
                }
            } else if (configuredName.equals("SMOKE_LARGE") || configuredName.equals("LARGE_SMOKE")) {
                try {
                    particle = Particle.valueOf("LARGE_SMOKE");
                } catch (IllegalArgumentException ignored) {
                    try {
                        particle = Particle.valueOf("SMOKE_LARGE");
                    } catch (IllegalArgumentException ignored2) {}
                }
            }
        }

        // Names outside the three pairs, and pairs whose spellings both fail, fall through to the
        // default name and then to CRIT.
        if (particle == null) {
            try {
                particle = Particle.valueOf(devDefaultName.toUpperCase());
            } catch (IllegalArgumentException ex) {
                particle = Particle.CRIT;
            }
        }

        // Applied to whatever was resolved, including the default, so even a default that needs
        // data is replaced.
        if (requiresExtraData(particle)) {
            plugin.getLogger().log(Level.WARNING, "Configured particle type '" + configuredName + "' at path '" + configPath + "' requires extra data payload properties. Deferring safety to fallback particle 'CRIT' to avoid crashes.");
            return Particle.CRIT;
        }

        return particle;
    }

    public static boolean requiresExtraData(Particle particle) {
        // Null counts as needing no data.
        if (particle == null) return false;

        // Newer APIs expose getDataType, older ones getOptionType; otherwise fall back to known names
        try {
            // getMethod throws when the running API lacks the method; the Throwable catch then
            // moves on to the next way of asking.
            Method getDataType = particle.getClass().getMethod("getDataType");
            Class<?> dataType = (Class<?>) getDataType.invoke(particle);
            // A data type of Void means the particle takes no data.
            if (dataType != null && dataType != Void.class) {
                return true;
            }
            return false;
        } catch (Throwable ignored) {}

        try {
            // The same check through the older method name, for APIs without getDataType.
            Method getOptionType = particle.getClass().getMethod("getOptionType");
            Class<?> optionType = (Class<?>) getOptionType.invoke(particle);
            if (optionType != null && optionType != Void.class) {
                return true;
            }
            return false;
        } catch (Throwable ignored) {}

        // Used only when neither method exists: these listed names are treated as needing data,
        // and any other name as not.
        String name = particle.name();
        return name.equals("REDSTONE") ||
               name.equals("FALLING_DUST") ||
               name.equals("BLOCK_DUST") ||
               name.equals("BLOCK_CRACK") ||
               name.equals("ITEM_CRACK") ||
               name.equals("SPELL") ||
               name.equals("SPELL_MOB") ||
               name.equals("SPELL_MOB_AMBIENT") ||
               name.equals("DUST") ||
               name.equals("DUST_COLOR_TRANSITION") ||
               name.equals("BLOCK") ||
               name.equals("ITEM") ||
               name.equals("SCULK_CHARGE") ||
               name.equals("SHRIEK") ||
               name.equals("VIBRATION");
    }
}
