package dev.syvovio.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import dev.syvovio.config.Settings;

import java.io.File;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * The connection pool over the SQLite file in the data folder. WAL lets readers run beside the
 * one writer, and the busy timeout makes concurrent writers wait instead of failing with
 * "database is locked".
 */
public final class DatabaseManager {

    private static final String FILE = "syvovio.db";

    private HikariDataSource dataSource;

    public void initialise(File dataFolder, Settings settings, Logger logger) {
        dataFolder.mkdirs();
        File file = new File(dataFolder, FILE);
        HikariConfig config = new HikariConfig();
        config.setPoolName("SyvoVio-SQLite");
        config.setDriverClassName("org.sqlite.JDBC");
        config.setJdbcUrl("jdbc:sqlite:" + file.getAbsolutePath());
        config.setMaximumPoolSize(4);
        config.addDataSourceProperty("journal_mode", "WAL");
        config.addDataSourceProperty("busy_timeout", "10000");
        try {
            dataSource = new HikariDataSource(config);
        } catch (RuntimeException failure) {
            throw new StorageException("Could not open the database " + file.getName(), failure);
        }
        logger.info("Storage ready — SQLite (" + file.getName() + ").");
    }

    public DataSource dataSource() {
        return dataSource;
    }

    public void close() {
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
        }
    }
}
