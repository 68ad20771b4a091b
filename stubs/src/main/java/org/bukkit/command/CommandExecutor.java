// Stand-in for the Paper API: what a plug-in implements to run one of its commands.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
