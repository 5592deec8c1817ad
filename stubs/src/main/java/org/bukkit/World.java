// Stand-in for the Bukkit server API: a generated world of the stand-in server (flat overworld or
// nether layers), with blocks set by the console on top.
package org.bukkit;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.standin.StandInServer;

public class World implements WorldInfo {

    public enum Environment { NORMAL, NETHER, THE_END }

    private final StandInServer server;
    private final String name;
    private final Environment environment;
    private final WorldBorder worldBorder;
    private final Map<Long, Material> placed = new ConcurrentHashMap<>();
    private final Set<Long> generatedChunks = ConcurrentHashMap.newKeySet();

    public World(StandInServer server, String name, Environment environment) {
        this.server = server;
        this.name = name;
        this.environment = environment;
        this.worldBorder = new WorldBorder(this);
    }

    @Override
    public String getName() { return name; }
    public Environment getEnvironment() { return environment; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public int getMaxHeight() { return environment == Environment.NETHER ? 256 : 320; }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        Material material = placed.get(key(x, y, z));
        if (material != null) return material;
        if (y < 0 || y >= getMaxHeight()) return Material.VOID_AIR;
        if (environment == Environment.NETHER) {
            return y == 0 || y == 127 ? Material.BEDROCK : y <= 40 ? Material.NETHERRACK : Material.AIR;
        }
        return y == 0 ? Material.BEDROCK : y <= 60 ? Material.STONE : y <= 63 ? Material.DIRT : y == 64 ? Material.GRASS_BLOCK : Material.AIR;
    }

    public void setType(int x, int y, int z, Material material) {
        placed.put(key(x, y, z), material);
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    /**
     * True only for chunks that getChunkAt has fetched in this stub, unlike Bukkit, where chunks
     * already saved with the world also count.
     */
    public boolean isChunkGenerated(int x, int z) {
        return generatedChunks.contains(((long) x << 32) | (z & 0xFFFFFFFFL));
    }

    public Chunk getChunkAt(int x, int z) {
        generatedChunks.add(((long) x << 32) | (z & 0xFFFFFFFFL));
        return new Chunk(this, x, z);
    }

    /**
     * Only prints a console line in this stub, where Bukkit shows the strike to players.
     */
    public void strikeLightningEffect(Location location) {
        server.print("[" + name + "] lightning: " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        for (Player player : server.getOnlinePlayers()) {
            if (player.getWorld() == this) player.spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra);
        }
    }

    /**
     * Drops the data argument here, unlike Bukkit, which passes it on, e.g. a dust colour.
     */
    public <T> void spawnParticle(Particle particle, Location location, int count, T data) {
        spawnParticle(particle, location, count, 0, 0, 0, 0);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra);
    }

    @Override
    public String toString() {
        return name;
    }
}
