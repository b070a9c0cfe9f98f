// Stand-in for FastLogin's auth-plugin hook API: only the members SyvoVio implements.
package com.github.games647.fastlogin.core.hooks;

/** The auth plug-in FastLogin asks to log in or register a verified premium player. */
public interface AuthPlugin<P> {

    boolean forceLogin(P player);

    boolean forceRegister(P player, String password);

    boolean isRegistered(String playerName);
}
