/*
 * Base for a plugin feature: it holds the owning plugin for subclasses and reads their on/off
 * switch, and each subclass supplies its own enable and disable steps.
 */
package me.obtevik.originChat.Modules;

import me.obtevik.originChat.OriginChat;

public abstract class Module {
    protected final OriginChat plugin;

    public Module(OriginChat plugin) {
        this.plugin = plugin;
    }

    /** Reads the module's switch from config.yml, e.g. moderator.enabled. */
    public boolean isEnabled() {
        // The false default makes a missing switch count as off.
        return plugin.getConfig().getBoolean(getClass().getSimpleName().toLowerCase() + ".enabled", false);
    }

    public abstract void onEnable();

    public abstract void onDisable();
}
