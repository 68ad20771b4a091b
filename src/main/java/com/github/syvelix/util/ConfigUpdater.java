/*
 * Adds keys that are new in the bundled default YAML to the user's file on disk, working on the
 * text so existing values, comments and layout stay as they are. A missing disk file is simply
 * created from the resource. Otherwise both files are read as lines and also parsed. For each
 * default path missing on disk whose parent section exists there (or which is top level), the
 * key's text block and its comments are cut from the default lines, re-indented to match the disk
 * file, and inserted. The disk text is reparsed after each insertion, and the file is rewritten
 * only if something was added.
 */
package com.github.syvelix.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigUpdater {

    /**
     * Groups are the leading spaces, the key, and everything after the colon; keys that are quoted
     * or contain spaces or dots don't match, so findKeyLine cannot locate them.
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("^(\\s*)([a-zA-Z0-9_-]+)\\s*:(.*)$");

    public static void update(JavaPlugin plugin, String resourceName, File diskFile) {
        if (!diskFile.exists()) {
            try {
                // Reached only when the file is missing, so the false flag never matters for
                // overwriting here.
                plugin.saveResource(resourceName, false);
            } catch (Exception e) {
                plugin.getLogger().warning("Could not save default resource " + resourceName + ": " + e.getMessage());
            }
            return;
        }

        try {
            List<String> jarLines = new ArrayList<>();
            try (InputStream jarStream = plugin.getResource(resourceName)) {
                // Without a bundled resource there is nothing to merge, and the disk file stays as
                // it is.
                if (jarStream == null) return;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(jarStream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        jarLines.add(line);
                    }
                }
            }
            
            YamlConfiguration jarConfig;
            try (InputStreamReader reader = new InputStreamReader(plugin.getResource(resourceName), StandardCharsets.UTF_8)) {
                jarConfig = YamlConfiguration.loadConfiguration(reader);
            }

            List<String> diskLines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(diskFile), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    diskLines.add(line);
                }
            }

            YamlConfiguration diskConfig;
            try (InputStreamReader diskReader = new InputStreamReader(new FileInputStream(diskFile), StandardCharsets.UTF_8)) {
                diskConfig = YamlConfiguration.loadConfiguration(diskReader);
            }

            boolean modified = false;

            // getKeys(true) lists every nested path; when a whole section is missing, its children
            // are skipped either because their parent isn't yet a section or because the inserted
            // block already made them present.
            for (String path : jarConfig.getKeys(true)) {
                if (diskConfig.contains(path)) {
                    continue;
                }

                // Example: "a.b.c" gives parent "a.b"; a top-level "a" gives "".
                String parentPath = "";
                int lastDot = path.lastIndexOf('.');
                if (lastDot != -1) {
                    parentPath = path.substring(0, lastDot);
                }

                // Missing keys are only added where their parent section already exists on disk
                if (!parentPath.isEmpty() && !diskConfig.isConfigurationSection(parentPath)) {
                    continue;
                }

                // Null when the key's line can't be found in the default text, for example for a
                // key the pattern can't match; such paths are silently skipped.
                List<String> defaultBlock = extractDefaultBlock(jarLines, jarConfig, path);
                if (defaultBlock == null || defaultBlock.isEmpty()) {
                    continue;
                }

                if (parentPath.isEmpty()) {
                    // A new top-level block is separated by one blank line unless the file already
                    // ends with one.
                    if (!diskLines.isEmpty() && !diskLines.get(diskLines.size() - 1).trim().isEmpty()) {
                        diskLines.add("");
                    }
                    diskLines.addAll(defaultBlock);
                } else {
                    int insertIdx = findSectionEndLine(diskLines, parentPath);
                    int parentJarIndent = getParentJarIndent(jarLines, parentPath);
                    int parentDiskIndent = getParentDiskIndent(diskLines, parentPath);
                    // Adapt the jar's indentation to the indentation used in the disk file
                    int shift = parentDiskIndent - parentJarIndent;

                    List<String> shiftedBlock = new ArrayList<>();
                    for (String line : defaultBlock) {
                        shiftedBlock.add(shiftIndentation(line, shift));
                    }

                    // Goes directly after the parent's last content line, so comments that follow
                    // it stay with the next key.
                    diskLines.addAll(insertIdx, shiftedBlock);
                }

                modified = true;
                // Reparsing lets the next path's contains and section checks see this insertion;
                // if the merged text is not valid YAML, loadFromString throws, the outer catch
                // logs it, and nothing is written.
                String currentDiskText = String.join("\n", diskLines);
                diskConfig = new YamlConfiguration();
                diskConfig.loadFromString(currentDiskText);
            }

            if (modified) {
                // The whole file is rewritten, with each line ended by the platform's line
                // separator.
                try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(diskFile), StandardCharsets.UTF_8))) {
                    for (String line : diskLines) {
                        writer.write(line);
                        writer.newLine();
                    }
                }
                plugin.getLogger().info("Successfully updated " + resourceName + " with latest settings.");
            }

        } catch (Exception e) {
            plugin.getLogger().warning("Could not merge/update file " + resourceName + ": " + e.getMessage());
            // Any failure reading, merging, parsing or writing ends here; the message is logged
            // and the stack trace printed.
            e.printStackTrace();
        }
    }

    /**
     * Returns the key's line, the comment and blank lines directly above it, and for sections or
     * lists every following line that belongs to it, up to its last content line. Returns null when
     * the key line is not found.
     */
    private static List<String> extractDefaultBlock(List<String> jarLines, YamlConfiguration jarConfig, String path) {
        String[] parts = path.split("\\.");
        int targetLineIdx = findKeyLine(jarLines, parts);
        if (targetLineIdx == -1) return null;

        String targetLine = jarLines.get(targetLineIdx);
        int keyIndent = getIndentation(targetLine);

        List<String> block = new ArrayList<>();

        // Collect the comment and blank lines directly above the key
        List<String> comments = new ArrayList<>();
        // Walks upward until the first content line, so blank lines above the key are included too
        // and the block may start with them.
        for (int i = targetLineIdx - 1; i >= 0; i--) {
            String line = jarLines.get(i);
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                break;
            }
            comments.add(0, line);
        }
        block.addAll(comments);
        block.add(targetLine);

        boolean isSection = jarConfig.isConfigurationSection(path);
        boolean isList = jarConfig.isList(path);

        // A plain value contributes only its own line; a string also takes the deeper lines that
        // continue it, such as a block string.
        if (isSection || isList || jarConfig.get(path) instanceof String) {
            for (int i = targetLineIdx + 1; i < jarLines.size(); i++) {
                String line = jarLines.get(i);
                String trimmed = line.trim();

                if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                    int indent = getIndentation(line);
                    boolean isListItem = trimmed.startsWith("-");

                    // For sections and strings, every deeper line belongs to the key, and the
                    // first line at or left of the key's indent ends it.
                    if (!isList) {
                        if (indent <= keyIndent) break;
                        block.add(line);
                    } else {
                        // YAML allows list items at the same indent as their key, as in "list:"
                        // followed by "- a" at indent 0, so dash lines at the key's indent are
                        // kept as well as deeper ones.
                        if (isListItem && indent >= keyIndent) {
                            block.add(line);
                        } else if (indent > keyIndent) {
                            block.add(line);
                        } else {
                            break;
                        }
                    }
                } else {
                    block.add(line);
                }
            }
            // Blank and comment lines after the last child belong to the next key.
            while (block.get(block.size() - 1).trim().isEmpty() || block.get(block.size() - 1).trim().startsWith("#")) {
                block.remove(block.size() - 1);
            }
        }

        return block;
    }

    /**
     * Finds each path part in turn, searching forward from the previous match. A part must be a
     * direct child of the previous part, at the indent of the first line below it (the first part at
     * the indent of the file's first content line), and is compared case-insensitively; -1 if any
     * part is missing. Example: for "a.b", "a" matches at indent 0, then a "b" at the indent of
     * a's first child, before the section of "a" ends.
     */
    private static int findKeyLine(List<String> lines, String[] parts) {
        int currentLine = 0;
        int currentIndent = -1;

        for (int p = 0; p < parts.length; p++) {
            String part = parts[p];
            boolean found = false;
            int childIndent = -1;

            // Later parts search only below the previous match.
            for (int i = currentIndent == -1 ? 0 : currentLine + 1; i < lines.size(); i++) {
                String line = lines.get(i);
                String trimmed = line.trim();
                if (trimmed.startsWith("#") || trimmed.isEmpty()) continue;
                // A line at or left of the parent's indent ends the parent's section, so the part
                // isn't a child of it.
                if (getIndentation(line) <= currentIndent) break;
                // The first content line fixes the child indent; matching keys deeper than that
                // are grandchildren and are ignored.
                if (childIndent == -1) childIndent = getIndentation(line);

                Matcher m = KEY_PATTERN.matcher(line);
                if (m.matches()) {
                    String indentStr = m.group(1);
                    String key = m.group(2);
                    int indent = indentStr.length();

                    if (key.equalsIgnoreCase(part)) {
                        if (indent == childIndent) {
                            currentLine = i;
                            currentIndent = indent;
                            found = true;
                            break;
                        }
                    }
                }
            }
            if (!found) return -1;
        }

        // The index of the last part's line, which is what callers need.
        return currentLine;
    }

    /**
     * Returns the index just past the parent section's last content line; blank and comment lines
     * after it belong to the next key. A parent that cannot be found yields the end of the file.
     */
    private static int findSectionEndLine(List<String> diskLines, String parentPath) {
        String[] parts = parentPath.split("\\.");
        int parentLineIdx = findKeyLine(diskLines, parts);
        if (parentLineIdx == -1) return diskLines.size();

        String parentLine = diskLines.get(parentLineIdx);
        int parentIndent = getIndentation(parentLine);

        // endIdx starts at the parent line, so a section with no children gets new lines right
        // below its key. Example: parent at index 3, children at 4 and 5, a blank line at 6 and
        // the next key at 7 gives 6.
        int endIdx = parentLineIdx;
        for (int i = parentLineIdx + 1; i < diskLines.size(); i++) {
            String line = diskLines.get(i);
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                int indent = getIndentation(line);
                if (indent <= parentIndent) {
                    break;
                }
                endIdx = i;
            }
        }
        return endIdx + 1;
    }

    private static int getParentJarIndent(List<String> jarLines, String parentPath) {
        String[] parts = parentPath.split("\\.");
        int idx = findKeyLine(jarLines, parts);
        if (idx != -1) {
            return getIndentation(jarLines.get(idx));
        }
        // A parent that can't be found counts as indent 0.
        return 0;
    }

    private static int getParentDiskIndent(List<String> diskLines, String parentPath) {
        String[] parts = parentPath.split("\\.");
        int idx = findKeyLine(diskLines, parts);
        if (idx != -1) {
            return getIndentation(diskLines.get(idx));
        }
        // A parent that can't be found counts as indent 0, as in the defaults lookup.
        return 0;
    }

    private static int getIndentation(String line) {
        int count = 0;
        // Only spaces are counted, so a tab-indented line counts as indent 0.
        while (count < line.length() && line.charAt(count) == ' ') {
            count++;
        }
        return count;
    }

    private static String getIndentString(int spaces) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < spaces; i++) sb.append(" ");
        return sb.toString();
    }

    private static String shiftIndentation(String line, int shift) {
        // Blank lines become empty strings, whatever whitespace they held.
        if (line.trim().isEmpty()) return "";
        if (shift == 0) return line;
        if (shift > 0) {
            return getIndentString(shift) + line;
        } else {
            int currentIndent = getIndentation(line);
            // Removes at most the spaces the line has, so text is never cut: shift -4 on "  x"
            // gives "x".
            int remove = Math.min(currentIndent, -shift);
            return line.substring(remove);
        }
    }
}
