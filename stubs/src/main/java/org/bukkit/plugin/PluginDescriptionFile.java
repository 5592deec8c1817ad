// Stand-in for the Bukkit server API: what a plugin.yml declares.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final List<String> authors;
    private final Map<String, List<String>> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.authors = List.of();
    }

    public PluginDescriptionFile(InputStream stream) {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
        this.name = yml.getString("name");
        this.version = yml.getString("version");
        this.main = yml.getString("main");
        this.authors = yml.getStringList("authors");
        ConfigurationSection section = yml.getConfigurationSection("commands");
        if (section != null) {
            for (String command : section.getKeys(false)) commands.put(command, section.getStringList(command + ".aliases"));
        }
        section = yml.getConfigurationSection("permissions");
        if (section != null) {
            for (String permission : section.getKeys(false)) permissionDefaults.put(permission, section.getString(permission + ".default", "op"));
        }
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public List<String> getAuthors() { return authors; }

    /**
     * Command names with their aliases.
     */
    public Map<String, List<String>> getCommands() { return commands; }

    /**
     * Permission names with their default: true, false, op or not op.
     */
    public Map<String, String> getPermissionDefaults() { return permissionDefaults; }
}
