// Stand-in for FastLogin's Bukkit login session: one connection's premium verdict.
package com.github.games647.fastlogin.bukkit;

/** The login session FastLogin opens for a connection at pre-login. */
public final class BukkitLoginSession {

    private final String username;
    private final boolean verifiedPremium;

    public BukkitLoginSession(String username, boolean verifiedPremium) {
        this.username = username;
        this.verifiedPremium = verifiedPremium;
    }

    public String getUsername() {
        return username;
    }

    public boolean isVerifiedPremium() {
        return verifiedPremium;
    }
}
