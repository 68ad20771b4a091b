// Stand-in for the Paper API: a command declared in a plug-in's plugin.yml, run by the executor the plug-in sets.
package org.bukkit.command;

import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, String usage, List<String> aliases, Plugin owner) {
        super(name, usage, aliases);
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    public TabCompleter getTabCompleter() {
        return tabCompleter;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Paper throws a CommandException here and when the executor fails; this stub messages the
        // sender instead. It also skips the permission check that Paper makes before running the
        // executor.
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + owner.getName()
                    + " - plugin is disabled.");
            return false;
        }
        boolean handled = false;
        if (executor != null) {
            try {
                handled = executor.onCommand(sender, this, label, args);
            } catch (Throwable t) {
                owner.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label
                        + "' in plugin " + owner.getName(), t);
                sender.sendMessage("An internal error occurred while attempting to perform this command");
                return false;
            }
        }
        if (!handled && getUsage() != null && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return handled;
    }
}
