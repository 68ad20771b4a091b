/*
 * Reads the server's Bukkit version string, keeps the part before the first dash, and parses it
 * into three numbers. Those numbers are then checked against a fixed inclusive range. An
 * out-of-range server gets a multi-line warning banner on the console and an in-range one gets a
 * single confirmation line; the plugin stays enabled in both cases.
 */
package com.github.syvelix.util;

import java.util.logging.Logger;

import org.bukkit.command.ConsoleCommandSender;

/**
 * Server api-version/environment verifier and compatibility logger.
 */
public final class VersionChecker {

    private VersionChecker() {
        // Hide constructor
    }

    /**
     * Executes the server build version checks against the supported build tree bounds.
     *
     * @param logger Main plugin logger interface target.
     */
    public static void checkVersion(Logger logger) {
        String rawVersion = org.bukkit.Bukkit.getBukkitVersion(); // e.g. "1.21.8-R0.1-SNAPSHOT" or "26.1.2-R0.1-SNAPSHOT"
        
        // Strip prerelease/revision markers to isolate the core semantic numeric identifiers
        String versionStr = rawVersion;
        // Without a dash, the whole string is parsed.
        int dashIndex = rawVersion.indexOf('-');
        if (dashIndex != -1) {
            versionStr = rawVersion.substring(0, dashIndex);
        }

        // Always three components, so a version such as "1.21" becomes {1, 21, 0}.
        int[] current = parseVersion(versionStr);
        
        // Certified range is 1.21.8 to 26.1.2 inclusive
        int[] min = new int[]{1, 21, 8};
        int[] max = new int[]{26, 1, 2};
        
        // Both bounds are inclusive: 26.1.2 passes, while 1.21.7, and "1.21" parsed as 1.21.0,
        // fall below the minimum.
        boolean isSupported = isWithinRange(current, min, max);

        // Only prints a warning; nothing is disabled or rejected.
        if (!isSupported) {
            ConsoleCommandSender console = org.bukkit.Bukkit.getConsoleSender();
            console.sendMessage("§c§l=======================================================================");
            console.sendMessage("§e§l [!] UNCERTIFIED SERVER BUILD DETECTED [!]§r");
            console.sendMessage("§e Detected API/Bukkit Target: §f" + rawVersion + " §e(Parsed: §a" + versionStr + "§e)");
            console.sendMessage("§e Certified range for this build resides between: §a1.21.8 §eand §a26.1.2");
            console.sendMessage("§e Compatible Systems: Spigot Core, Paper, Purpur, Purple Build Lines.");
            console.sendMessage("§c ACTION TAKEN: Keeping active for backward/forward compatibility.");
            console.sendMessage("§e Please test features thoroughly in staging before deployment.");
            console.sendMessage("§c§l=======================================================================");
        } else {
            org.bukkit.Bukkit.getConsoleSender().sendMessage("§6[SyveLix] §aServer environment \"" + rawVersion + "\" is fully certified (1.21.8 to 26.1.2).");
        }
    }

    /**
     * Each of the first three parts is trimmed and cut at its first non-digit, so "2rc1" becomes
     * 2. A part that starts with a non-digit, is missing, or overflows an int becomes 0, and parts
     * beyond the third are ignored.
     */
    private static int[] parseVersion(String vStr) {
        String[] parts = vStr.split("\\.");
        int[] res = new int[3];
        for (int i = 0; i < 3; i++) {
            if (i < parts.length) {
                try {
                    // Strip non-digit trailing characters from components
                    String cleanPart = parts[i].trim().replaceAll("[^0-9].*$", "");
                    res[i] = cleanPart.isEmpty() ? 0 : Integer.parseInt(cleanPart);
                } catch (NumberFormatException e) {
                    res[i] = 0;
                }
            } else {
                res[i] = 0;
            }
        }
        return res;
    }

    /**
     * True when current lies between min and max, inclusive at both ends.
     */
    private static boolean isWithinRange(int[] current, int[] min, int[] max) {
        if (compare(current, min) < 0) return false;
        return compare(current, max) <= 0;
    }

    /**
     * Compares the three components in order and returns the sign of the first difference, or 0
     * when all three match.
     */
    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < 3; i++) {
            if (a[i] != b[i]) {
                return Integer.compare(a[i], b[i]);
            }
        }
        return 0;
    }
}
