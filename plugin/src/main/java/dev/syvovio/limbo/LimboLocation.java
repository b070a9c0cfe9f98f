package dev.syvovio.limbo;

import java.util.Locale;

/**
 * A return point kept by {@link LimboReturnStore}: world name and position, encoded as
 * {@code world;x;y;z;yaw;pitch}.
 */
public record LimboLocation(String world, double x, double y, double z, float yaw, float pitch) {

  public String encode() {
    return String.format(Locale.ROOT, "%s;%s;%s;%s;%s;%s", world, x, y, z, yaw, pitch);
  }

  /** Null for a blank value; throws IllegalArgumentException for a malformed one. */
  public static LimboLocation decode(String raw) {
    if (raw == null || raw.isBlank()) {
      return null;
    }
    String[] f = raw.trim().split(";");
    if (f.length != 6 || f[0].isEmpty()) {
      throw new IllegalArgumentException("Malformed limbo location: " + raw);
    }
    // NumberFormatException is an IllegalArgumentException, so a bad number is reported alike.
    return new LimboLocation(f[0], Double.parseDouble(f[1]), Double.parseDouble(f[2]),
        Double.parseDouble(f[3]), Float.parseFloat(f[4]), Float.parseFloat(f[5]));
  }
}
