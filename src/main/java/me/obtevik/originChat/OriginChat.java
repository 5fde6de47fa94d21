/*
 * Plugin entry point. On enable it writes config.yml and messages.yml into the data folder when
 * they are absent, then loads the messages. It then starts the moderator module and, only when
 * that module is switched on, routes seven moderation commands and their tab completion to it.
 */
package me.obtevik.originChat;

import java.io.File;
import java.util.List;

import me.obtevik.originChat.Modules.Moderator;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class OriginChat extends JavaPlugin {
    private FileConfiguration messagesConfig;
    private Moderator moderator;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        File messagesFile = new File(getDataFolder(), "messages.yml");
        saveResource("messages.yml", false);
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);

        moderator = new Moderator(this);
        moderator.onEnable();
        if (moderator.isEnabled()) {
            for (String name : List.of("mute", "unmute", "ban", "unban", "kick", "warn", "playerinfo")) {
                // Each name must be declared in plugin.yml, because an undeclared one gives null
                // here.
                PluginCommand command = getCommand(name);
                command.setExecutor(moderator);
                command.setTabCompleter(moderator);
            }
        }
    }

    @Override
    public void onDisable() {
        // This relies on onEnable having set moderator.
        moderator.onDisable();
    }

    public FileConfiguration getMessagesConfig() {
        return messagesConfig;
    }
}
