/*
 * End-to-end tests that run the stub server as a separate Java process against the built plugin
 * jar, feed it console lines, and check what it prints and the SQLite database it leaves behind.
 * Each test starts from an emptied server folder that holds only the jar, so config, messages and
 * database are created afresh. The console helper requires a zero exit code and no SEVERE log
 * line, so any exception raised while handling a line fails the test.
 */
package me.obtevik.originChat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs the server stand-in with target/OriginChat.jar in target/server and types console lines. */
class OriginChatTest {
    /**
     * The path is relative to the working directory, so the tests expect to run from the project
     * root, where target/OriginChat.jar is built.
     */
    private static final Path SERVER = Path.of("target", "server");

    @BeforeEach
    void newServer() throws IOException {
        if (Files.exists(SERVER)) {
            try (Stream<Path> files = Files.walk(SERVER)) {
                // Reverse order lists children before their folders, so each folder is already
                // empty when its delete runs.
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
        Files.createDirectories(SERVER.resolve("plugins"));
        // Fails with an exception when the plugin jar has not been built yet.
        Files.copy(Path.of("target", "OriginChat.jar"), SERVER.resolve("plugins/OriginChat.jar"));
    }

    private static String console(String... lines) throws IOException, InterruptedException {
        // The stub server jar is started with the running JVM's own java binary and with the
        // server folder as working directory, so it finds plugins/ there; stderr is discarded so
        // that only stdout has to be read.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", Path.of("stubs", "target", "server.jar").toAbsolutePath().toString())
                .directory(SERVER.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // All lines are written at once and the writer is closed, so the server's readLine reaches
        // end of input after the last line even without stop.
        try (Writer input = new OutputStreamWriter(server.getOutputStream(), StandardCharsets.UTF_8)) {
            input.write(String.join("\n", lines) + "\n");
        }
        // Blocks until the server closes its output, collecting everything it printed.
        String output = new String(server.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The whole output is the failure message, so a broken run shows the full console.
        assertEquals(0, server.waitFor(), output);
        assertFalse(output.contains("[SEVERE]"), output);
        return output;
    }

    private static void assertShows(String output, String... texts) {
        for (String text : texts) {
            assertTrue(output.contains(text), () -> "no '" + text + "' in:\n" + output);
        }
    }

    @Test
    void enableCreatesTheDatabaseAndStopDisables() throws Exception {
        // stop ends the console loop first, so playerinfo is never read and the disable message
        // must be the last thing printed.
        String output = console("stop", "playerinfo Bob");
        assertShows(output, "[INFO] The moder module has been successfully loaded.");
        assertTrue(output.endsWith("[INFO] The Moderator module is disabled.\n"), output);

        List<String> tables = new ArrayList<>();
        // Opens the database file the run left in the plugin folder and lists its tables in name
        // order, skipping SQLite's internal sqlite_ ones.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + SERVER.resolve("plugins/OriginChat/moderator.db"));
             ResultSet rs = db.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' ORDER BY name")) {
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
        }
        assertEquals(List.of("bans", "mutes", "players", "warns"), tables);
    }

    @Test
    void disabledModuleOnlyPrintsUsage() throws Exception {
        Files.createDirectories(SERVER.resolve("plugins/OriginChat"));
        // Written before the server starts, so saveDefaultConfig keeps it and the module reads
        // enabled: false.
        Files.writeString(SERVER.resolve("plugins/OriginChat/config.yml"), "moderator:\n  enabled: false\n");
        // With the module off, the commands keep the plugin itself as executor, which returns
        // false, so only the usage line is printed.
        String output = console("join Bob", "mute Bob 1h");
        assertShows(output, "[INFO] The moderator module is disabled.", "/mute <player> <time> [reason]");
        assertFalse(output.contains("замутил"), output);
    }

    @Test
    void loginKnowsThePlayerAndChatShowsHisText() throws Exception {
        // The first playerinfo comes before Bob ever joined and the second after; Nobody never
        // joins.
        String output = console("playerinfo Bob", "join Bob", "chat Bob привет", "playerinfo Bob", "mute Nobody 1h");
        assertShows(output, "Player Bob never logged on to the server.", "<Bob> привет", "Информация об игроке",
                "Игрок не найден");
    }

    @Test
    void muteShowsItsDurationAndStopsChat() throws Exception {
        // By the expected texts, -1 gives an unlimited mute; the remaining-time check is only a
        // prefix, leaving the seconds open because they depend on how fast the chat line follows
        // the mute.
        String output = console("join Bob", "mute Bob 1h30m спам", "chat Bob привет", "mute Bob -1", "chat Bob привет");
        assertShows(output, "[to Bob] §cВас замутил CONSOLE. Срок: 1h 30m\n§7Причина: §fспам",
                "[broadcast] §x§f§f§a§a§0§0CONSOLE замутил Bob. Срок: 1h 30m. Причина: спам",
                "Игрок Bob замучен. Срок: 1h 30m.", "До размута: 1h 29m 5", "До размута: навсегда");
        // No chat line from Bob may appear after either mute.
        assertFalse(output.contains("<Bob>"), output);
    }

    @Test
    void wrongDurationsAreRefused() throws Exception {
        String output = console("join Bob", "mute Bob 10x", "mute Bob 10", "chat Bob привет");
        // Splitting with limit -1 keeps trailing pieces, so n occurrences give n+1 pieces; both
        // 10x and a bare 10 must be refused.
        assertEquals(2, output.split("Error: Некорректный формат времени.", -1).length - 1, output);
        // The refused mutes leave Bob free to chat.
        assertShows(output, "<Bob> привет");
    }

    @Test
    void unmuteLetsChatThrough() throws Exception {
        String output = console("join Bob", "mute Bob 1h", "unmute Bob", "chat Bob привет", "unmute");
        assertShows(output, "Игрок Bob размучен.", "<Bob> привет", "Использование: /unmute <игрок>");
    }

    @Test
    void banKicksOnlineAndRefusesOfflineAtLogin() throws Exception {
        // Alice and Carl are banned while offline, with a 30000-day and an unlimited term, and
        // must be refused at their next join; both tab lines run after Bob has been kicked by his
        // ban.
        String output = console("join Bob", "ban Bob 1d читы", "tab console ban ",
                "join Alice", "quit Alice", "ban Alice 30000d", "join Alice",
                "join Carl", "quit Carl", "ban Carl -1", "join Carl", "tab console ban ");
        assertShows(output, "[kick Bob] §x§f§f§5§5§5§5Вы забанены!\n§7Причина: §fчиты\n§7До разбана: §f1d",
                "Игрок Bob забанен. Срок: 1d.", "[kick Alice]", "[kick Carl]", "До разбана: §fнавсегда");
        // Each tab line must print an empty completion list, two in all; the bracket is escaped
        // because split takes a regex.
        assertEquals(2, output.split("\\[tab] \n", -1).length - 1, output);
    }

    @Test
    void unbanLetsThePlayerIn() throws Exception {
        // Bob is banned while offline and unbanned before he rejoins, so no kick may be printed.
        String output = console("join Bob", "quit Bob", "ban Bob 1d", "unban Bob", "join Bob", "unban");
        assertShows(output, "Игрок Bob разбанен.", "Использование: /unban <игрок>");
        assertFalse(output.contains("[kick Bob]"), output);
    }

    @Test
    void kickNeedsAnOnlinePlayer() throws Exception {
        // The first kick takes Bob offline, so the second must be answered with the usage line.
        String output = console("join Bob", "kick Bob флуд", "kick Bob флуд");
        assertShows(output, "[kick Bob] §cВас кикнул CONSOLE\n§7Причина: §fфлуд",
                "[broadcast] §cCONSOLE кикнул Bob. Причина: флуд", "Игрок Bob кикнут.",
                "Использование: /kick <игрок> <причина>");
    }

    @Test
    void warnStepsApplyTheirPunishments() throws Exception {
        List<String> lines = new ArrayList<>(List.of("join Bob"));
        // Seven one-day warnings; by the expected texts, the third mutes, the fifth kicks and the
        // seventh bans for good.
        for (int i = 1; i <= 7; i++) {
            lines.add("warn Bob 1d оффтоп");
        }
        // This final join must be refused with the permanent ban message.
        lines.add("join Bob");
        String output = console(lines.toArray(String[]::new));
        assertShows(output, "[to Bob] §eВам выдал предупреждение CONSOLE. Срок: 1d\n§7Причина: §fоффтоп",
                "Игрок Bob получил предупреждение. Срок: 1d.", "замутил Bob. Срок: 1h. Причина: Три предупреждения",
                "[kick Bob] §cВас кикнул CONSOLE\n§7Причина: §fПять предупреждений",
                "забанил Bob. Срок: навсегда. Причина: Семь предупреждений",
                "[kick Bob] §x§f§f§5§5§5§5Вы забанены!\n§7Причина: §fСемь предупреждений\n§7До разбана: §fнавсегда");
    }

    @Test
    void playerinfoCountsPunishments() throws Exception {
        // Expects one mute, one kick and one active warning, and no ban, in the counts.
        String output = console("join Bob", "mute Bob 1h", "warn Bob 1d", "kick Bob x", "playerinfo Bob");
        assertShows(output, "Баны: §f0\n§7Муты: §f1\n§7Кики: §f1\n§7Активные предупреждения: §f1");
    }

    @Test
    void tabCompletesNamesDurationsAndReasons() throws Exception {
        // Expected: both online names after "mute ", only names starting with A for a player's
        // /ban A, duration suggestions for 1, the 30d match for 3, and a reason starting with Р.
        String output = console("join Bob", "join Alice", "tab console mute ", "tab Bob /ban A",
                "tab console mute Bob 1", "tab console warn Bob 3", "tab console kick Bob Р");
        assertShows(output, "[tab] Bob, Alice\n[tab] Alice\n[tab] 10m, 1h, 1d\n[tab] 30d\n[tab] Реклама\n");
    }

    @Test
    void muteAndBanExpire() throws Exception {
        // Both terms are one second long; the second run reuses this server folder, because
        // @BeforeEach runs only once per test.
        console("join Bob", "join Alice", "mute Bob 1s", "ban Alice 1s");
        // Sleeping 1.5 s puts both one-second terms past expiry before the next run.
        Thread.sleep(1500);
        String output = console("join Alice", "join Bob", "chat Bob привет");
        assertShows(output, "<Bob> привет");
        assertFalse(output.contains("[kick Alice]"), output);
    }
}
