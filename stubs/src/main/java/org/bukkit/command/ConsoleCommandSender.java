// Stand-in for the Paper API: the server console as a sender; op with every permission, prints and keeps what it receives.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.ConsoleOutput;

public class ConsoleCommandSender implements CommandSender {
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void sendMessage(String message) {
        received.add(message);
        ConsoleOutput.print(ConsoleOutput.timestamp("INFO") + message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    /** Every message the console received, oldest first (a copy). */
    public List<String> getReceivedMessages() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }
}
