/*
 * Drives the plugin through a Server built over a JUnit temporary folder: each test types console
 * lines, reads back the text the server printed, and checks the YAML and log files written under
 * that folder. start builds a fresh server and loads the plugin from the test class path, so
 * calling it again inside a test acts as a restart over the same files. type clears the captured
 * output before each line, so what it returns holds only that line's replies. keys and groups
 * reread their files on every call and keep nothing between calls.
 */
package calsalio.net.emeralddonation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.tehkode.permissions.bukkit.PermissionsEx;

/**
 * Each job as the stand-in server runs it: the plugin loaded from the class path, commands typed
 * by players, ticks, and what is sent and saved.
 */
class EmeraldDonationTest
{
    private static final String MSG0 = "У вас нет прав на использование данной команды.";
    private static final String MSG1 = "Данная команда успешно выполнена.";
    private static final String MSG2 = "Ваш код успешно активирован.";
    private static final String MSG3 = "Такого кода нет.";

    @TempDir
    File folder;
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void start() throws Exception
    {
        // Autoflush makes each println reach sent at once, and UTF-8 on both sides keeps the
        // Cyrillic messages intact when they are compared.
        server = new Server(folder, new PrintStream(sent, true, StandardCharsets.UTF_8));
        server.load(getClass().getClassLoader());
        // Only admin is made an operator, so alice, bob and carol are plain players and the
        // permission checks split on that.
        server.dispatch("op admin");
    }

    private String type(String line)
    {
        // Reset first so the result holds only this line's output, each reply ending with the
        // newline of println.
        sent.reset();
        server.dispatch(line);
        return sent.toString(StandardCharsets.UTF_8);
    }

    private YamlConfiguration read(String name) throws Exception
    {
        YamlConfiguration config = new YamlConfiguration();
        config.load(new File(folder, name));
        return config;
    }

    private List<String> keys(String group) throws Exception
    {
        YamlConfiguration codes = read("plugins/EmeraldDonation/code.yml");
        List<String> keys = new ArrayList<>();
        for (String key : codes.getKeys(false))
            if (codes.getString(key + ".group").equals(group))
                keys.add(key);
        return keys;
    }

    private Object groups(String player) throws Exception
    {
        // Returns the raw list stored for the player, or null if the player was never written,
        // which is why tests compare it with List.of(...).
        return read("plugins/PermissionsEx/permissions.yml").get("users." + player + ".group");
    }

    @Test
    void startWritesMessagesAndReadsEditedOnes() throws Exception
    {
        YamlConfiguration config = read("plugins/EmeraldDonation/config.yml");
        // The first start writes the four default messages to config.yml.
        assertEquals(List.of(MSG0, MSG1, MSG2, MSG3), List.of(config.getString("msg0"), config.getString("msg1"),
                                                             config.getString("msg2"), config.getString("msg3")));
        config.set("msg3", "&cNo such code");
        config.save(new File(folder, "plugins/EmeraldDonation/config.yml"));
        // Restart over the same folder so the plugin reads the edited msg3; the expected reply
        // shows the & of the file turned into §.
        start();
        assertEquals("[to alice] §cNo such code\n", type("alice /ed redeem 0000000000000000"));
    }

    @Test
    void helpGoesToPlayersAndUsageToConsole()
    {
        String help = type("alice /ed");
        assertTrue(help.startsWith("[to alice] §b§l+++ +++ §aEmeraldDonation v 1.0"));
        // The player help spans five lines.
        assertEquals(5, help.lines().count());
        assertEquals(help, type("alice /ed help"));
        // The console gets the usage line from plugin.yml, which dispatch sends when the executor
        // returns false.
        assertEquals("[console] /ed [help | list <group> | add <count> <group> <days> | redeem <code>]\n", type("ed help"));
    }

    @Test
    void addIsForOperatorsOnly() throws Exception
    {
        // add <count> <group> <days>: two vip codes, each worth 30 days.
        assertEquals("[to admin] " + MSG1 + "\n", type("admin /ed add 2 vip 30"));
        List<String> keys = keys("vip");
        assertEquals(2, keys.size());
        for (String key : keys)
        {
            assertTrue(key.matches("[0-9A-F]{16}"));
            assertEquals(30, read("plugins/EmeraldDonation/code.yml").getInt(key + ".countDay"));
        }
        assertTrue(type("bob /ed add 1 vip 30").startsWith("[to bob] " + MSG0));
        // bob is no operator, so his add is refused and code.yml keeps the same two keys.
        assertEquals(keys, keys("vip"));
    }

