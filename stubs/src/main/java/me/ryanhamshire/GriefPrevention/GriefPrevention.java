// Stand-in for GriefPrevention's plug-in: the running instance and its claim store.
package me.ryanhamshire.GriefPrevention;

import org.bukkit.plugin.java.JavaPlugin;

public class GriefPrevention extends JavaPlugin {

    public static GriefPrevention instance;
    public DataStore dataStore;

    public GriefPrevention() {
        instance = this;
        dataStore = new DataStore(this);
    }
}
