package org.synolix.gRtpZone.managers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Adds keys introduced by a newer bundled config to the admin's file on disk, so an upgrade does
 * not require deleting the file.
 */
public class ConfigUpdater {

    /**
     * Copies every bundled key that the file on disk lacks. Values already on disk are never
     * changed, and the file is only rewritten when something was added.
     */
    public static void update(final JavaPlugin plugin, final String resourceName, final File file) throws IOException {
        final InputStream resource = plugin.getResource(resourceName);
        if (resource == null) {
            return;
        }
        final YamlConfiguration bundled;
        try (Reader reader = new InputStreamReader(resource, StandardCharsets.UTF_8)) {
            bundled = YamlConfiguration.loadConfiguration(reader);
        }
        final YamlConfiguration disk = YamlConfiguration.loadConfiguration(file);

        int added = 0;
        for (final String key : bundled.getKeys(true)) {
            // Only leaf values are copied. Their sections are visited too, but setting a leaf
            // creates any section it needs on disk.
            if (bundled.isConfigurationSection(key) || disk.contains(key)) {
                continue;
            }
            disk.set(key, bundled.get(key));
            added++;
        }

        if (added > 0) {
            disk.save(file);
            plugin.getLogger().info("Added " + added + " missing key(s) to " + file.getName() + ".");
        }
    }
}