    @Test
    void listSendsOnlyTheGroupsKeys() throws Exception
    {
        type("admin /ed add 2 vip 30");
        type("admin /ed add 1 gold 30");
        // One [to admin] line per vip key in code.yml order; the gold key must not appear.
        assertEquals("[to admin] " + String.join("\n[to admin] ", keys("vip")) + "\n", type("admin /ed list vip"));
        assertTrue(type("bob /ed list vip").startsWith("[to bob] " + MSG0));
    }

    @Test
    void redeemGrantsTheGroupOnce() throws Exception
    {
        type("admin /ed add 1 vip 30");
        String key = keys("vip").get(0);
        assertEquals("[to alice] " + MSG2 + "\n", type("alice /ed redeem " + key));
        assertEquals(List.of("vip"), groups("alice"));
        // A redeemed code is removed from code.yml.
        assertEquals(List.of(), keys("vip"));
        YamlConfiguration grants = read("plugins/EmeraldDonation/tcode.yml");
        assertEquals("alice", grants.getString("0.player"));
        assertEquals("vip", grants.getString("0.group"));
        // 30 days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2 592 000 000 between timeUsage and
        // timeExpired.
        assertEquals(30L * 24 * 60 * 60 * 1000, grants.getLong("0.timeExpired") - grants.getLong("0.timeUsage"));
        String log = Files.readString(new File(folder, "plugins/EmeraldDonation/donators.txt").toPath());
        // One log line per redeem: name, group, a two-digit day and month with a four-digit year
        // and a time, then the days.
        assertTrue(log.matches("name:alice\\|group:vip\\|\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d\\|time:30\\R"));
        // The code is gone after one use, so a second redeem gets msg3.
        assertEquals("[to bob] " + MSG3 + "\n", type("bob /ed redeem " + key));
    }

    @Test
    void checkerTakesExpiredGroupsAway() throws Exception
    {
        // alice gets a 0-day grant; bob a 30-day and then a 0-day vip grant; carol already holds
        // vip before redeeming a 0-day code.
        type("admin /ed add 1 vip 0");
        type("alice /ed redeem " + keys("vip").get(0));
        type("admin /ed add 1 vip 30");
        type("bob /ed redeem " + keys("vip").get(0));
        type("admin /ed add 1 vip 0");
        type("bob /ed redeem " + keys("vip").get(0));
        PermissionsEx.getUser("carol").addGroup("vip");
        type("admin /ed add 1 vip 0");
        type("carol /ed redeem " + keys("vip").get(0));
        // Lets the clock move past the expiry of the 0-day grants, which equals their time of use.
        Thread.sleep(5);
        // The expiry check is due at tick 600, so after 599 ticks alice still has vip and the next
        // tick takes it away.
        server.tick(599);
        assertEquals(List.of("vip"), groups("alice"));
        server.tick(1);
        assertEquals(List.of(), groups("alice"));
        // bob and carol keep vip although each had an expired grant; only alice loses it.
        assertEquals(List.of("vip"), groups("bob"));
        assertEquals(List.of("vip"), groups("carol"));
        YamlConfiguration grants = read("plugins/EmeraldDonation/tcode.yml");
        // Only bob's live 30-day grant is left, now stored under key 0.
        assertEquals(List.of("0"), new ArrayList<>(grants.getKeys(false)));
        assertEquals("bob", grants.getString("0.player"));
    }

    @Test
    void restartReadsCodesAndGrantsBack() throws Exception
    {
        type("admin /ed add 1 vip 0");
        type("alice /ed redeem " + keys("vip").get(0));
        type("admin /ed add 1 vip 30");
        String key = keys("vip").get(0);
        // After a restart the earlier code still redeems, so codes are read back from code.yml.
        start();
        assertEquals("[to bob] " + MSG2 + "\n", type("bob /ed redeem " + key));
        // The grant read back from tcode.yml still expires: alice loses vip while bob's new grant
        // stays.
        server.tick(600);
        assertEquals(List.of(), groups("alice"));
        assertEquals(List.of("vip"), groups("bob"));
        File codes = new File(folder, "plugins/EmeraldDonation/code.yml");
        // An unclosed flow list makes code.yml invalid YAML.
        Files.writeString(codes.toPath(), "ABCDEF0123456789:\n  group: vip\n  countDay: [\n");
        start();
        // The plugin then fails to enable, so its commands are never registered and the server
        // answers Unknown command.
        assertEquals("[to admin] Unknown command.\n", type("admin /ed add 1 vip 30"));
        // The broken file is left exactly as written.
        assertEquals("ABCDEF0123456789:\n  group: vip\n  countDay: [\n", Files.readString(codes.toPath()));
    }
}
