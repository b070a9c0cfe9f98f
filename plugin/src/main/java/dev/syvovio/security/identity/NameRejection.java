/*
 * The reasons a player name can fail validation, one for each check.
 */
package dev.syvovio.security.identity;

public enum NameRejection {
    EMPTY,
    TOO_SHORT,
    TOO_LONG,
    ILLEGAL_CHARACTERS
}
