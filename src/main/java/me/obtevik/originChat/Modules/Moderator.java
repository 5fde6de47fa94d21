/*
 * Provides moderation commands and listeners backed by a local SQLite file: mute, ban, kick, warn,
 * their reversal, and a per-player summary. onEnable opens one shared connection, creates four
 * tables and registers the listeners, and every database method reuses that connection, so nothing
 * here works until onEnable has succeeded. Login inserts a players row and enforces bans, and chat
 * enforces mutes. Each command handler writes a row, increments a counter in players and sends
 * messages built from the messages config. After each warn, the active-warn count is matched
 * against config steps that call the ban, mute or kick handlers as the console.
 */
package me.obtevik.originChat.Modules;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.obtevik.originChat.OriginChat;
import me.obtevik.originLib.Messages;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.jetbrains.annotations.NotNull;

/**
 * One instance serves as executor, tab completer and listener, so commands and events share the
 * connection and the completion lists set in onEnable.
 */
public class Moderator extends Module implements CommandExecutor, TabCompleter, Listener {
    /**
     * Relative SQLite path, resolved against the server's working directory; the driver creates
     * the file on first connect if it is absent.
     */
    private final String databaseUrl = "jdbc:sqlite:plugins/OriginChat/moderator.db";
    /**
     * Single connection shared by every database method; it stays null when the module is disabled
     * or the connect fails, which onDisable checks.
     */
    private Connection connection;
    /**
     * Suggestion lists for the second argument of kick, mute, ban and warn; they are assigned only
     * in onEnable, after the tables are created.
     */
    private List<String> kickReasons;
    private List<String> muteDurations;
    private List<String> banDurations;
    private List<String> warnDurations;

    public Moderator(OriginChat plugin) {
        super(plugin);
    }

