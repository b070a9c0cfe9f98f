// Stand-in for FastLogin's core: holds the registered auth-plugin hook.
package com.github.games647.fastlogin.core;

import com.github.games647.fastlogin.core.hooks.AuthPlugin;

/** Platform-independent part of FastLogin; here it only keeps the auth hook. */
public final class FastLoginCore<P> {

    private volatile AuthPlugin<P> authPluginHook;

    public void setAuthPluginHook(AuthPlugin<P> authPluginHook) {
        this.authPluginHook = authPluginHook;
    }

    public AuthPlugin<P> getAuthPluginHook() {
        return authPluginHook;
    }
}
