/*
 * PlaceholderAPI expansion that turns placeholder parameters into text about the restriction
 * settings. Each request reads the live plugin config, so values follow config reloads with no
 * cached state. Parameters match case-insensitively, the player argument is not used, and unknown
 * parameters yield null.
 */
package com.github.syvelix.hook;

import com.github.syvelix.SyveLix;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 掛載至 PlaceholderAPI 系統的變數擴展，提供動態查詢 SyveLix 相關配置狀態。
 */
public class PlaceholderAPIHook extends PlaceholderExpansion {

    private final SyveLix plugin;

    public PlaceholderAPIHook(SyveLix plugin) {
        this.plugin = plugin;
    }

    @NotNull
    @Override
    public String getIdentifier() {
        // Placeholders therefore take the form %enchantrestrict_<param>%, for example
        // %enchantrestrict_status%.
        return "enchantrestrict";
    }

    @NotNull
    @Override
    public String getAuthor() {
        return "SyveLixTeam";
    }

    @NotNull
    @Override
    public String getVersion() {
        // The version comes from the plugin's descriptor, so it always matches the loaded plugin.
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true; // 當 /papi reload 或 PlaceholderAPI 重新載入時，不會被清除
    }

    @Nullable
    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // 查詢當前插件啟用狀態 (全部啟用 / 部分啟用 / 已關閉)
        if (params.equalsIgnoreCase("status")) {
            // A missing key defaults to true, so a config without these sections reports the
            // features as enabled.
            boolean tableEnabled = plugin.getConfig().getBoolean("enchantment-table.enabled", true);
            boolean villagerEnabled = plugin.getConfig().getBoolean("villager-trades.enabled", true);
            // Example: table true and villager false fall through both tests and give "Partially
            // Enabled". Both false gives "Disabled".
            if (tableEnabled && villagerEnabled) {
                return "Enabled";
            } else if (!tableEnabled && !villagerEnabled) {
                return "Disabled";
            } else {
                return "Partially Enabled";
            }
        }
        
        // 查詢當前總封鎖附魔清單數量總和 (ETable 與 交易雙軌清單總和)
        if (params.equalsIgnoreCase("blocked_count")) {
            // getStringList returns an empty list for a missing path, so an absent list counts as
            // 0. Example: 3 table entries and 2 trade entries return "5", and an enchantment
            // listed in both is counted twice.
            int tableCount = plugin.getConfig().getStringList("enchantment-table.blocked-enchantments").size();
            int tradeCount = plugin.getConfig().getStringList("villager-trades.blocked-enchantments").size();
            return String.valueOf(tableCount + tradeCount);
        }

        // 查詢當前附魔桌模式狀態 (啟用 / 關閉)
        if (params.equalsIgnoreCase("table_status")) {
            boolean tableEnabled = plugin.getConfig().getBoolean("enchantment-table.enabled", true);
            return tableEnabled ? "Enabled" : "Disabled";
        }

        // 查詢當前村民交易模式狀態 (啟用 / 關閉)
        if (params.equalsIgnoreCase("trade_status")) {
            boolean villagerEnabled = plugin.getConfig().getBoolean("villager-trades.enabled", true);
            return villagerEnabled ? "Enabled" : "Disabled";
        }

        // 查詢 ETable 封鎖附魔數量
        if (params.equalsIgnoreCase("table_blocked_count")) {
            return String.valueOf(plugin.getConfig().getStringList("enchantment-table.blocked-enchantments").size());
        }

        // 查詢 Villager Trades 封鎖附魔數量
        if (params.equalsIgnoreCase("trade_blocked_count")) {
            return String.valueOf(plugin.getConfig().getStringList("villager-trades.blocked-enchantments").size());
        }

        // Returning null tells PlaceholderAPI that the parameter is not handled by this expansion.
        return null;
    }
}
