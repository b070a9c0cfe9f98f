/*
 * Tests owner and admin tasks on a full server. The files and database a first start creates and a
 * clean stop, reload by command and from the admin panel, and importing accounts from two SQLite
 * sources with a rehash to Argon2id on first login. Also covered are admin commands refusing bad
 * input, a malformed pepper file stopping the start, password commands kept out of the server log,
 * and maintenance mode lasting across a restart. Helpers resolve files in the plug-in data folder,
 * poll the server log while the server keeps ticking, and read or seed SQLite files through JDBC.
 */
package dev.syvovio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syvovio.ServerHarness;
import dev.syvovio.security.PasswordServiceTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.standin.Main;
import org.junit.jupiter.api.Test;

class OwnerJobsTest extends ServerHarness {

    private static final String PW = "Secret-Pass-91";

    /**
     * data("") gives the data folder itself, which is used to create it before the first start.
     */
    private Path data(String file) {
        return folder.resolve("plugins/SyvoVio").resolve(file);
    }

    /**
     * Polls at most 200 times, running "wait 1" each time so the server keeps working between
     * checks. The final assert puts the whole log in its message, so a miss shows what was logged
     * instead.
     */
    private void awaitLog(String text) {
        for (int i = 0; i < 200 && server.log().stream().noneMatch(l -> l.contains(text)); i++) {
            run("wait 1");
        }
        assertTrue(server.log().stream().anyMatch(l -> l.contains(text)), text + " not in " + server.log());
    }

