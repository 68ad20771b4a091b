/*
 * Tells admins who join whether a plugin update is available. A player counts as an admin with the
 * syvelix.admin permission or with op. If the notifier is enabled, the UpdateChecker's state is
 * read at join time. An available update schedules the update message, a finished check with no
 * update schedules the up-to-date message, and an unfinished check schedules nothing. Each message
 * is sent after a configurable delay and only if the player is still online. The lines come from a
 * config string list with version placeholders, or from built-in lines when that list is empty.
 */
package com.github.syvelix.listener;

import com.github.syvelix.SyveLix;
import com.github.syvelix.util.MessageUtil;
import com.github.syvelix.util.UpdateChecker;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class PlayerJoinListener implements Listener {

    private final SyveLix plugin;

    public PlayerJoinListener(SyveLix plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Op alone is enough, even without the permission node.
        boolean isAdmin = player.hasPermission("syvelix.admin") || player.isOp();
        // Every join is logged, admin or not.
        plugin.getLogger().info("[JoinListener] Player joined: " + player.getName() + " (OP: " + player.isOp() + ", is_admin: " + isAdmin + ")");
        
        if (isAdmin) {
            // Defaults to true, so a missing key leaves notifications on.
            boolean notifierEnabled = plugin.getConfig().getBoolean("update-notifier.enabled", true);
            plugin.getLogger().info("[JoinListener] update-notifier.enabled configuration state: " + notifierEnabled);
            if (notifierEnabled) {
                UpdateChecker checker = plugin.getUpdateChecker();
                if (checker != null) {
                    // Which message is sent depends on isUpdateAvailable and checked as read at
                    // join time, not when the task runs. Before a check has completed, none is.
                    boolean checked = checker.isChecked();
                    boolean isAvail = checker.isUpdateAvailable();
                    plugin.getLogger().info("[JoinListener] UpdateChecker Status - checked: " + checked + ", isUpdateAvailable: " + isAvail);
                    // The delay is in server ticks and defaults to 5, a quarter second at the
                    // normal 20 ticks per second.
                    long delay = plugin.getConfig().getLong("update-notifier.join-delay-ticks", 5L);
                    if (isAvail) {
                        plugin.getLogger().info("[JoinListener] Delivering update notification to " + player.getName() + " in " + delay + " ticks...");
                        // The task runs on the main thread after the delay and keeps references to
                        // this player and checker.
                        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                            // The player may have left during the delay; then nothing is sent and
                            // a warning is logged.
                            if (player.isOnline()) {
                                plugin.getLogger().info("[JoinListener] Sending update notifier message to " + player.getName());
                                // The prefix and template are read when the task runs, not at
                                // join, so a config change during the delay is picked up.
                                String prefix = plugin.getConfig().getString("general.prefix", "<gold>[SyveLix] <reset>");
                                // Bukkit returns an empty list for a missing key, so an absent or
                                // empty list both select the built-in lines below.
                                List<String> messageTemplate = plugin.getConfig().getStringList("update-notifier.message");
                                        
                                if (messageTemplate != null && !messageTemplate.isEmpty()) {
                                    for (String line : messageTemplate) {
                                        // Each template line gets both version placeholders, with
                                        // the values read from the checker at send time.
                                        String formatted = line
                                                .replace("{current_version}", checker.getCurrentVersion())
                                                .replace("{latest_version}", checker.getLatestVersion());
                                        MessageUtil.sendMessage(player, prefix, formatted);
                                    }
                                } else {
                                    MessageUtil.sendMessage(player, prefix, "<yellow>==================================================</yellow>");
                                    MessageUtil.sendMessage(player, prefix, "<red>An update of <gold>SyveLix</gold> is available!</red>");
                                    MessageUtil.sendMessage(player, prefix, "<gray>Current Version: <white>" + checker.getCurrentVersion() + "</white> | Latest Version: <green>" + checker.getLatestVersion() + "</green></gray>");
                                    MessageUtil.sendMessage(player, prefix, "<gold>Download here: <yellow><underlined>https://plugin-releases.example/download</underlined></yellow></gold>");
                                    MessageUtil.sendMessage(player, prefix, "<yellow>==================================================</yellow>");
                                }
                            } else {
                                plugin.getLogger().warning("[JoinListener] Player " + player.getName() + " is offline. Delay broadcast ignored.");
                            }
                        }, delay);
                    } else if (checked) {
                        // This branch is reached only when no update was reported and the check
                        // had already finished.
                        plugin.getLogger().info("[JoinListener] Delivering no-update notification to " + player.getName() + " in " + delay + " ticks...");
                        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                            if (player.isOnline()) {
                                plugin.getLogger().info("[JoinListener] Sending no-update status message to " + player.getName());
                                String prefix = plugin.getConfig().getString("general.prefix", "<gold>[SyveLix] <reset>");
                                List<String> noMessageTemplate = plugin.getConfig().getStringList("update-notifier.no-update-message");
                                        
                                if (noMessageTemplate != null && !noMessageTemplate.isEmpty()) {
                                    for (String line : noMessageTemplate) {
                                        String formatted = line
                                                .replace("{current_version}", checker.getCurrentVersion());
                                        MessageUtil.sendMessage(player, prefix, formatted);
                                    }
                                } else {
                                    MessageUtil.sendMessage(player, prefix, "<yellow>==================================================</yellow>");
                                    MessageUtil.sendMessage(player, prefix, "<green>SyveLix is up to date! (v" + checker.getCurrentVersion() + ")</green>");
                                    MessageUtil.sendMessage(player, prefix, "<gray>You are running the latest version. No updates available.</gray>");
                                    MessageUtil.sendMessage(player, prefix, "<yellow>==================================================</yellow>");
                                }
                            } else {
                                plugin.getLogger().warning("[JoinListener] Player " + player.getName() + " is offline. Delay broadcast ignored.");
                            }
                        }, delay);
                    }
                } else {
                    // Without a checker, nothing is sent and the problem is logged as severe.
                    plugin.getLogger().severe("[JoinListener] UpdateChecker instance is NULL inside SyveLix.");
                }
            }
        }
    }
}