    @Override
    public void onEnable() {
        // When disabled, this returns before connecting, so the connection and suggestion lists
        // stay null and no listeners are registered.
        if (!isEnabled()) {
            plugin.getLogger().info("The moderator module is disabled.");
            return;
        }

        try {
            connection = DriverManager.getConnection(databaseUrl);
            // Tables are created idempotently. Mutes and bans are keyed by name, so each player
            // holds at most one of each, while warns get an autoincrement id so one player can
            // have many rows.
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS players (name TEXT PRIMARY KEY, kick_count INTEGER DEFAULT 0, ban_count INTEGER DEFAULT 0, mute_count INTEGER DEFAULT 0)");
                // Each expires column holds an epoch-millisecond deadline taken from
                // System.currentTimeMillis, or -1 for no end.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS mutes (name TEXT PRIMARY KEY, expires BIGINT NOT NULL)");
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS bans (name TEXT PRIMARY KEY, reason TEXT NOT NULL, expires BIGINT NOT NULL)");
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS warns (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, expires BIGINT NOT NULL)");
            }
            plugin.getLogger().info("The moder module has been successfully loaded.");
            // Listeners are registered only after the tables exist, so the login and chat handlers
            // never query a missing table; if any statement above throws, registration and the
            // suggestion lists are skipped.
            Bukkit.getPluginManager().registerEvents(this, plugin);

            kickReasons = plugin.getConfig().getStringList("moderator.tab-complete.kick-reasons");
            muteDurations = plugin.getConfig().getStringList("moderator.tab-complete.mute-reasons");
            banDurations = plugin.getConfig().getStringList("moderator.tab-complete.ban-reasons");
            warnDurations = plugin.getConfig().getStringList("moderator.tab-complete.warn-reasons");
        } catch (SQLException e) {
            plugin.getLogger().severe("❗Failed to connect to the database: " + e.getMessage());
        }
    }


    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent event) {
        Player player = event.getPlayer();

        // The row is added before the ban check, so even a banned player gets a players entry;
        // INSERT OR IGNORE keeps existing counters for returning players.
        addPlayerToDatabase(player.getName());
        // The boolean result is not needed here: the ban is enforced by disallowing the event
        // inside isBanned.
        isBanned(event);
    }


    private void addPlayerToDatabase(String playerName) {
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR IGNORE INTO players (name, kick_count, ban_count, mute_count) VALUES (?, 0, 0, 0)")) {
            ps.setString(1, playerName);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("❗Error when adding a player to the database:" + e.getMessage());
        }
    }


    /**
     * Every command uses this as the test for whether a name has ever logged in, since rows are
     * only added at login in this class. A database error is logged and reported as absent.
     */
    private boolean isPlayerInDatabase(String playerName) {
        try (PreparedStatement ps = connection.prepareStatement("SELECT 1 FROM players WHERE name = ?")) {
            ps.setString(1, playerName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("❗Error when checking the player's existence in the database: " + e.getMessage());
        }
        return false;
    }


    /**
     * Reads the player's single bans row; no row or a database error lets the login proceed. An
     * expired timed ban is deleted on the spot, so bans lapse lazily at the next login attempt.
     */
    private boolean isBanned(PlayerLoginEvent event) {
        Player player = event.getPlayer();
        try (PreparedStatement ps = connection.prepareStatement("SELECT reason, expires FROM bans WHERE name = ?")) {
            ps.setString(1, player.getName());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    long expires = rs.getLong("expires");
                    // -1 marks a permanent ban
                    if (expires != -1 && System.currentTimeMillis() > expires) {
                        unbanPlayer(player.getName());
                        return false;
                    }
                    String reason = rs.getString("reason");
                    // Time left for the kick screen; for example, a ban expiring 90,061,000 ms
                    // from now shows as 1d 1h 1m 1s. For a permanent ban this value is unused
                    // because the permanent label is substituted instead.
                    long remaining = expires - System.currentTimeMillis();
                    // The reason shown is the one stored at ban time, not the text of any later
                    // command.
                    event.disallow(PlayerLoginEvent.Result.KICK_BANNED, getListMessageFromConfig("moderator.player-banned")
                            .replace("{reason}", reason)
                            .replace("{to_unban}", (expires == -1) ? "навсегда" : formatDuration(remaining))
                    );

                    return true;
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error when checking ban status: " + e.getMessage());
        }
        return false;
    }

    /**
     * Single-line lookup; a missing path yields the fallback text rather than null. Hex colours
     * are converted first, then '&' codes become section-sign codes.
     */
    private String getMessageFromConfig(String path) {
        String message = plugin.getMessagesConfig().getString(path, "❗null");
        return ChatColor.translateAlternateColorCodes('&', Messages.replaceHexColors(message));
    }

    /**
     * Multi-line variant: list entries are joined with newlines before colouring, and a missing
     * path gives an empty string because getStringList returns an empty list.
     */
    private String getListMessageFromConfig(String path) {
        List<String> message = plugin.getMessagesConfig().getStringList(path);
        return ChatColor.translateAlternateColorCodes('&', Messages.replaceHexColors(String.join("\n", message)));
    }




    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();

        // isMuted may delete an expired mute as a side effect, so it must run before
        // getMuteRemaining; only an active mute reaches the remaining-time lookup.
        if (isMuted(player)) {
            long remaining = getMuteRemaining(player);
            player.sendMessage(getListMessageFromConfig("moderator.muted")
                    .replace("{to_unmute}", (remaining == -1) ? "навсегда" : formatDuration(remaining)));
            // Cancelling drops the message for everyone; the muted player sees only the notice
            // above.
            event.setCancelled(true);
        }
    }


    /**
     * Routes by the registered command name, not the typed alias, so aliases reach the same
     * handler. Returning false for an unknown name makes Bukkit show the command's usage text.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        try {
            switch (command.getName().toLowerCase()) {
                case "mute":
                    return handleMute(sender, args);
                case "unmute":
                    return handleUnmute(sender, args);
                case "ban":
                    return handleBan(sender, args);
                case "unban":
                    return handleUnban(sender, args);
                case "kick":
                    return handleKick(sender, args);
                case "warn":
                    return handleWarn(sender, args);
                case "playerinfo":
                    // playerinfo is handled inline because it needs only the name argument.
                    if (args.length < 1) {
                        sender.sendMessage(getListMessageFromConfig("moderator.playerinfo-use"));
                        return true;
                    }
                    return playerCheckHandler(sender, args[0]);
                default:
                    return false;
            }
        } catch (IllegalArgumentException e) {
            Component message = Component.text("Error: " + e.getMessage())
                    .color(NamedTextColor.RED);
            sender.sendMessage(message);
            return true;
        }
    }


    /**
     * Prints the stored kick, ban and mute totals plus the count of warns still active; expired
     * warns stay in the table but are not counted.
     */
    public boolean playerCheckHandler(CommandSender sender, String playerName) {
        Map<String, Integer> counters = getPlayerCounters(playerName);

        // The counters were already read above; for an unknown name they are the zero defaults and
        // are discarded here.
        if (!isPlayerInDatabase(playerName)) {
            sender.sendMessage("Player " + playerName + " never logged on to the server.");
            return true;
        }

        sender.sendMessage(getListMessageFromConfig("moderator.player-info")
                .replace("{ban_count}", counters.get("ban_count").toString())
                .replace("{mute_count}", counters.get("mute_count").toString())
                .replace("{kick_count}", counters.get("kick_count").toString())
                .replace("{warns_count}",String.valueOf(getActiveWarns(playerName)))
        );
        return true;
    }

    /**
     * Counts rows whose expiry is -1 or still in the future, using the same condition as
     * checkAndApplyPunishment, so the shown number matches the count that selects punishments.
     */
    private int getActiveWarns(String playerName) {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT COUNT(*) AS active_warns FROM warns WHERE name = ? AND (expires = -1 OR expires > ?)")) {
            ps.setString(1, playerName);
            ps.setLong(2, System.currentTimeMillis());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("active_warns");
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error when calculating warrn for a player " + playerName + ": " + e.getMessage());
        }
        return 0; // Если произошла ошибка, возвращаем 0
    }

    /**
     * Always returns all three keys, so callers can unbox each value without a null check; zeros
     * stand for an unknown player, a missing row or a database error.
     */
    public Map<String, Integer> getPlayerCounters(String playerName) {
        Map<String, Integer> counters = new HashMap<>();


        counters.put("kick_count", 0);
        counters.put("ban_count", 0);
        counters.put("mute_count", 0);

        if (!isPlayerInDatabase(playerName)) {
            return counters;
        }

        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT kick_count, ban_count, mute_count FROM players WHERE name = ?")) {
            ps.setString(1, playerName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    counters.put("kick_count", rs.getInt("kick_count"));
                    counters.put("ban_count", rs.getInt("ban_count"));
                    counters.put("mute_count", rs.getInt("mute_count"));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error when receiving counters for a player " + playerName + ": " + e.getMessage());
        }
        return counters;
    }

    /**
     * Needs a name and a duration; the words from the third argument on form the reason, which may
     * be empty. Warns are stored by name only, so offline targets get the row and the broadcast
     * but no direct message.
     */
    private boolean handleWarn(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(getListMessageFromConfig("moderator.warn-use"));
            return true;
        }
        String targetName = args[0];
        if (!isPlayerInDatabase(targetName)) {
            sender.sendMessage(getListMessageFromConfig("moderator.player-not-found"));
            return true;
        }
        Player target = Bukkit.getPlayer(targetName);
        // A bad duration throws here, before any row is written, and ends the command through the
        // handler in onCommand.
        long duration = parseDuration(args[1]);
        // Expiry example: a 2d warn issued at time T stores T + 172,800,000, while -1 stays -1 and
        // never expires.
        long expires = (duration == -1) ? -1 : System.currentTimeMillis() + duration;
        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO warns (name, expires) VALUES (?, ?)")) {
            ps.setString(1, targetName);
            ps.setLong(2, expires);
            ps.executeUpdate();
            if (target != null) {
                target.sendMessage(getListMessageFromConfig("moderator.player-warned")
                        .replace("{reason}", reason)
                        .replace("{to_unwarn}", (duration == -1) ? "навсегда" : formatDuration(duration))
                        .replace("{moderator}", sender.getName())
                );
            }
            String broadcastMessage = getListMessageFromConfig("moderator.warn_broadcast")
                    .replace("{player}", targetName)
                    .replace("{moderator}", sender.getName())
                    .replace("{reason}", reason);
            Bukkit.broadcastMessage(broadcastMessage);
            // The sender's confirmation and the target's message show the full duration granted,
            // not a remaining time.
            sender.sendMessage(getListMessageFromConfig("moderator.successful-warned")
                    .replace("{player}", targetName)
                    .replace("{to_unwarn}", (duration == -1) ? "навсегда" : formatDuration(duration))
            );
        } catch (SQLException e) {
            Component message = Component.text("Ошибка при выдаче предупреждения")
                    .color(NamedTextColor.RED);
            sender.sendMessage(message);
        }

        // Runs after the insert attempt so that the new warn is part of the count that selects a
        // configured punishment step.
        checkAndApplyPunishment(targetName);
        return true;
    }

    /**
     * Kick needs a reason: fewer than two arguments is rejected, and the reason is every word from
     * the second argument on.
     */
    private boolean handleKick(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(getMessageFromConfig("moderator.kick-use"));
            return true;
        }
        String targetName = args[0];
        if (!isPlayerInDatabase(targetName)) {
            sender.sendMessage(getListMessageFromConfig("moderator.player-not-found"));
            return true;
        }
        Player target = Bukkit.getPlayer(targetName);
        // A known but offline player cannot be kicked; the sender gets the usage text again and no
        // counter changes.
        if (target == null) {
            sender.sendMessage(getMessageFromConfig("moderator.kick-use"));
            return true;
        }
        String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));

        target.kickPlayer(getListMessageFromConfig("moderator.player-kicked")
                .replace("{reason}", reason)
                .replace("{moderator}", sender.getName())
        );
        String broadcastMessage = getListMessageFromConfig("moderator.kick_broadcast")
                .replace("{player}", targetName)
                .replace("{moderator}", sender.getName())
                .replace("{reason}", reason);
        Bukkit.broadcastMessage(broadcastMessage);
        // The kick counter rises only after the kick and broadcast, and therefore only for online
        // targets.
        incrementCounter(targetName, "kick_count");
        sender.sendMessage(getListMessageFromConfig("moderator.successful-kicked")
                .replace("{player}", targetName));
        return true;
    }

    /**
     * Mutes by name whether or not the target is online. INSERT OR REPLACE swaps out any existing
     * mute, so a new mute overrides the old expiry, and the mute counter rises on every successful
     * mute.
     */
    private boolean handleMute(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(getMessageFromConfig("moderator.mute-use"));
            return true;
        }
        String targetName = args[0];
        Player target = Bukkit.getPlayer(targetName);

        if (!isPlayerInDatabase(targetName)) {
            sender.sendMessage(getListMessageFromConfig("moderator.player-not-found"));
            return true;
        }

        long duration = parseDuration(args[1]);
        long expires = (duration == -1) ? -1 : System.currentTimeMillis() + duration;
        // With no reason words, a fixed default reason from the code is used.
        String reason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "Не указана";

        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR REPLACE INTO mutes (name, expires) VALUES (?, ?)")) {
            ps.setString(1, targetName);
            ps.setLong(2, expires);
            ps.executeUpdate();
            // The counter is bumped only after the mute row is written, so a failed insert leaves
            // the counts unchanged.
            incrementCounter(targetName, "mute_count");
            if (target != null) {
                target.sendMessage(getListMessageFromConfig("moderator.player-muted")
                        .replace("{reason}", reason)
                        .replace("{to_unmute}", (duration == -1) ? "навсегда" : formatDuration(duration))
                        .replace("{moderator}", sender.getName())
                );
            }
            String broadcastMessage = getListMessageFromConfig("moderator.mute_broadcast")
                    .replace("{player}", targetName)
                    .replace("{moderator}", sender.getName())
                    .replace("{reason}", reason)
                    .replace("{to_unmute}", (duration == -1) ? "навсегда" : formatDuration(duration));
            Bukkit.broadcastMessage(broadcastMessage);
            sender.sendMessage(getListMessageFromConfig("moderator.successful-muted")
                    .replace("{player}", targetName)
                    .replace("{to_unmute}", (duration == -1) ? "навсегда" : formatDuration(duration))
            );
        } catch (SQLException e) {
            Component message = Component.text("Не удалось замутить игрока:")
                    .color(NamedTextColor.RED);
            sender.sendMessage(message);
        }
        return true;
    }

    /**
     * Follows the same flow as muting, but the reason is stored in the bans row so that isBanned
     * can show it at later logins, and an online target is kicked with the ban screen at once.
     */
    private boolean handleBan(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(getMessageFromConfig("moderator.ban-use"));
            return true;
        }

        String targetName = args[0];
        if (!isPlayerInDatabase(targetName)) {
            sender.sendMessage(getListMessageFromConfig("moderator.player-not-found"));
            return true;
        }

        // Parsing happens before the insert, so a bad duration throws and writes nothing.
        long duration = parseDuration(args[1]);
        long expires = (duration == -1) ? -1 : System.currentTimeMillis() + duration;
        String reason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "Не указана";

        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR REPLACE INTO bans (name, reason, expires) VALUES (?, ?, ?)")) {
            ps.setString(1, targetName);
            ps.setString(2, reason);
            ps.setLong(3, expires);
            ps.executeUpdate();
            incrementCounter(targetName, "ban_count");
            Player target = Bukkit.getPlayer(targetName);
            if (target != null) {
                String banMessage = getListMessageFromConfig("moderator.player-banned")
                        .replace("{reason}", reason)
                        .replace("{to_unban}", (duration == -1) ? "навсегда" : formatDuration(duration));
                // The kick text uses the full ban duration, while later login attempts show the
                // time left.
                target.kickPlayer(banMessage);
            }

            String broadcastMessage = getListMessageFromConfig("moderator.ban_broadcast")
                    .replace("{player}", targetName)
                    .replace("{moderator}", sender.getName())
                    .replace("{reason}", reason)
                    .replace("{to_unban}", (duration == -1) ? "навсегда" : formatDuration(duration));
            // The coloured string is broadcast wrapped in an Adventure text component.
            Bukkit.broadcast(Component.text(broadcastMessage));
            sender.sendMessage(getListMessageFromConfig("moderator.successful-banned")
                    .replace("{player}", targetName)
                    .replace("{to_unban}", (duration == -1) ? "навсегда" : formatDuration(duration))
            );
        } catch (SQLException e) {
            Component message = Component.text("Не удалось забанить игрока:")
                    .color(NamedTextColor.RED);
            sender.sendMessage(message);
        }

        return true;
    }


    /**
     * Deletes any mute row for the name without checking that one existed, so the success message
     * is sent even for a player who was not muted.
     */
    private boolean handleUnmute(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.sendMessage(getListMessageFromConfig("moderator.unmute-use"));
            return true;
        }
        unmutePlayer(args[0]);
        sender.sendMessage(getListMessageFromConfig("moderator.successful_unmute")
                .replace("{player}", args[0]));
        return true;
    }

    /**
     * Like unmute, this sends the success message whether or not a ban row existed.
     */
    private boolean handleUnban(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.sendMessage(getListMessageFromConfig("moderator.unban-use"));
            return true;
        }
        unbanPlayer(args[0]);
        sender.sendMessage(getListMessageFromConfig("moderator.successful_unban")
                .replace("{player}", args[0]));
        return true;
    }


    /**
     * Looks up the single mutes row; an expired timed mute is deleted here and reported as not
     * muted, so mutes lapse lazily at the next chat message. No row, a null player or a database
     * error all mean not muted.
     */
    public boolean isMuted(Player player) {
        if (player == null) return false;

        try (PreparedStatement ps = connection.prepareStatement("SELECT expires FROM mutes WHERE name = ?")) {
            ps.setString(1, player.getName());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    long expires = rs.getLong("expires");
                    // -1 marks a permanent mute
                    if (expires != -1 && System.currentTimeMillis() > expires) {
                        unmutePlayer(player.getName());
                        return false;
                    }
                    return true;
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error when checking the mute status: " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns expires minus now, or -1 for a permanent mute.
     */
    private long getMuteRemaining(Player player) {
        // Zero, not -1, is returned for a null player, a missing row or an error, so these cases
        // are never read as a permanent mute.
        if (player == null) return 0;

        try (PreparedStatement ps = connection.prepareStatement("SELECT expires FROM mutes WHERE name = ?")) {
            ps.setString(1, player.getName());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    long expires = rs.getLong("expires");
                    return (expires == -1) ? -1 : expires - System.currentTimeMillis();
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error when receiving the remaining mute time: " + e.getMessage());
        }
        return 0;
    }


    /**
     * Deleting a missing row is not an error; this serves both the unmute command and the lazy
     * expiry in isMuted.
     */
    private void unmutePlayer(String name) {
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM mutes WHERE name = ?")) {
            ps.setString(1, name);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("An error in the marking of a player: " + e.getMessage());
        }
    }


    /**
     * Serves both the unban command and the lazy expiry in isBanned; deleting a missing row is not
     * an error.
     */
    private void unbanPlayer(String name) {
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM bans WHERE name = ?")) {
            ps.setString(1, name);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Error when unbanning a player: " + e.getMessage());
        }
    }


    /**
     * Turns text like 1h30m into milliseconds, or returns -1 for the literal -1. The split breaks
     * at every digit/non-digit boundary, so 1h30m becomes 1, h, 30, m and is read in number/unit
     * pairs: 3,600,000 + 1,800,000 = 5,400,000. Units are case-insensitive and repeats add up, so
     * 1h1h gives 7,200,000.
     */
    private long parseDuration(String input) {
        if (input.equalsIgnoreCase("-1")) {
            return -1;
        }

        long duration = 0;
        String[] parts = input.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
        for (int i = 0; i < parts.length; i += 2) {
            // A leading unit fails this parse, and a value with no unit falls to the default below;
            // both throw out of the command.
            long value = Integer.parseInt(parts[i]);
            switch ((i + 1 < parts.length) ? parts[i + 1].toLowerCase() : "") {
                case "s":
                    duration += value * 1000L;
                    break;
                case "m":
                    duration += value * 60 * 1000L;
                    break;
                case "h":
                    duration += value * 60 * 60 * 1000L;
                    break;
                // A day is 86,400,000 ms, so 2d adds 172,800,000; value is a long, so large
                // counts do not wrap as int.
                case "d":
                    duration += value * 24 * 60 * 60 * 1000L;
                    break;
                case "y":
                    // A year is a fixed 365 days, or 31,536,000,000 ms; 365L makes the product a
                    // long from the first step.
                    duration += value * 365L * 24 * 60 * 60 * 1000;
                    break;
                default:
                    throw new IllegalArgumentException("Некорректный формат времени.");
            }
        }
        return duration;
    }

    /**
     * Splits milliseconds into years, days, hours, minutes and seconds, each reduced modulo the
     * next larger unit, and drops zero parts: 90,061,000 gives 1d 1h 1m 1s and 3,600,000 gives 1h.
     * Anything under one second, including zero or a negative value, yields an empty string.
     */
    private String formatDuration(long millis) {
        long seconds = (millis / 1000) % 60;
        long minutes = (millis / (1000 * 60)) % 60;
        long hours = (millis / (1000 * 60 * 60)) % 24;
        long days = (millis / (1000 * 60 * 60 * 24)) % 365;
        // The year divisor needs 1000L because 31,536,000,000 exceeds the int range; the smaller
        // divisors fit in an int.
        long years = (millis / (1000L * 60 * 60 * 24 * 365));

        return ((years > 0 ? years + "y " : "") +
                (days > 0 ? days + "d " : "") +
                (hours > 0 ? hours + "h " : "") +
                (minutes > 0 ? minutes + "m " : "") +
                (seconds > 0 ? seconds + "s" : "")).trim();
    }

    /**
     * Counts the player's active warns and looks for a config step keyed by that exact count, such
     * as moderator.warns.3 with action, duration and reason entries. Only an exact match fires:
     * with steps at 3 and 5, a fourth warn does nothing.
     */
    private void checkAndApplyPunishment(String playerName) {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT COUNT(*) AS warn_count FROM warns WHERE name = ? AND (expires = -1 OR expires > ?)")) {
            ps.setString(1, playerName);
            ps.setLong(2, System.currentTimeMillis());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    int warnCount = rs.getInt("warn_count");
                    plugin.getLogger().info("The player has " + playerName + " of active varnas: " + warnCount);

                    ConfigurationSection warnsConfig = plugin.getConfig().getConfigurationSection("moderator.warns");
                    if (warnsConfig == null) {
                        plugin.getLogger().warning("There is no warns section in the config.");
                        return;
                    }

                    // Config keys are strings, so the count is turned into text to find the step.
                    if (warnsConfig.contains(String.valueOf(warnCount))) {
                        ConfigurationSection punishment = warnsConfig.getConfigurationSection(String.valueOf(warnCount));
                        if (punishment != null) {
                            String action = punishment.getString("action", "none");
                            // A missing duration reads as "0s", which parses to no time and yields
                            // an expiry of the current moment.
                            long duration = parseDuration(punishment.getString("duration", "0s"));
                            String reason = punishment.getString("reason", "Не указана");

                            applyPunishment(playerName, action, duration, reason);

                            // With the reset option on, every warn row for the player is deleted,
                            // expired ones included, so counting starts again from zero; otherwise
                            // the count keeps growing past this step.
                            if (plugin.getConfig().getBoolean("moderator.reset-warn-after-punishment", false)) {
                                clearWarns(playerName);
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error when checking warrn for a player " + playerName + ": " + e.getMessage());
        }
    }

    /**
     * Reuses the command handlers with the console as sender, so punishments get the same checks,
     * messages, broadcasts and counter updates as manual ones, and the moderator placeholder shows
     * the console's name. Example: a 1d step arrives as 86,400,000 and is passed on as 86400s,
     * which parseDuration turns back into the same value.
     */
    private void applyPunishment(String playerName, String action, long duration, String reason) {
        // Durations are passed back as whole seconds, so sub-second parts are dropped; a permanent
        // step stays "-1".
        String time = (duration == -1) ? "-1" : duration / 1000 + "s";
        switch (action.toLowerCase()) {
            case "ban" -> {
                handleBan(Bukkit.getConsoleSender(), new String[]{playerName, time, reason});
            }
            case "mute" -> {
                handleMute(Bukkit.getConsoleSender(), new String[]{playerName, time, reason});
            }
            case "kick" -> {
                // Kick takes no duration, and handleKick acts only on an online target; otherwise
                // its usage text goes to the console.
                handleKick(Bukkit.getConsoleSender(), new String[]{playerName, reason});
            }
            // A step without an action gets the default none, which also lands here and only logs
            // a warning.
            default -> plugin.getLogger().warning("Unknown Punishment: " + action);
        }
    }

    /**
     * Removes all of the player's warns regardless of expiry.
     */
    private void clearWarns(String playerName) {
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM warns WHERE name = ?")) {
            ps.setString(1, playerName);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Error when resetting warrants for a player " + playerName + ": " + e.getMessage());
        }
    }


    /**
     * The first argument completes names of online players only; the second completes from the
     * config list chosen by command name. Matching is a case-insensitive prefix test, so an empty
     * argument lists every option.
     */
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, String[] args) {
        String commandName = command.getName().toLowerCase();

        if (args.length == 1) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        if (args.length == 2) {
            switch (commandName) {
                case "mute":
                    return muteDurations.stream()
                            .filter(option -> option.toLowerCase().startsWith(args[1].toLowerCase()))
                            .collect(Collectors.toList());
                case "ban":
                    return banDurations.stream()
                            .filter(option -> option.toLowerCase().startsWith(args[1].toLowerCase()))
                            .collect(Collectors.toList());
                case "warn":
                    return warnDurations.stream()
                            .filter(option -> option.toLowerCase().startsWith(args[1].toLowerCase()))
                            .collect(Collectors.toList());
                case "kick":
                    return kickReasons.stream()
                            .filter(option -> option.toLowerCase().startsWith(args[1].toLowerCase()))
                            .collect(Collectors.toList());
                default:
                    return Collections.emptyList();
            }
        }

        return Collections.emptyList();
    }





    /**
     * Closes the shared connection if onEnable opened it; the null check covers a disabled module
     * or a failed connect.
     */
    @Override
    public void onDisable() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
            plugin.getLogger().info("The Moderator module is disabled.");
        } catch (SQLException e) {
            plugin.getLogger().severe("Error when closing a database connection: " + e.getMessage());
        }
    }


    /**
     * The column name is concatenated into the SQL, so it must be one of the players columns;
     * every caller here passes kick_count, ban_count or mute_count. A name with no players row
     * updates nothing and raises no error.
     */
    private void incrementCounter(String playerName, String column) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE players SET " + column + " = " + column + " + 1 WHERE name = ?")) {
            ps.setString(1, playerName);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Error when incrementing the counter " + column + " for the player " + playerName + ": " + e.getMessage());
        }
    }
}
