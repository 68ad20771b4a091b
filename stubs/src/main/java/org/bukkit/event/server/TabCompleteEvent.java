// Stand-in for the Paper API: the server asks for completions of what a sender is typing.
package org.bukkit.event.server;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.command.CommandSender;
import org.bukkit.event.HandlerList;

public class TabCompleteEvent extends org.bukkit.event.Event {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final CommandSender sender;
    private final String buffer;
    private List<String> completions;

    public TabCompleteEvent(CommandSender sender, String buffer, List<String> completions) {
        this.sender = sender;
        this.buffer = buffer;
        // The given list is copied here (a null list throws), unlike Bukkit, which keeps the
        // caller's own list in the event.
        this.completions = new ArrayList<>(completions);
    }

    public CommandSender getSender() {
        return sender;
    }

    public String getBuffer() {
        return buffer;
    }

    public List<String> getCompletions() {
        return completions;
    }

    public void setCompletions(List<String> completions) {
        this.completions = new ArrayList<>(completions);
    }
}
