/*
 * Keeps player balances in one table over JDBC and mirrors them in a map for players who are
 * online. Each public method queues its work on the single executor and returns a future completed
 * there, so statements never overlap on the one connection. query is the only path that reads a
 * balance, and it also overwrites any cached entry, so writes, purchases and the refresh timer all
 * keep the cache current. connect must succeed before anything is queued, and close drains the
 * queue before closing the connection.
 */
package com.evlalor.database;

import com.evlalor.EvlaLor;

import java.sql.*;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.*;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.*;
import org.bukkit.event.player.*;

/** Balances in SQLite or MySQL, cached for online players. All SQL runs on one thread, in order. */
public class DatabaseManager implements Listener {

    private final EvlaLor plugin;
    /**
     * This is the only thread that runs SQL after connect, and it also runs the refresh timer, so
     * the shared connection is never used by two tasks at once.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * A player has an entry here only from their join load until their quit, and values change
     * only through query.
     */
    private final ConcurrentHashMap<UUID, Long> cache = new ConcurrentHashMap<>();
    private Connection connection;

    public DatabaseManager(EvlaLor plugin) {
        this.plugin = plugin;
    }

    public boolean connect() {
        ConfigurationSection config = plugin.getConfig();
        try {
            connection = config.getString("database.type", "SQLITE").equalsIgnoreCase("MYSQL")
                    ? DriverManager.getConnection("jdbc:mysql://" + config.getString("database.mysql.host") + ":"
                            + config.getInt("database.mysql.port", 3306) + "/" + config.getString("database.mysql.database"),
                            config.getString("database.mysql.username"), config.getString("database.mysql.password"))
                    : DriverManager.getConnection("jdbc:sqlite:" + plugin.getDataFolder() + "/" + config.getString("database.sqlite-file"));
            // Runs on the caller's thread, not the executor, since nothing has been queued yet;
            // the primary key gives one row per player.
            sql("CREATE TABLE IF NOT EXISTS evlalor_gems (uuid VARCHAR(36) PRIMARY KEY, name VARCHAR(16), balance BIGINT NOT NULL)");
            return true;
        } catch (SQLException e) {
            // Logs the error and returns false, leaving connection unset whichever database type
            // failed.
            plugin.getLogger().severe(e.getMessage());
            return false;
        }
    }

    /** Queued work finishes first; shutting down also ends the timer. */
    public void close() {
        executor.shutdown();
        try {
            // Waits at most 10 seconds for queued statements, then closes the connection either
            // way.
            executor.awaitTermination(10, TimeUnit.SECONDS);
            if (connection != null) {
                connection.close();
            }
        } catch (InterruptedException | SQLException e) {
            plugin.getLogger().warning(e.getMessage());
        }
    }

    public Executor getExecutor() {
        return executor;
    }

    /**
     * Null for a player who is not online or whose join load has not finished yet.
     */
    public Long getCachedBalance(UUID uuid) {
        return cache.get(uuid);
    }

    public CompletableFuture<Long> getBalance(UUID uuid) {
        return async(() -> query(uuid));
    }

    public CompletableFuture<Long> addBalance(UUID uuid, String name, long amount) {
        // Adds to an existing row, while a player without a row gets one with amount as the
        // balance: stored 10 plus 5 gives 15, and no row plus 5 gives 5.
        return async(() -> write(uuid, name, "balance + ?", amount));
    }

    public CompletableFuture<Long> setBalance(UUID uuid, String name, long amount) {
        return async(() -> write(uuid, name, "?", amount));
    }

    /** One conditional UPDATE, so that even two servers never overdraw. */
    public CompletableFuture<OptionalLong> removeBalance(UUID uuid, long amount) {
        // Zero changed rows means the row is missing or holds less than amount. With 10 stored,
        // removing 11 gives empty, and removing 4 gives 6, read back by query.
        return async(() -> sql("UPDATE evlalor_gems SET balance = balance - ? WHERE uuid = ? AND balance >= ?",
                amount, uuid.toString(), amount) == 0 ? OptionalLong.empty() : OptionalLong.of(query(uuid)));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // query finds no entry yet and caches nothing, so the entry appears only when put adds the
        // loaded balance, on the SQL thread.
        async(() -> cache.put(uuid, query(uuid)));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Queued after the join's load, which would otherwise put the entry back.
        executor.execute(() -> cache.remove(uuid));
    }

    /** Rereads the cache, so that what another server writes to MySQL shows here. */
    public void startCacheRefreshTask() {
        // Defaults to 30 seconds, and the first refresh comes one interval after the start.
        long seconds = plugin.getConfig().getLong("cache-refresh-seconds", 30);
        // Each tick only queues one query per cached player behind itself; those refresh their
        // entries through query, and their results are dropped.
        executor.scheduleAtFixedRate(() -> cache.keySet().forEach(uuid -> async(() -> query(uuid))),
                seconds, seconds, TimeUnit.SECONDS);
    }

    /**
     * Any exception is logged and rethrown wrapped, so the future completes exceptionally and
     * callbacks chained with thenAccept do not run.
     */
    private <T> CompletableFuture<T> async(Callable<T> work) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return work.call();
            } catch (Exception e) {
                plugin.getLogger().severe(e.getMessage());
                throw new IllegalStateException(e);
            }
        }, executor);
    }

    /** UPDATE, then INSERT for a new player: SQLite and MySQL spell an upsert differently. */
    private long write(UUID uuid, String name, String balance, long amount) throws SQLException {
        // balance is spliced in as SQL text and must hold exactly one placeholder ahead of name
        // and uuid, as "?" and "balance + ?" do; the stored name is refreshed too.
        if (sql("UPDATE evlalor_gems SET balance = " + balance + ", name = ? WHERE uuid = ?", amount, name, uuid.toString()) == 0) {
            sql("INSERT INTO evlalor_gems (uuid, name, balance) VALUES (?, ?, ?)", uuid.toString(), name, amount);
        }
        // Rereads the row so the caller gets the stored value and the cache follows it.
        return query(uuid);
    }

    /** The rows changed, or for a SELECT the first value, 0 without a row. */
    private long sql(String sql, Object... values) throws SQLException {
        // try-with-resources closes the statement, and with it any result set read below.
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            // execute gives false for an INSERT or UPDATE, and its changed-row count is returned.
            if (!statement.execute()) {
                return statement.getUpdateCount();
            }
            ResultSet result = statement.getResultSet();
            return result.next() ? result.getLong(1) : 0L;
        }
    }

    /** The balance, 0 without a row; an online player's cached entry follows it. */
    private long query(UUID uuid) throws SQLException {
        long balance = sql("SELECT balance FROM evlalor_gems WHERE uuid = ?", uuid.toString());
        // computeIfPresent never adds an entry, so reading an offline player's balance leaves the
        // cache unchanged.
        cache.computeIfPresent(uuid, (key, old) -> balance);
        return balance;
    }
}
