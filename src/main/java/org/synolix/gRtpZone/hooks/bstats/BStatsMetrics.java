/*
 * Registers anonymous usage charts with bStats for the running plugin: one line chart counting the
 * loaded RTP regions, and three pie charts showing whether PlaceholderAPI is installed, whether
 * Floodgate support is active and whether safe location finding is on.
 */
package org.synolix.gRtpZone.hooks.bstats;

import org.bukkit.Bukkit;
import org.synolix.gRtpZone.GRtpZone;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;

public class BStatsMetrics {
    private static final int PLUGIN_ID = 30625;

    public static void setup(GRtpZone plugin) {
        // Each chart supplier is a lambda, so bStats reads its value each time it collects data,
        // not once at setup.
        Metrics metrics = new Metrics(plugin, PLUGIN_ID);

        // Total RTP Regions
        metrics.addCustomChart(new SingleLineChart("total_rtp_regions", () -> plugin.getRegionManager().getAllRegions().size()));

        // PlaceholderAPI Usage
        metrics.addCustomChart(new SimplePie("placeholderapi_enabled", () ->
                (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) ? "Enabled" : "Disabled"
        ));

        // Floodgate/Bedrock Support
        metrics.addCustomChart(new SimplePie("floodgate_enabled", () ->
                plugin.isFloodgateEnabled() ? "Enabled" : "Disabled"
        ));

        // Safe Location Usage
        metrics.addCustomChart(new SimplePie("safe_location_finding", () ->
                plugin.getConfigManager().getEnableSafeLocationFinding() ? "Enabled" : "Disabled"
        ));
    }
}
