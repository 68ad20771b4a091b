// Stand-in for the Paper API: the per-event-class handler list that events return; dispatch here goes through the plug-in manager.
package org.bukkit.event;

public class HandlerList {
    public HandlerList() {
    }
}
