// Stand-in for the Paper API: anything that can run a command and receive messages (a player or the console).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String permission);

    boolean isOp();
}