    /**
     * Opens a new connection for each call and returns the first column of every row as a string,
     * in the order the query gives them. An empty result gives an empty list.
     */
    private static List<String> query(Path db, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); ResultSet r = c.createStatement().executeQuery(sql)) {
            while (r.next()) {
                rows.add(r.getString(1));
            }
        }
        return rows;
    }

    /**
     * Joins from the given address and sends /login, then waits for the confirmation, so the
     * player is logged in when this returns.
     */
    private void login(String name, String ip, String password) {
        after(name, "Logged in as " + name, "join " + name + " " + ip, "say " + name + " /login " + password);
    }

    @Test
    void startsWithItsDefaultsAndStopsCleanly() throws Exception {
        // Starts the server directly, with no config overrides, so the plug-in writes and uses its
        // own defaults.
        server = Main.start(folder);
        awaitLog("Login Limbo ready");
        assertTrue(server.log().stream().anyMatch(l -> l.contains("Ready in ")));
        assertTrue(Files.readString(data("config.yml")).contains("memory-kib: 65536"));
        assertTrue(Files.readString(data("messages.yml")).contains("Config and messages reloaded."));
        // The pepper file holds Base64 text that decodes to exactly 32 bytes.
        assertEquals(32, java.util.Base64.getDecoder().decode(Files.readString(data("pepper.key"))).length);
        // sqlite_master lists the tables in the database file, and both account and history tables
        // must be there.
        assertTrue(query(data("syvovio.db"), "SELECT name FROM sqlite_master WHERE type = 'table'")
                .containsAll(List.of("syvovio_accounts", "syvovio_login_history")));
        assertNotNull(server.getWorld("syvovio_limbo"));
        assertTrue(plugin().isEnabled());

        // A guest is left at the login step when the server stops, so shutdown is also checked
        // with a player who is not logged in.
        run("join Guest 10.0.0.8", "wait 5");
        server.stop();
        assertFalse(plugin().isEnabled());
        assertTrue(server.log().stream().anyMatch(l -> l.contains("SyvoVio disabled.")));
        // Any line containing "Exception" or "failed" counts as an unclean stop, and the assert
        // message prints the log.
        assertTrue(server.log().stream().noneMatch(l -> l.contains("Exception") || l.contains("failed")), server.log().toString());
    }

    @Test
    void reloadByCommandAndByTheAdminPanelRereadsConfigAndMessages() throws Exception {
        start();
        run("op Admin");
        registerByChat("Admin", "10.0.0.2", PW);
        // Both files are edited on disk before the reload, and the new minimum of 20 must then
        // show in the parsed settings.
        edit("config.yml", "security.password.min-length", 20);
        edit("messages.yml", "system.reload", "Reloaded by command.");
        run("say Admin /syvovio reload");
        await("Admin", "Reloaded by command.");
        assertEquals(20, plugin().configManager().settings().minPasswordLength());

        edit("messages.yml", "system.reload", "Reloaded in the panel.");
        run("say Admin /syvovio admingui");
        await("Admin", "opened: SyvoVio admin (54)");
        // Slot 24 of the admin panel runs the reload, which picks up the second message text.
        run("click Admin 24");
        await("Admin", "Reloaded in the panel.");
        // After the panel reload the player sees only their own inventory, so the panel has
        // closed.
        assertTrue(run("inv Admin").get(0).endsWith("own inventory"));
    }

    /**
     * Creates the table, then runs the insert once for each row, binding the row's strings to
     * parameters 1, 2 and so on. Columns the insert fixes as literals, such as the address and
     * dates in the authme insert, are the same for every row.
     */
    private void sqlite(String file, String create, String insert, String[]... rows) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + data(file))) {
            c.createStatement().execute(create);
            PreparedStatement statement = c.prepareStatement(insert);
            for (String[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    statement.setString(i + 1, row[i]);
                }
                statement.executeUpdate();
            }
        }
    }

    @Test
    void importedAuthMeAndLoginSecurityPasswordsLogInAndAreRehashedToArgon2id() throws Exception {
        start();
        // Two authme rows: one salted SHA-256 hash built by the password test helper, and one
        // bcrypt hash.
        sqlite("authme.db", "CREATE TABLE authme (username TEXT, realname TEXT, password TEXT, ip TEXT, lastlogin BIGINT, regdate BIGINT)",
                "INSERT INTO authme VALUES (?, ?, ?, '10.1.0.1', 0, 1000)",
                new String[] {"steve", "Steve", PasswordServiceTest.authMeSha256("hunter22", "0f302ba7fce5c04c")},
                new String[] {"alex", "Alex", PasswordServiceTest.BCRYPT});
        sqlite("ls.db", "CREATE TABLE ls_players (last_name TEXT, ip TEXT, password TEXT)",
                "INSERT INTO ls_players VALUES (?, ?, ?)", new String[] {"Notch", "10.1.0.3", PasswordServiceTest.BCRYPT});
        // The first import runs from the console; the second runs in game by an op, which also
        // checks the in-game path.
        run("console syvovio import authme authme.db");
        awaitLog("Import from authme done: 2 imported, 0 skipped, 0 unusable.");
        run("op Admin");
        registerByChat("Admin", "10.0.0.2", PW);
        after("Admin", "Import from loginsecurity done: 1 imported", "say Admin /syvovio import loginsecurity ls.db");

        login("Steve", "10.1.0.1", "hunter22");
        login("Alex", "10.1.0.2", PasswordServiceTest.BCRYPT_PASSWORD);
        login("Notch", "10.1.0.3", PasswordServiceTest.BCRYPT_PASSWORD);
        // Accounts are found by their lowercase name key. Each hash, whatever its imported format,
        // is now Argon2id after one successful login.
        for (String name : List.of("steve", "alex", "notch")) {
            assertTrue(plugin().accountRepository().findByNameKey(name).orElseThrow().passwordHash().startsWith("$argon2id$"), name);
        }
        // The first login bound the imported account to its network.
        after("Steve", "kick: This account is locked to another network.", "quit Steve", "join Steve 10.7.0.1");
    }

    @Test
    void adminCommandsRefuseBadInputAndReportAFailedImport() throws Exception {
        start();
        // An empty file stands where a database is expected, so the import opens a file and fails
        // while reading it.
        Files.writeString(data("empty.db"), "");
        registerByChat("Bob", "10.0.0.3", PW);
        // Bob is not an op, so the import is refused before the file is touched.
        after("Bob", "You don't have permission to do that.", "say Bob /syvovio import authme empty.db");
        // In order: a missing file argument, a misspelled source, a file that does not exist, a
        // player-only subcommand sent from the console, an unknown subcommand, and an import of
        // the empty file.
        run("console syvovio import authme", "console syvovio import authmee empty.db", "console syvovio import authme missing.db",
                "console syvovio admingui", "console syvovio nonsense", "console syvovio import loginsecurity empty.db");
        awaitLog("The import failed:");
        for (String said : List.of("Usage: /syvovio import <authme|loginsecurity> <file>", "Unknown source authmee.",
                "No file missing.db in the plug-in folder.", "Only players can use this.", "Unknown subcommand.")) {
            assertTrue(server.log().stream().anyMatch(l -> l.contains(said)), said);
        }
        // Only Bob's account exists, so none of the commands added a row.
        assertEquals(1, plugin().accountRepository().count());
    }

    @Test
    void aMalformedPepperFileStopsTheStartInsteadOfBeingReplaced() throws Exception {
        // Creates the data folder so the bad pepper file can be in place before the plug-in first
        // starts.
        Files.createDirectories(data(""));
        Files.writeString(data("pepper.key"), "not base64!");
        start();
        assertFalse(plugin().isEnabled());
        assertTrue(server.log().stream().anyMatch(l -> l.contains("SyvoVio failed to start and will be disabled.")));
        // The unreadable file is left exactly as it was, not overwritten with a new key.
        assertEquals("not base64!", Files.readString(data("pepper.key")));
    }

    @Test
    void passwordCommandsNeverReachTheLog() throws Exception {
        start();
        registerByChat("Alex", "10.0.0.5", PW);
        // Every command carries the password with a suffix, through aliases, upper case and the
        // namespaced form. /list then follows as a harmless command.
        run("say Alex /reg " + PW + " x", "quit Alex", "join Alex 10.0.0.5", "say Alex /l " + PW + "1",
                "say Alex /log " + PW + "2", "say Alex /LOGIN " + PW + "3", "say Alex /syvovio:login " + PW + "4",
                "say Alex /list");
        // Once /list has been logged, any earlier command that was going to be logged has been as
        // well.
        awaitLog("Alex issued server command: /list");
        assertTrue(server.log().stream().noneMatch(l -> l.contains(PW)), server.log().toString());
    }

    @Test
    void maintenanceKicksAndRefusesNonStaffAndSurvivesARestart() throws Exception {
        start();
        run("op Admin");
        registerByChat("Admin", "10.0.0.2", PW);
        registerByChat("Bob", "10.0.0.3", PW);
        run("say Bob /syvovio admingui");
        await("Bob", "You don't have permission to do that.");
        run("say Admin /syvovio admingui");
        await("Admin", "opened: SyvoVio admin");
        // Slot 29 of the admin panel toggles maintenance, once to turn it on and later to turn it
        // off.
        run("click Admin 29");
        await("Admin", "Maintenance is ON.");
        // Bob, not an op, is kicked at once; Admin, an op, stays online.
        await("Bob", "kick: The server is under maintenance.");
        assertNotNull(player("Admin"));
        run("join Carl 10.0.0.4");
        await("Carl", "kick: The server is under maintenance.");

        // The restart has to carry maintenance over, which the later check that maintenance.flag
        // is gone ties to that file.
        restart();
        assertTrue(plugin().maintenanceService().isActive());
        after("Bob", "kick: The server is under maintenance.", "join Bob 10.0.0.3");
        run("op Admin");
        login("Admin", "10.0.0.2", PW);
        run("say Admin /syvovio admingui");
        await("Admin", "opened: SyvoVio admin");
        run("click Admin 29");
        await("Admin", "Maintenance is OFF.");
        login("Bob", "10.0.0.3", PW);
        // Turning maintenance off deletes its flag file.
        assertFalse(Files.exists(data("maintenance.flag")));
        // The password log filter is back after the restart.
        assertTrue(server.log().stream().noneMatch(l -> l.contains(PW)));
    }
}
