package dev.syvovio.limbo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Remembers where each player stood before the Limbo pulled them in so it can be restored
 * when they authenticate — across restarts, via a small {@code .properties} file keyed by
 * player UUID.
 */
public final class LimboReturnStore {

  private final File file;
  private final Logger logger;
  private final Map<UUID, LimboLocation> entries = new ConcurrentHashMap<>();

  public LimboReturnStore(File file, Logger logger) {
    this.file = file;
    this.logger = logger;
  }

  public synchronized void load() {
    entries.clear();
    if (!file.exists()) {
      return;
    }
    Properties p = new Properties();
    try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
      p.load(reader);
    } catch (IOException e) {
      logger.warning("Could not read limbo return file: " + e.getMessage());
      return;
    }
    for (String key : p.stringPropertyNames()) {
      try {
        LimboLocation loc = LimboLocation.decode(p.getProperty(key));
        if (loc != null) {
          entries.put(UUID.fromString(key), loc);
        }
      } catch (IllegalArgumentException ignored) {
        // skip a malformed line rather than fail the whole file
      }
    }
  }

  public synchronized void save() {
    Properties p = new Properties();
    for (Map.Entry<UUID, LimboLocation> e : entries.entrySet()) {
      p.setProperty(e.getKey().toString(), e.getValue().encode());
    }
    try {
      File parent = file.getParentFile();
      if (parent != null) {
        parent.mkdirs();
      }
      try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
        p.store(writer, "SyvoVio — pending limbo returns (auto-managed; do not edit)");
      }
    } catch (IOException e) {
      logger.warning("Could not write limbo return file: " + e.getMessage());
    }
  }

  public boolean has(UUID id) {
    return entries.containsKey(id);
  }

  public LimboLocation get(UUID id) {
    return entries.get(id);
  }

  public void put(UUID id, LimboLocation loc) {
    entries.put(id, loc);
  }

  public void remove(UUID id) {
    entries.remove(id);
  }

  public int size() {
    return entries.size();
  }
}
