// Stand-in for the Minecraft server that hosts the plug-in: makes the worlds, registers the other
// plug-ins' stand-ins, loads plugins/*.jar, runs 20 ticks a second and carries out console lines.
// Tests use the same class in-process and tick it by hand.
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import me.ryanhamshire.GriefPrevention.GriefPrevention;

import com.sk89q.worldguard.bukkit.WorldGuardPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer implements Server {

    private final File pluginsFolder;
    private final PrintStream out;
    private final List<String> output = new ArrayList<>();
    private final Logger serverLogger;
    private final StandInScheduler scheduler;
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final List<World> worlds = new ArrayList<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public void sendMessage(String message) { print(message); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public boolean isOp() { return true; }
    };

    /**
     * Makes the worlds and registers the stand-ins of WorldGuard, GriefPrevention, PlaceholderAPI
     * and floodgate. The server's folder holds plugins/.
     */
    public StandInServer(File folder, PrintStream out) {
        this.pluginsFolder = new File(folder, "plugins");
        this.out = out;
        this.serverLogger = createLogger("Server");
        this.scheduler = new StandInScheduler(serverLogger);
        Bukkit.setServer(this);
        worlds.add(new World(this, "world", World.Environment.NORMAL));
        worlds.add(new World(this, "world_nether", World.Environment.NETHER));
        addPlugin(new WorldGuardPlugin(), new PluginDescriptionFile("WorldGuard", "7.0-standin", WorldGuardPlugin.class.getName()));
        addPlugin(new GriefPrevention(), new PluginDescriptionFile("GriefPrevention", "16-standin", GriefPrevention.class.getName()));
        addPlugin(new PlaceholderAPIPlugin(), new PluginDescriptionFile("PlaceholderAPI", "2.11-standin", PlaceholderAPIPlugin.class.getName()));
        addPlugin(new JavaPlugin() { }, new PluginDescriptionFile("floodgate", "2.2-standin", JavaPlugin.class.getName()));
    }

    private void addPlugin(JavaPlugin plugin, PluginDescriptionFile description) {
        plugin.init(this, description, new File(pluginsFolder, description.getName()));
        pluginManager.addPlugin(plugin);
        description.getCommands().forEach((name, aliases) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            commands.put(name.toLowerCase(), command);
            aliases.forEach(alias -> commands.putIfAbsent(alias.toLowerCase(), command));
        });
        plugins.add(plugin);
    }

    /**
     * Loads the plug-in that the class loader's plugin.yml names.
     */
    public JavaPlugin loadPlugin(ClassLoader loader) throws ReflectiveOperationException, IOException {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("no plugin.yml");
            PluginDescriptionFile description = new PluginDescriptionFile(in);
            JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            addPlugin(plugin, description);
            return plugin;
        }
    }

    public void loadJarPlugins() {
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        for (File jar : jars) {
            try {
                loadPlugin(new URLClassLoader(new java.net.URL[]{jar.toURI().toURL()}, getClass().getClassLoader()));
            } catch (Exception e) {
                serverLogger.log(Level.SEVERE, "Could not load " + jar, e);
            }
        }
    }

    /**
     * onLoad for every plug-in, then onEnable in the order they were added.
     */
    public void start() {
        for (JavaPlugin plugin : plugins) {
            try {
                plugin.onLoad();
            } catch (Throwable e) {
                serverLogger.log(Level.SEVERE, "Error initializing " + plugin.getName(), e);
            }
        }
        for (JavaPlugin plugin : plugins) {
            print("[Server] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            plugin.setEnabled(true);
            try {
                plugin.onEnable();
            } catch (Throwable e) {
                serverLogger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
                disable(plugin);
            }
        }
    }

    private void disable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        try {
            plugin.onDisable();
        } catch (Throwable e) {
            serverLogger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        plugin.setEnabled(false);
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterAll(plugin);
    }

    /**
     * onDisable for every plug-in, last added first, then the scheduler stops.
     */
    public void shutdown() {
        for (int i = plugins.size() - 1; i >= 0; i--) disable(plugins.get(i));
        scheduler.shutdown();
    }

    public void tick() {
        scheduler.tick();
        if (scheduler.getCurrentTick() % 20 == 0) players.values().forEach(Player::flushParticles);
    }

    public long getCurrentTick() {
        return scheduler.getCurrentTick();
    }

    /**
     * Carries out console lines in order, ticking by hand through each "wait".
     */
    public void run(String... lines) {
        for (String line : lines) {
            for (int waited = execute(line); waited > 0; waited--) {
                tick();
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Carries out one console line and returns how many ticks to wait before the next.
     */
    public int execute(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "", "#" -> { }
                case "wait" -> { return Integer.parseInt(words[1]); }
                case "stop" -> shutdown();
                case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
                case "quit" -> {
                    Player player = player(words[1]);
                    pluginManager.callEvent(new PlayerQuitEvent(player));
                    player.setOnline(false);
                    players.remove(player.getName());
                }
                case "as" -> dispatch(player(words[1]), rest(line, 2).substring(1));
                case "tab" -> {
                    Player player = player(words[1]);
                    player.receive("tab", String.join(", ", tabComplete(player, rest(line, 2).substring(1))));
                }
                case "click" -> {
                    Player player = player(words[1]);
                    World world = player.getWorld();
                    Action action = words[2].equals("left") ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK;
                    // The event's cancel flag is never read afterwards here, and every click comes
                    // from the main hand.
                    pluginManager.callEvent(new PlayerInteractEvent(player, action,
                            world.getBlockAt(Integer.parseInt(words[3]), Integer.parseInt(words[4]), Integer.parseInt(words[5])), EquipmentSlot.HAND));
                }
                case "move" -> {
                    Player player = player(words[1]);
                    World world = words.length > 5 ? getWorld(words[5]) : player.getWorld();
                    Location to = new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                    // The event has no cancel here, so the player always ends at the target,
                    // unlike a server, where a cancelled move sends the player back.
                    pluginManager.callEvent(new PlayerMoveEvent(player, player.getLocation(), to));
                    player.setLocation(to);
                }
                case "die" -> pluginManager.callEvent(new PlayerDeathEvent(player(words[1])));
                case "papi" -> {
                    Player player = player(words[1]);
                    player.receive("papi", PlaceholderAPI.setPlaceholders(player, rest(line, 2)));
                }
                case "setblock" -> getWorld(words[1]).setType(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]), Material.valueOf(words[5].toUpperCase()));
                case "worldborder" -> getWorld(words[1]).getWorldBorder().setSize(Double.parseDouble(words[2]));
                default -> {
                    if (!words[0].startsWith("/")) throw new IllegalArgumentException("unknown console line");
                    dispatch(console, line.trim().substring(1));
                }
            }
        } catch (RuntimeException e) {
            print("[Server] Cannot carry out '" + line + "': " + e);
        }
        return 0;
    }

    private static String rest(String line, int skipWords) {
        return line.stripLeading().split("\\s+", skipWords + 1)[skipWords];
    }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null) throw new IllegalArgumentException("no player named " + name);
        return player;
    }

    public Player join(String name, boolean op) {
        UUID offline = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // As with Floodgate's default prefix, a name starting with "." is a Bedrock player, whose
        // UUID has its most significant 64 bits zero.
        UUID uuid = name.startsWith(".") ? new UUID(0L, offline.getLeastSignificantBits()) : offline;
        // Every player spawns at the same spot in the first world, not at a saved position or the
        // world spawn as on a server.
        Player player = new Player(this, name, uuid, op, new Location(worlds.get(0), 0.5, 65, 0.5));
        players.put(name, player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        // Only the bare names and aliases are registered, not the plugin:command form that Bukkit
        // also accepts.
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            // The executor's false result is ignored and the command's plugin.yml permission is
            // not checked, whereas Bukkit checks the permission first and sends the usage message
            // on false.
            command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            serverLogger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", e);
        }
    }

    public List<String> tabComplete(CommandSender sender, String partial) {
        String[] parts = partial.split(" ", -1);
        if (parts.length == 1) {
            return commands.keySet().stream().filter(name -> name.startsWith(parts[0].toLowerCase())).sorted().toList();
        }
        PluginCommand command = commands.get(parts[0].toLowerCase());
        // A command without a tab completer gives no suggestions here, while Bukkit falls back to
        // matching online player names.
        if (command == null || command.getTabCompleter() == null) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public PluginCommand getPluginCommand(String name, JavaPlugin owner) {
        PluginCommand command = commands.get(name.toLowerCase());
        return command != null && command.getPlugin() == owner ? command : null;
    }

    /**
     * Prints one line with its colour codes stripped, and keeps it for tests.
     */
    public synchronized void print(String line) {
        String plain = line.replaceAll("\u00a7.", "");
        output.add(plain);
        out.println(plain);
    }

    public synchronized List<String> getOutput() {
        return new ArrayList<>(output);
    }

    public Logger createLogger(String name) {
        Logger logger = new Logger(name, null) { };
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel().getName() + ": ";
                StringBuilder text = new StringBuilder("[" + name + "] " + level + record.getMessage());
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text.append('\n').append(trace.toString().stripTrailing());
                }
                print(text.toString());
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        return logger;
    }

    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "1.21-standin"; }
    /**
     * Fixed to offline mode, matching the offline-player UUIDs that join gives every player.
     */
    @Override public boolean getOnlineMode() { return false; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public StandInScheduler getScheduler() { return scheduler; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public List<World> getWorlds() { return List.copyOf(worlds); }
    @Override public File getUpdateFolderFile() { return new File(pluginsFolder, "update"); }

    @Override
    public World getWorld(String name) {
        // Names match case-sensitively here, whereas a Bukkit server finds a world whatever the
        // case of the name.
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // Colour, style and flags are ignored; only the title is kept.
        return new BossBar(title);
    }

    /**
     * Starts the server in this folder with the jars in plugins/, then carries out the console
     * lines of standard input between ticks until "stop" or the end of input.
     */
    public static void main(String[] args) throws InterruptedException {
        StandInServer server = new StandInServer(new File("."), System.out);
        server.loadJarPlugins();
        server.start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
            lines.add("stop");
        }, "StandIn-Console");
        reader.setDaemon(true);
        reader.start();
        long waitUntil = 0;
        while (true) {
            long started = System.nanoTime();
            server.tick();
            for (String line; server.getCurrentTick() >= waitUntil && (line = lines.poll()) != null; ) {
                waitUntil = server.getCurrentTick() + server.execute(line);
                if (line.trim().equals("stop")) System.exit(0);
            }
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - started) / 1_000_000));
        }
    }
}
