/*
 * Drives the plugin end to end through org.bukkit.Bukkit: each test writes or keeps a config,
 * starts the server on a temporary folder, then types lines through play, which checks what got
 * printed. Bukkit.output collects every printed line, and play waits for expected text because
 * balance work finishes later on the SQL thread. stop after each test disables the plugin so the
 * next start is fresh. The MySQL test needs a MySQL server on localhost with an evlalor database
 * and user.
 */
package com.evlalor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests run EvlaLor on the stand-in server and type what an admin and players would. */
class EvlaLorTest {

    /**
     * JUnit gives each test a fresh folder, and the plugin's data folder is its EvlaLor subfolder.
     */
    @TempDir
    Path root;

    /** Writes config.yml with each pair of texts replaced, and starts if asked. */
    private void config(boolean start, String... edits) throws Exception {
        // Edits are plain text replacements applied in order, old text then new, such as "SQLITE
        // #" to "MYSQL #".
        String config = new String(getClass().getResourceAsStream("/config.yml").readAllBytes());
        for (int i = 0; i < edits.length; i += 2) {
            config = config.replace(edits[i], edits[i + 1]);
        }
        Files.createDirectories(root.resolve("EvlaLor"));
        Files.writeString(root.resolve("EvlaLor/config.yml"), config);
        if (start) {
            // Left false when the server is already running, so the rewritten file is picked up by
            // /gems reload instead.
            Bukkit.start(getClass().getClassLoader(), root.toFile());
        }
    }

    /** Types the lines after "/"; others must show within 10 s in what the last one printed, or not after "!". */
    private String play(String... lines) throws InterruptedException {
        // Tracks where the last command's output starts, so each check sees only that command and
        // what follows.
        int from = 0;
        for (String line : lines) {
            if (line.startsWith("/")) {
                from = Bukkit.output.size();
                Bukkit.run(line.substring(1));
                continue;
            }
            boolean absent = line.startsWith("!");
            // A line expected present is awaited up to 1000 times 10 ms, that is 10 seconds; an
            // absent one is checked once at once.
            for (int i = 0; i < 1000 && !absent && !printed(from).contains(line); i++) {
                Thread.sleep(10);
            }
            // The message shows the expected line and the captured output when the check fails.
            assertTrue(printed(from).contains(line.substring(absent ? 1 : 0)) != absent, line + " / " + printed(from));
        }
        return printed(from);
    }

    private String printed(int from) {
        return String.join("\n", Bukkit.output.stream().skip(from).toList());
    }

    @AfterEach
    void stop() throws InterruptedException {
        // Disables the plugin and waits for the main thread to finish before the next test starts.
        Bukkit.stop();
    }

    @Test
    void startsOnSqliteWithTheCommands() throws Exception {
        Bukkit.start(getClass().getClassLoader(), root.toFile());
        // Steve's balance goes 0, plus 10, a refused removal of 11 showing 10, then minus 4 to 6,
        // then set to 42.
        play("Stockage : SQLITE", "/gems", "reservee", "/join Steve", "/as Steve gems", "avez 0 ",
                "/as Steve gems balance Steve", "[Steve] Vous n'avez", "/gems add Steve 10", "[Steve] Vous recevez 10",
                "/gems add Steve abc", "invalide", "/gems add Steve -5", "invalide", "/gems add Alex 5", "introuvable",
                "/gems remove Steve", "Usage", "/gems remove Steve 11", "insuffisant (solde : 10)", "/gems remove Steve 4",
                "Steve (solde : 6)", "/gems set Steve 42", "Steve : 42", "/gems balance steve", "Steve a 42",
                "/as Steve gems help", "[Steve] /gems buy", "!/gems add", "/gems help", "[console] /gems add",
                "/tab Steve gems ", "[balance, shop, buy, help]", "/tab console gems ", "help, add, remove, set, reload]",
                "/tab console gems add s", "[Steve]");
        // The SQLite file is created in the plugin's data folder under the name from the default
        // config.
        assertTrue(Files.exists(root.resolve("EvlaLor/gems.db")));
    }

    @Test
    void mysqlUnreachableThenKeepingBalancesInCache() throws Exception {
        // Port 1 makes the MySQL connection fail, so the plugin disables itself and /gems only
        // echoes back from the server.
        config(true, "SQLITE #", "MYSQL #", "3306", "1");
        play("Connexion a la base", "EvlaLor desactive", "/gems", "[server] gems");
        Bukkit.stop();
        // A 1 second refresh makes the direct database write below show up quickly.
        config(true, "SQLITE #", "MYSQL #", "seconds: 30", "seconds: 1");
        // Steve is set to 7 while offline, so the join has to load 7 from the database.
        play("Stockage : MYSQL", "/join Steve", "/quit Steve", "/gems set Steve 7", "Steve : 7", "/join Steve", "/as Steve gems", "avez 7",
                "/papi Steve %shadowgems_balance%", "[papi] 7", "/gems add Steve 3", "recevez",
                "/papi Steve %shadowgems_balance%", "[papi] 10");
        // As another server sharing the database would.
        DriverManager.getConnection("jdbc:mysql://localhost/evlalor", "evlalor", "").createStatement()
                .execute("UPDATE evlalor_gems SET balance = 99");
        // Polls the placeholder up to 100 times, 50 ms apart plus play's own wait, until the
        // refresh timer brings in 99.
        for (int i = 0; !play("/papi Steve %shadowgems_balance%", "[papi]").contains("[papi] 99"); i++) {
            assertTrue(i < 100);
            Thread.sleep(50);
        }
        // After the quit Steve has no cache entry, and the refused removal is expected to show 0.
        play("/quit Steve", "/gems remove Steve 500", "(solde : 0)");
    }

    @Test
    void shopSellsByCommandAndClickAndReloads() throws Exception {
        // Default config; the prices follow from the balances: 80 minus 50 for diamant gives 30,
        // then 30 minus 20 for the slot 15 item gives 10.
        config(true);
        play("/join Steve", "/gems set Steve 80", "Steve : 80", "/as Steve gems buy diamant", "give Steve diamond 5", "(solde : 30)",
                "/as Steve gems buy diamant", "Il faut 50 Gemmes (solde : 30)", "!give",
                "/as Steve gems buy caillou", "Article inconnu", "/as Steve gems shop", "11: DIAMOND \"Diamants x5\" [Cinq diamants]",
                "/click Steve 15", "clic 15 annule", "give Steve golden_apple 3", "/click Steve 0", "clic 0 annule",
                "/as Steve gems", "avez 10 ");
        // Renames diamant to rubis on disk without restarting, then checks that reload brings in
        // the new name and messages.
        config(false, "inconnue.", "oubliee.", "diamant:", "rubis:");
        play("/gems reload", "Configuration rechargee", "/gems foo", "Commande oubliee", "/tab Steve gems buy ", "[rubis, pomme]");
    }
}
