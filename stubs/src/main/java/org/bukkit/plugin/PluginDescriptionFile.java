// Stand-in for the Bukkit server API: what a plugin.yml declares.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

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

    /**
     * Read as plain maps, as on the server, since permission names hold dots.
     */
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> yml = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        // A missing name, version or main becomes the string "null" here, where Bukkit rejects the
        // file with an InvalidDescriptionException.
        this.name = String.valueOf(yml.get("name"));
        this.version = String.valueOf(yml.get("version"));
        this.main = String.valueOf(yml.get("main"));
        // Only the authors list is read, not the single author key that Bukkit also accepts.
        this.authors = (List<String>) yml.getOrDefault("authors", List.of());
        ((Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of())).forEach((command, values) ->
                commands.put(command, (List<String>) values.getOrDefault("aliases", List.of())));
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of())).forEach((permission, values) ->
                permissionDefaults.put(permission, String.valueOf(values.getOrDefault("default", "op"))));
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
