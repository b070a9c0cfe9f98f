/*
 * Checks a player name against configurable length bounds and a regex. The first failing check
 * decides which rejection is returned.
 */
package dev.syvovio.security.identity;

import java.util.regex.Pattern;

/** Player name validation by length and allowed character pattern. */
public final class NameValidator {
    private final int minLength;
    private final int maxLength;
    private final Pattern allowed;

    public NameValidator(int minLength, int maxLength, String allowedPattern) {
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.allowed = Pattern.compile(allowedPattern);
    }

    public static NameValidator standard() {
        return new NameValidator(3, 16, "^[A-Za-z0-9_]+$");
    }

    /**
     * The checks run in order: empty, then length, then characters. So "a!" with the standard
     * settings is TOO_SHORT rather than ILLEGAL_CHARACTERS, and null counts as EMPTY.
     */
    public NameResult validate(String name) {
        if (name == null || name.isEmpty()) {
            return NameResult.rejected(NameRejection.EMPTY);
        }
        if (name.length() < minLength) {
            return NameResult.rejected(NameRejection.TOO_SHORT);
        }
        if (name.length() > maxLength) {
            return NameResult.rejected(NameRejection.TOO_LONG);
        }
        if (!allowed.matcher(name).matches()) {
            return NameResult.rejected(NameRejection.ILLEGAL_CHARACTERS);
        }
        return NameResult.allowed();
    }
}
