package dev.syvovio.security.policy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * An in-memory set of well-known weak passwords, loaded with one (case-insensitive) entry per line. An empty set is
 * valid — it simply never matches.
 */
public final class CommonPasswordList {

  private final Set<String> entries;

  private CommonPasswordList(Set<String> entries) {
    this.entries = entries;
  }

  /** An empty list that matches nothing. */
  public static CommonPasswordList empty() {
    // Immutable empty set, so contains() on it is always false.
    return new CommonPasswordList(Set.of());
  }

  /**
   * Reads entries from {@code input} (UTF-8, one per line; blank lines and {@code #} comments ignored). A
   * {@code null} stream yields an empty list; a read error keeps the entries read so far.
   */
  public static CommonPasswordList load(InputStream input) {
    if (input == null) {
      return empty();
    }
    Set<String> entries = new HashSet<>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // Lower-cased once here, so contains() only needs to lower-case the candidate. "Password"
        // and "PASSWORD" collapse into one entry.
        String trimmed = line.trim().toLowerCase();
        // Checked after trimming, so an indented "#" line is also a comment.
        if (trimmed.isEmpty() || trimmed.charAt(0) == '#') {
          continue;
        }
        entries.add(trimmed);
      }
    } catch (IOException ignored) {
      // Keep whatever was read before the failure.
    }
    // May hold only part of the input if reading failed midway.
    return new CommonPasswordList(entries);
  }

  /** Whether {@code password} is on the list, compared case-insensitively. */
  public boolean contains(char[] password) {
    // Uses the same no-argument toLowerCase() as load(), so both sides fold case alike. Entries
    // are trimmed, so a password with leading or trailing spaces never matches.
    return entries.contains(new String(password).toLowerCase());
  }

  public int size() {
    return entries.size();
  }
}
