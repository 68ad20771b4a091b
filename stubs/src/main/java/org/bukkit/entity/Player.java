// Stand-in for the Paper API: an online player: sender, op flag, granted permission nodes, metadata; what they receive is recorded and printed.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.metadata.Metadatable;
import org.bukkit.plugin.Plugin;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer, Metadatable {
    private static final double EYE_HEIGHT = 1.62;

    private boolean op;
    private boolean online = true;
    private final Set<String> permissions = new LinkedHashSet<>();
    private final Map<String, List<MetadataValue>> metadata = new LinkedHashMap<>();
    private final List<String> receivedMessages = new ArrayList<>();
    private final List<Sound> playedSounds = new ArrayList<>();
    private final List<Particle> spawnedParticles = new ArrayList<>();

    /** An online, non-op player with no permissions and no world; the UUID is the offline-mode one for the name. */
    public Player(String name) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name, null);
    }

    @Override
    public EntityType getType() {
        return EntityType.PLAYER;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** True only for a node granted with addPermission; being op grants no node. */
    @Override
    public boolean hasPermission(String node) {
        return node != null && permissions.contains(node.toLowerCase());
    }

    public void addPermission(String node) {
        permissions.add(node.toLowerCase());
    }

    public void removePermission(String node) {
        permissions.remove(node.toLowerCase());
    }

    /** Moves the player into the world, keeping the position. */
    public void setWorld(World world) {
        Location at = getLocation();
        teleport(new Location(world, at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch()));
    }

    /** Where the player's eyes are: 1.62 blocks above the feet. */
    public Location getEyeLocation() {
        return getLocation().add(0, EYE_HEIGHT, 0);
    }

    @Override
    public void sendMessage(String message) {
        receivedMessages.add(message);
        print(message);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        playedSounds.add(sound);
        print("sound " + sound + " volume " + volume + " pitch " + pitch);
    }

    /** Spawns a particle only this player sees; particles that need data are refused. */
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        if (particle.getDataType() != Void.class) {
            throw new IllegalArgumentException("Particle " + particle + " needs data of type "
                    + particle.getDataType().getSimpleName());
        }
        spawnedParticles.add(particle);
        print("particle " + particle + " x" + count + " at " + location.getX() + "," + location.getY() + ","
                + location.getZ());
    }

    private void print(String text) {
        System.out.println("[" + getName() + "] " + text);
    }

    /** Every message received so far, oldest first (a live list). */
    public List<String> getReceivedMessages() {
        return receivedMessages;
    }

    /** Every sound played to this player so far, oldest first (a live list). */
    public List<Sound> getPlayedSounds() {
        return playedSounds;
    }

    /** Every particle spawned for this player so far, oldest first (a live list). */
    public List<Particle> getSpawnedParticles() {
        return spawnedParticles;
    }

    /** A value from the same plug-in replaces that plug-in's earlier value under the key. */
    @Override
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        values.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        values.add(value);
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        List<MetadataValue> values = metadata.get(key);
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    @Override
    public boolean hasMetadata(String key) {
        List<MetadataValue> values = metadata.get(key);
        return values != null && !values.isEmpty();
    }

    @Override
    public void removeMetadata(String key, Plugin owningPlugin) {
        List<MetadataValue> values = metadata.get(key);
        if (values == null) return;
        values.removeIf(v -> v.getOwningPlugin() == owningPlugin);
        if (values.isEmpty()) metadata.remove(key);
    }

    @Override
    public String toString() {
        return "Player{" + getName() + "}";
    }
}
