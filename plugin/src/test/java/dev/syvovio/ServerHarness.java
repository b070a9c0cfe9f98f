package dev.syvovio;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.standin.Main;
import org.bukkit.standin.StandinServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the real plug-in on the stand-in server in a fresh folder, with light Argon2 costs, and
 * plays players through the console verbs.
 */
public abstract class ServerHarness {

    @TempDir
    protected Path folder;

    protected StandinServer server;

    /** Writes the default config.yml with the test costs and the given path/value pairs, then starts. */
    protected void start(Object... settings) throws Exception {
        File config = folder.resolve("plugins/SyvoVio/config.yml").toFile();
        config.getParentFile().mkdirs();
        if (!config.exists()) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new InputStreamReader(
                    SyvoVio.class.getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
            yaml.set("security.argon2.memory-kib", 1024);
            yaml.set("security.argon2.iterations", 1);
            yaml.set("appearance.gui-open-delay-ticks", 1);
            for (int i = 0; i < settings.length; i += 2) {
                yaml.set((String) settings[i], settings[i + 1]);
            }
            yaml.save(config);
        }
        server = Main.start(folder);
    }

    /** Stops and starts again in the same folder: the data survives. */
    protected void restart() throws Exception {
        server.stop();
        start();
    }

    @AfterEach
    void stopServer() {
        if (server != null && server.isRunning()) {
            server.stop();
        }
    }

    protected SyvoVio plugin() {
        return (SyvoVio) org.bukkit.Bukkit.getPluginManager().getPlugin("SyvoVio");
    }

    protected Player player(String name) {
        return server.getPlayerExact(name);
    }

    /** Runs console verbs in order and returns the last one's output. */
    protected List<String> run(String... lines) {
        List<String> out = List.of();
        for (String line : lines) {
            out = server.run(line);
        }
        return out;
    }

    /** Waits up to ten seconds for a received line containing {@code text}, and returns it. */
    protected String await(String name, String text) {
        return awaitLine(name, line -> line.contains(text), text);
    }

    protected String awaitLine(String name, Predicate<String> match, String what) {
        for (int i = 0; i < 200; i++) {
            for (String line : server.received(name)) {
                if (match.test(line)) {
                    return line;
                }
            }
            server.run("wait 1");
        }
        fail(name + " never received " + what + "; got " + server.received(name));
        return null;
    }

    /** Joins and picks Chat in the method selector, then registers by chat and waits for the greeting. */
    protected void registerByChat(String name, String ip, String password) {
        run("join " + name + " " + ip);
        await(name, "opened: ");
        run("click " + name + " 22", "say " + name + " /register " + password + " " + password);
        await(name, "title: Registered!");
    }

    /** Waits until {@code count} received lines contain {@code text}. */
    protected void awaitCount(String name, String text, int count) {
        awaitLine(name, line -> server.received(name).stream().filter(l -> l.contains(text)).count() >= count,
                count + " x " + text);
    }

    /** Clicks the digits of {@code pin} on the open PIN pad (slots of gui/PinPadMenu), then Confirm. */
    protected void pin(String name, String pin) {
        int[] slots = {40, 12, 13, 14, 21, 22, 23, 30, 31, 32};
        pin.chars().forEach(c -> run("click " + name + " " + slots[c - '0']));
        run("click " + name + " 41");
    }

    /** Runs the verbs, then waits up to ten seconds for a line containing {@code text} received after them. */
    protected String after(String name, String text, String... verbs) {
        int seen = server.received(name).size();
        run(verbs);
        for (int i = 0; i < 200; i++) {
            List<String> got = server.received(name);
            for (String line : got.subList(seen, got.size())) {
                if (line.contains(text)) {
                    return line;
                }
            }
            server.run("wait 1");
        }
        fail(name + " never received " + text + " after " + List.of(verbs) + "; got " + server.received(name));
        return null;
    }

    /** Sets path/value pairs in a file of the plug-in's data folder (config.yml, messages.yml), e.g. before a reload. */
    protected void edit(String file, Object... settings) throws Exception {
        File target = folder.resolve("plugins/SyvoVio/" + file).toFile();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(target);
        for (int i = 0; i < settings.length; i += 2) {
            yaml.set((String) settings[i], settings[i + 1]);
        }
        yaml.save(target);
    }
}
