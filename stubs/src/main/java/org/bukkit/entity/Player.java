// Stand-in for the Bukkit server API: a player of the stand-in server. What the player receives is
// printed as "[<name>] <kind>: <text>" with colour codes stripped.
package org.bukkit.entity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.standin.StandInServer;

public class Player implements Entity, CommandSender {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Map<PotionEffectType, Long> effectsUntilTick = new ConcurrentHashMap<>();
    private final Map<Particle, Integer> particles = new ConcurrentHashMap<>();
    private final Spigot spigot = new Spigot();
    private volatile Location location;
    private volatile boolean online = true;

    public Player(StandInServer server, String name, UUID uuid, boolean op, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.op = op;
        this.location = location;
    }

    /**
     * Prints one thing this player receives.
     */
    public void receive(String kind, String text) {
        server.print("[" + name + "] " + kind + ": " + text);
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOp() { return op; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public void setLocation(Location location) { this.location = location; }
    public PlayerInventory getInventory() { return inventory; }
    public Spigot spigot() { return spigot; }

    @Override
    public boolean hasPermission(String permission) {
        // An operator gets any permission here, even one whose plugin.yml default is false or not
        // op, and no permission attachments are consulted, unlike Bukkit, where the declared
        // default decides for operators too.
        return op || server.getPluginManager().isPermittedByDefault(permission, false);
    }

    @Override
    public void sendMessage(String message) {
        receive("chat", message);
    }

    @Override
    public boolean teleport(Location target) {
        // Always succeeds and fires no teleport event here, unlike Bukkit, where a cancelled
        // PlayerTeleportEvent makes teleport return false.
        location = target.clone();
        receive("teleport", String.format(java.util.Locale.ROOT, "%s %.2f %.2f %.2f", target.getWorld().getName(), target.getX(), target.getY(), target.getZ()));
        return true;
    }

    /**
     * The fade-in, stay and fade-out times are ignored here.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        if (title != null && !title.isEmpty()) receive("title", title);
        if (subtitle != null && !subtitle.isEmpty()) receive("subtitle", subtitle);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        receive("sound", sound.name());
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effectsUntilTick.put(effect.getType(), server.getCurrentTick() + effect.getDuration());
        receive("effect", effect.getType().getName() + " " + effect.getAmplifier() + " for " + effect.getDuration() + " ticks");
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        Long until = effectsUntilTick.remove(type);
        if (until != null && until > server.getCurrentTick()) receive("effect removed", type.getName());
    }

    /**
     * Particles are only counted here, with location, offsets and extra ignored; unlike Bukkit,
     * nothing is shown, and flushParticles prints the sums.
     */
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        particles.merge(particle, count, Integer::sum);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, T data) {
        spawnParticle(particle, location, count, 0, 0, 0, 0);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra);
    }

    /**
     * Sums up the particles spawned since the last call, one line per particle type.
     */
    public void flushParticles() {
        for (Particle particle : particles.keySet()) {
            Integer count = particles.remove(particle);
            if (count != null) receive("particles", particle.name() + " x" + count);
        }
    }

    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            sendMessage(ChatMessageType.CHAT, components);
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            StringBuilder text = new StringBuilder();
            for (BaseComponent component : components) text.append(component.toPlainText());
            receive(position == ChatMessageType.ACTION_BAR ? "actionbar" : "chat", text.toString());
            for (BaseComponent component : components) printClicks(component);
        }

        private void printClicks(BaseComponent component) {
            if (component.getClickEvent() != null) {
                receive("click", component.toPlainText() + " -> " + component.getClickEvent().getValue());
            }
            if (component.getExtra() != null) component.getExtra().forEach(this::printClicks);
        }
    }
}
