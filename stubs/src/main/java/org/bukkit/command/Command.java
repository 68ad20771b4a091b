// Stand-in for the Paper API: a named console/chat command with its aliases and usage text.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private final String usage;
    private final List<String> aliases;

    protected Command(String name, String usage, List<String> aliases) {
        this.name = name;
        this.usage = usage;
        this.aliases = List.copyOf(aliases);
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public String getUsage() {
        return usage;
    }

    /** Runs the command; returns false when it was not handled. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
