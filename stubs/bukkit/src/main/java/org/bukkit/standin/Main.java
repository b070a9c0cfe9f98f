// Stand-in server entry point: starts in the working folder and reads console verbs from standard input.
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;

public final class Main {
    private Main() {
    }

    /** Starts a server whose plug-in data lives in {@code workingFolder}/plugins; returns once the plug-ins are enabled. */
    public static StandinServer start(Path workingFolder) {
        StandinServer server = new StandinServer(workingFolder);
        server.boot();
        return server;
    }

    public static void main(String[] args) throws IOException {
        StandinServer server = start(Path.of("").toAbsolutePath());
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while (server.isRunning() && (line = in.readLine()) != null) {
                server.run(line);
            }
        }
        server.stop();
        LogManager.shutdown();
        System.exit(0);
    }
}
