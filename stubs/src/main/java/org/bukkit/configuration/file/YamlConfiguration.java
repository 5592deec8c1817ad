// Stand-in for the Bukkit server API: YAML configurations read and written through snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        // Any IOException, not only a missing file, is dropped silently here, while Bukkit logs
        // all but FileNotFoundException.
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // A missing file gives an empty configuration, as on the server.
        } catch (RuntimeException e) {
            Logger.getLogger("Server").severe("Cannot load " + file + ": " + e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        StringBuilder text = new StringBuilder();
        try (reader) {
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) != -1; ) text.append(buffer, 0, n);
            config.loadFromString(text.toString());
        } catch (IOException e) {
            Logger.getLogger("Server").severe("Cannot load configuration from stream: " + e);
        }
        return config;
    }

    @Override
    public void loadFromString(String contents) {
        map.clear();
        Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        // A non-empty document whose top level is not a map leaves the configuration empty here,
        // where Bukkit throws InvalidConfigurationException.
        if (data instanceof Map<?, ?> values) {
            values.forEach((key, value) -> set(String.valueOf(key), deserialize(value)));
        }
    }

    /**
     * Maps that carry a "==" key become the registered serializable class, inner values first.
     */
    private static Object deserialize(Object value) {
        if (value instanceof Map<?, ?> values) {
            Map<String, Object> converted = new LinkedHashMap<>();
            values.forEach((key, inner) -> converted.put(String.valueOf(key), deserialize(inner)));
            return converted.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)
                    ? ConfigurationSerialization.deserializeObject(converted) : converted;
        }
        if (value instanceof List<?> list) {
            List<Object> converted = new ArrayList<>();
            list.forEach(item -> converted.add(deserialize(item)));
            return converted;
        }
        return value;
    }

    @Override
    public String saveToString() {
        ConfigurationSection defaults = getDefaults();
        if (options.copyDefaults && defaults != null) {
            for (String key : defaults.getKeys(true)) {
                if (!defaults.isConfigurationSection(key) && !isSet(key)) set(key, defaults.get(key));
            }
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        String body = map.isEmpty() ? "" : new Yaml(new Representer(dumper), dumper).dump(toMap());
        if (options.header == null) return body;
        StringBuilder out = new StringBuilder();
        for (String line : options.header.split("\n")) out.append("# ").append(line).append('\n');
        return out.append('\n').append(body).toString();
    }
}
