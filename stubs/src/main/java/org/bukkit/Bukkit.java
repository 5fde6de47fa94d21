// Stand-in for the Paper server API: the Bukkit facade, and the server program that loads
// plugins/*.jar and reads console lines (join, quit, chat, tab, stop, or a command).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class Bukkit {
    private static final Map<String, Player> players = new LinkedHashMap<>();
    private static final List<JavaPlugin> plugins = new ArrayList<>();
    private static final PluginManager pluginManager = new PluginManager();
    private static final CommandSender console = new CommandSender() {
        public String getName() {
            return "CONSOLE";
        }

        public void sendMessage(String message) {
            System.out.println(message);
        }
    };

    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static Player getPlayer(String name) {
        // Only an exact name matches here, ignoring case; Bukkit's getPlayer also falls back to
        // the closest online name that starts with the given text.
        return players.get(name.toLowerCase());
    }

    public static Collection<Player> getOnlinePlayers() {
        // The live map view is returned; Bukkit returns an unmodifiable collection.
        return players.values();
    }

    public static CommandSender getConsoleSender() {
        return console;
    }

    public static void broadcastMessage(String message) {
        // Only prints the text with a [broadcast] prefix; Bukkit sends the message to every online
        // player and to the console.
        System.out.println("[broadcast] " + message);
    }

    public static void broadcast(Component message) {
        // The component is flattened to plain text, so its colours and styles are lost, unlike
        // Bukkit, which keeps them.
        broadcastMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        Logger root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        root.addHandler(new Handler() {
            public void publish(LogRecord record) {
                System.out.println("[" + record.getLevel() + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : ": " + record.getThrown()));
            }

            public void flush() {
            }

            public void close() {
            }
        });

        File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            plugins.add(JavaPlugin.load(jar));
        }
        plugins.forEach(JavaPlugin::onEnable);

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null && !line.equals("stop"); ) {
            try {
                consoleLine(line.split(" ", 3));
            } catch (RuntimeException e) {
                root.log(Level.SEVERE, "Could not run '" + line + "'", e);
            }
        }
        plugins.forEach(JavaPlugin::onDisable);
    }

    private static void consoleLine(String[] words) {
        switch (words[0]) {
            case "join" -> {
                Player player = player(words[1]);
                PlayerLoginEvent event = new PlayerLoginEvent(player);
                pluginManager.callEvent(event);
                if (event.getResult() == PlayerLoginEvent.Result.ALLOWED) {
                    players.put(words[1].toLowerCase(), player);
                } else {
                    System.out.println("[kick " + words[1] + "] " + event.getKickMessage());
                }
            }
            case "quit" -> players.remove(words[1].toLowerCase());
            case "chat" -> {
                Player player = Objects.requireNonNull(getPlayer(words[1]), words[1] + " is not online");
                if (words[2].startsWith("/")) {
                    dispatch(player, words[2]);
                    return;
                }
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    System.out.println("<" + player.getName() + "> " + words[2]);
                }
            }
            case "tab" -> {
                CommandSender sender = words[1].equals("console") ? console : getPlayer(words[1]);
                String[] line = words[2].replaceFirst("^/", "").split(" ", -1);
                PluginCommand command = command(line[0]);
                List<String> completions = command == null ? null
                        : command.tabComplete(sender, line[0], Arrays.copyOfRange(line, 1, line.length));
                System.out.println("[tab] " + String.join(", ", completions == null ? List.of() : completions));
            }
            default -> dispatch(console, String.join(" ", words));
        }
    }

    private static void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split(" ");
        PluginCommand command = command(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command.");
        } else if (!command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(command.getUsage());
        }
    }

    private static PluginCommand command(String label) {
        return plugins.stream().map(plugin -> plugin.getCommand(label.toLowerCase()))
                .filter(Objects::nonNull).findFirst().orElse(null);
    }

    private static Player player(String name) {
        return new Player() {
            public String getName() {
                return name;
            }

            public void sendMessage(String message) {
                System.out.println("[to " + name + "] " + message);
            }

            public void kickPlayer(String message) {
                // Only an online player can be kicked; during the login event he is not online yet.
                if (players.remove(name.toLowerCase()) != null) {
                    System.out.println("[kick " + name + "] " + message);
                }
            }
        };
    }
}
