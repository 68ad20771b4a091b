// Stand-in for the Paper API: what a plug-in implements to suggest the arguments of its command.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
