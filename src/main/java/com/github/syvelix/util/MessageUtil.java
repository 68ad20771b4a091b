package com.github.syvelix.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;

/**
 * Turns the plugin's texts into the legacy § form that every sender accepts. Texts may mix
 * MiniMessage tags, & and § codes and &#rrggbb hex colours.
 */
public final class MessageUtil {

    private static final Pattern HEX_PATTERN = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern SECTION_HEX_PATTERN = Pattern.compile("§[xX]((?:§[0-9a-fA-F]){6})");
    private static final Pattern LEGACY_PATTERN = Pattern.compile("[&§]([0-9a-fA-Fk-oK-OrR])");
    private static final String CODES = "0123456789abcdefklmnor";
    private static final String[] TAGS = {
        "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
        "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white",
        "obfuscated", "bold", "strikethrough", "underlined", "italic", "reset"
    };

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('§').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    private MessageUtil() {
    }

    /**
     * Sends prefix + message as one line. Legacy and hex codes are first rewritten as MiniMessage
     * tags, because MiniMessage rejects § codes; tags it does not know stay as plain text.
     */
    public static void sendMessage(CommandSender sender, String prefix, String message) {
        if (sender == null) return;
        String text = (prefix == null ? "" : prefix) + (message == null ? "" : message);
        sender.sendMessage(LEGACY.serialize(MINI_MESSAGE.deserialize(toMiniMessage(text))));
    }

    /**
     * &#rrggbb becomes §x§r§r§g§g§b§b, and &-codes become § codes.
     */
    public static String translateHexColorCodes(String text) {
        if (text == null) return null;
        Matcher matcher = HEX_PATTERN.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            StringBuilder hex = new StringBuilder("§x");
            for (char c : matcher.group(1).toCharArray()) {
                hex.append('§').append(c);
            }
            matcher.appendReplacement(sb, Matcher.quoteReplacement(hex.toString()));
        }
        matcher.appendTail(sb);
        return LEGACY_PATTERN.matcher(sb.toString()).replaceAll("§$1");
    }

    /**
     * A colour code also resets earlier formatting, as it does in legacy text.
     */
    private static String toMiniMessage(String text) {
        String result = HEX_PATTERN.matcher(text).replaceAll("<reset><#$1>");
        Matcher matcher = SECTION_HEX_PATTERN.matcher(result);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(sb, "<reset><#" + matcher.group(1).replace("§", "") + ">");
        }
        matcher.appendTail(sb);
        matcher = LEGACY_PATTERN.matcher(sb.toString());
        sb = new StringBuilder();
        while (matcher.find()) {
            int index = CODES.indexOf(Character.toLowerCase(matcher.group(1).charAt(0)));
            String tag = "<" + TAGS[index] + ">";
            matcher.appendReplacement(sb, index < 16 ? "<reset>" + tag : tag);
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
