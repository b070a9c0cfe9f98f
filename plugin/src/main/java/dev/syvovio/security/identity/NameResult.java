/*
 * Holds a name check outcome, where a null rejection means the name is allowed.
 */
package dev.syvovio.security.identity;

public final class NameResult {
    /**
     * Allowed carries no state, so a single instance is shared. Each rejected call creates a new
     * instance.
     */
    private static final NameResult ALLOWED = new NameResult(null);

    private final NameRejection rejection;

    private NameResult(NameRejection rejection) {
        this.rejection = rejection;
    }

    public static NameResult allowed() {
        return ALLOWED;
    }

    public static NameResult rejected(NameRejection rejection) {
        return new NameResult(rejection);
    }

    public boolean isAllowed() {
        return rejection == null;
    }

    public NameRejection rejection() {
        return rejection;
    }
}
