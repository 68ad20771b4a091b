/*
 * Registry through which other plugins exempt players from the restrictions. Each plugin supplies
 * a predicate under its UUID, and checkBypass grants a bypass when any stored predicate returns
 * true.
 */
package com.github.syvelix.api;

import com.github.syvelix.SyveLix;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;

public final class SyveLixAPI {

    private final SyveLix plugin;
    private final Map<UUID, BiPredicate<Player, Enchantment>> customFilters = new HashMap<>();

    public SyveLixAPI(SyveLix plugin) {
        this.plugin = plugin;
    }

    /**
     * 註冊自訂規則過濾器 (外掛開發者呼叫)
     * 讓其他外掛動態決定玩家是否豁免 SyveLix 的限制。
     * 
     * @param pluginId 實作方外掛的 UUID
     * @param filter 呼叫規則：若在特定玩家與附魔下回傳 true 則允許通行。
     */
    public void registerCustomFilter(UUID pluginId, BiPredicate<Player, Enchantment> filter) {
        // Registering again with the same UUID replaces the earlier filter, so each plugin holds
        // at most one.
        customFilters.put(pluginId, filter);
    }

    /**
     * 判定玩家是否豁免本插件限制：任一已註冊過濾器回傳 true 即豁免
     */
    public boolean checkBypass(Player player, Enchantment enchantment) {
        // With no filters registered this returns false. Iteration stops at the first true, so the
        // remaining filters are not tested.
        for (BiPredicate<Player, Enchantment> filter : customFilters.values()) {
            if (filter.test(player, enchantment)) {
                return true;
            }
        }
        return false;
    }
}
