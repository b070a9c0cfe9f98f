package dev.syvovio.storage;

/** Thrown when a storage operation fails. */
public final class StorageException extends RuntimeException {
    /**
     * Unchecked, so storage failures need no throws clauses; the cause is kept.
     */
    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
