/*
 * Bootstraps the authentication plugin: onEnable builds configuration, messaging, security,
 * storage and the login services in dependency order, then binds commands and registers event
 * listeners that share those instances. A log filter is attached first so password commands stay
 * out of the server log, and any startup exception disables the plugin instead of leaving it half
 * built. One tick after listeners are registered, a retrying task tries to hook premium auto-login
 * into FastLogin and, if that never works, logs a readiness report. onDisable stops the services
 * in roughly reverse order, and the getters expose the shared instances to commands and listeners.
 */
package dev.syvovio;

import dev.syvovio.account.AccountRepository;
import dev.syvovio.account.LoginHistoryRepository;
import dev.syvovio.account.SqlAccountRepository;
import dev.syvovio.account.SqlLoginHistoryRepository;
import dev.syvovio.admin.MaintenanceService;
import dev.syvovio.admin.SpectateService;
import dev.syvovio.auth.AuthManager;
import dev.syvovio.auth.AuthService;
import dev.syvovio.command.SyvoVioCommand;
import dev.syvovio.command.LoginCommand;
import dev.syvovio.command.RegisterCommand;
import dev.syvovio.config.ConfigManager;
import dev.syvovio.config.Settings;
import dev.syvovio.gui.MenuListener;
import dev.syvovio.lib.kyori.adventure.platform.bukkit.BukkitAudiences;
import dev.syvovio.limbo.LimboService;
import dev.syvovio.listener.AccountLockListener;
import dev.syvovio.listener.ConnectionListener;
import dev.syvovio.listener.FastLoginBridge;
import dev.syvovio.listener.LimboListener;
import dev.syvovio.listener.LoginFlowListener;
import dev.syvovio.listener.SpectateListener;
import dev.syvovio.listener.TourListener;
import dev.syvovio.listener.UnauthenticatedProtectionListener;
import dev.syvovio.message.MessageService;
import dev.syvovio.security.SecurityService;
import dev.syvovio.security.audit.CommandLogFilter;
import dev.syvovio.security.premium.PremiumService;
import dev.syvovio.security.totp.TwoFactorService;
import dev.syvovio.storage.DatabaseManager;
import dev.syvovio.tour.TourService;
import dev.syvovio.util.Banner;
import dev.syvovio.visual.ActionBarPrompt;
import dev.syvovio.visual.BossBarService;
import dev.syvovio.visual.CelebrationService;
import dev.syvovio.visual.MenuAnimator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * SyvoVio — a secure-by-default authentication plugin.
 *
 * <p>This is the composition root: {@link #onEnable()} wires every service together and
 * registers listeners and commands, and {@link #onDisable()} tears it all down.
 */
public final class SyvoVio extends JavaPlugin {

    /**
     * All service fields stay null until onEnable reaches their step, so after a failed start
     * onDisable and the getters may see only the services built before the failure.
     */
    private BukkitAudiences audiences;
    private ConfigManager configManager;
    private MessageService messageService;
    private SecurityService securityService;
    private AuthService authService;
    private DatabaseManager databaseManager;
    private AccountRepository accountRepository;
    private LoginHistoryRepository historyRepository;
    private TwoFactorService twoFactorService;
    private TourService tourService;
    private AuthManager authManager;

    private PremiumService premiumService;
    private SpectateService spectateService;
    private MaintenanceService maintenanceService;

    private LimboService limboService;

    private BossBarService bossBarService;
    private CelebrationService celebrationService;
    private MenuAnimator menuAnimator;
    private ActionBarPrompt actionBarPrompt;
    private CommandLogFilter commandLogFilter;

    /** True once SyvoVio has registered itself as FastLogin's authentication hook. */
    private volatile boolean fastLoginHooked;

    /**
     * Link to the FastLogin fork, printed only in the readiness report written by
     * logPremiumReadiness.
     */
    private static final String FASTLOGIN_FORK = "https://git.example/fastlogin-fork/FastLogin-Update";

    @Override
    public void onEnable() {
        // Wall-clock start time, used only for the "Ready in" message once every step has
        // succeeded.
        long started = System.currentTimeMillis();
        Banner.print(this);

        // Keep any "/register x x" from ever reaching a plain-text log.
        installPasswordLogFilter();

        try {
            // The audiences come first because MessageService is built on them.
            audiences = BukkitAudiences.create(this);

            configManager = new ConfigManager(this);
            configManager.load();

            // Messages depend on loaded config, so load() must come before this constructor and
            // reload().
            messageService = new MessageService(audiences, configManager);
            messageService.reload();

            securityService = SecurityService.create(this, configManager.settings());
            authService = new AuthService();

            // One settings snapshot feeds every component built below, so those components keep
            // these values until restart even after reloadEverything swaps the config.
            Settings boot = configManager.settings();
            bossBarService = new BossBarService(this, messageService, authService,
                    boot.bossBarEnabled(), boot.loginTimeoutSeconds());
            // The boss bar is started before the database opens, so a storage failure still
            // disables the plugin and onDisable shuts the bar down.
            bossBarService.start();
            celebrationService = new CelebrationService(this, boot);
            premiumService = new PremiumService(boot.premiumEnabled());
            spectateService = new SpectateService(this);
            maintenanceService = new MaintenanceService(this, messageService);

            limboService = new LimboService(this, boot);
            // Limbo is initialised before listeners are registered, since LimboListener and the
            // protection listener receive this instance.
            limboService.initialise();

            databaseManager = new DatabaseManager();
            databaseManager.initialise(getDataFolder(), boot, getLogger());

            // Both repositories share the manager's data source and create their tables before any
            // listener or command can query them.
            accountRepository = new SqlAccountRepository(databaseManager.dataSource());
            accountRepository.createTables();

            historyRepository = new SqlLoginHistoryRepository(databaseManager.dataSource());
            historyRepository.createTables();

            // Two-factor data is tied to the security pepper and stored through the account
            // repository, so both must exist at this point.
            twoFactorService = new TwoFactorService(securityService.pepper(), accountRepository, getLogger());
            tourService = new TourService(this, messageService);

            // AuthManager must exist before registerCommands and registerListeners, because the
            // register and login commands and the protection listener all take it.
            authManager = new AuthManager(this, accountRepository, historyRepository, securityService,
                    twoFactorService, authService, messageService, boot, bossBarService, celebrationService);

            registerCommands(boot);
            registerListeners(boot);

            menuAnimator = new MenuAnimator(this);
            menuAnimator.start();

            actionBarPrompt = new ActionBarPrompt(this, messageService, authService,
                    boot.actionBarEnabled(), boot.loginTimeoutSeconds());
            actionBarPrompt.start();
        } catch (Exception exception) {
            // Fail closed: disable the plugin rather than run half-initialised.
            getLogger().severe("SyvoVio failed to start and will be disabled.");
            exception.printStackTrace();
            // Disabling here triggers onDisable, whose null checks let it stop only what was built
            // before the exception; the return skips the ready message.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        long elapsed = System.currentTimeMillis() - started;
        getLogger().info("Ready in " + elapsed + "ms — secure by default.");
    }

    /**
     * Listeners are registered on the shared instances, so a listener's state changes, such as
     * marking a player authenticated in authService, are seen by the others and by the commands.
     */
    private void registerListeners(Settings boot) {
        PluginManager pluginManager = getServer().getPluginManager();

        pluginManager.registerEvents(new ConnectionListener(securityService, messageService, boot,
                maintenanceService), this);
        pluginManager.registerEvents(new AccountLockListener(this, accountRepository,
                securityService.ipLock(), messageService), this);
        pluginManager.registerEvents(new UnauthenticatedProtectionListener(authService, securityService,
                premiumService, celebrationService, messageService, boot,
                limboService, authManager), this);
        pluginManager.registerEvents(new LimboListener(this, authService, securityService,
                premiumService, boot, limboService), this);
        pluginManager.registerEvents(new MenuListener(this, authService), this);
        pluginManager.registerEvents(new LoginFlowListener(this, accountRepository,
                authService, messageService, boot), this);
        pluginManager.registerEvents(new SpectateListener(spectateService), this);
        pluginManager.registerEvents(new TourListener(tourService), this);

        // Defer the premium hook attempt to the first tick so other plugins are enabled first.
        // It self-schedules a few short retries if FastLogin is present but not yet ready.
        getServer().getScheduler().runTask(this, () -> setupPremium(boot, 10));
    }

    /**
     * Registers SyvoVio as FastLogin's authentication hook, retrying a limited number of
     * times, and explains what is missing if it never succeeds.
     */
    private void setupPremium(Settings boot, int attemptsRemaining) {
        // With premium disabled in config, nothing is attempted and no readiness report is logged.
        if (!boot.premiumEnabled()) {
            return;
        }

        PluginManager pluginManager = getServer().getPluginManager();
        boolean fastLoginPresent = pluginManager.getPlugin("FastLogin") != null;
        // Both FastLogin classes must load; the plugin alone being listed is not enough to try the
        // hook.
        boolean hookApiPresent = classExists("com.github.games647.fastlogin.bukkit.FastLoginBukkit")
                && classExists("com.github.games647.fastlogin.core.hooks.AuthPlugin");

        // On success the volatile flag is set so isFastLoginHooked reports true, even when read
        // off the main thread.
        if (fastLoginPresent && hookApiPresent && tryRegisterFastLoginHook(boot)) {
            fastLoginHooked = true;
            boolean protocolLib = pluginManager.getPlugin("ProtocolLib") != null;
            boolean protocolSupport = pluginManager.getPlugin("ProtocolSupport") != null;
            // ProtocolLib is named in preference to ProtocolSupport when both are installed; with
            // neither, the message carries no suffix.
            String layer = protocolLib ? " + ProtocolLib" : (protocolSupport ? " + ProtocolSupport" : "");
            getLogger().info("Premium auto-login ACTIVE — SyvoVio registered with FastLogin" + layer + ".");
            return;
        }

        // Registration failed; retry on later ticks before concluding premium auto-login is unsupported.
        if (fastLoginPresent && hookApiPresent && attemptsRemaining > 0) {
            // Each retry waits 20 ticks, about one second at the normal tick rate, and passes one
            // fewer remaining attempt.
            getServer().getScheduler().runTaskLater(this, () -> setupPremium(boot, attemptsRemaining - 1), 20L);
            return;
        }

        // FastLogin's authentication hook was never registered — premium auto-login is impossible.
        // Explain exactly what is missing instead of failing silently, which leaves passwords required.
        logPremiumReadiness(boot, pluginManager);
    }

    /**
     * Registers SyvoVio as FastLogin's authentication hook; any failure, including a missing
     * FastLogin API, is logged and reported as {@code false}. */
    private boolean tryRegisterFastLoginHook(Settings boot) {
        try {
            // Catching Throwable also covers linkage errors thrown when FastLogin's classes are
            // absent or do not match, so a failed hook never escapes into the scheduler task.
            return FastLoginBridge.register(this, accountRepository, premiumService, boot);
        } catch (Throwable hookFailure) {
            getLogger().warning("Could not register SyvoVio as FastLogin's auth hook: " + hookFailure.getMessage());
            return false;
        }
    }

    /** Explains, in detail, why premium auto-login isn't active — and exactly how to enable it. */
    private void logPremiumReadiness(Settings boot, PluginManager pluginManager) {
        // Presence is checked again here rather than passed in, because this report can be reached
        // from more than one failing case.
        boolean fastLoginPlugin = pluginManager.getPlugin("FastLogin") != null;
        boolean fastLoginApi = classExists("com.github.games647.fastlogin.bukkit.FastLoginBukkit")
                && classExists("com.github.games647.fastlogin.core.hooks.AuthPlugin");
        boolean protocolLib = pluginManager.getPlugin("ProtocolLib") != null;
        boolean protocolSupport = pluginManager.getPlugin("ProtocolSupport") != null;
        // PacketEvents is looked up under both capitalisations and is listed for information only;
        // it never affects which advice is given.
        boolean packetEvents = pluginManager.getPlugin("packetevents") != null
                || pluginManager.getPlugin("PacketEvents") != null;
        boolean hasProtocolLayer = protocolLib || protocolSupport;

        getLogger().warning("Premium auto-login is ENABLED in config but NOT yet active. Readiness:");
        getLogger().warning("  - FastLogin plugin ............ " + yesNo(fastLoginPlugin));
        getLogger().warning("  - FastLogin hook API .......... " + yesNo(fastLoginApi));
        getLogger().warning("  - ProtocolLib ................. " + yesNo(protocolLib));
        getLogger().warning("  - ProtocolSupport ............. " + yesNo(protocolSupport));
        getLogger().warning("  - PacketEvents (for info) ..... " + yesNo(packetEvents));
        getLogger().warning("For Minecraft 1.21.x / 26.x, use the maintained FastLogin fork "
                + "(the original does not support these versions): " + FASTLOGIN_FORK);
        // Advice is chosen in order: plugin and API present but no protocol layer asks for
        // ProtocolLib; plugin absent asks for the fork; every other case, for example plugin
        // present but API classes missing, or everything present yet registration failed, reports
        // that FastLogin's core never initialised.
        if (fastLoginPlugin && fastLoginApi && !hasProtocolLayer) {
            getLogger().warning("-> Add ProtocolLib (or ProtocolSupport) for your version, then restart.");
        } else if (!fastLoginPlugin) {
            getLogger().warning("-> Install the FastLogin fork above (plus ProtocolLib) for your version, then restart.");
        } else {
            getLogger().warning("-> FastLogin is present but its core never initialised on this server "
                    + "version — use the FastLogin fork above, which supports it.");
        }
        getLogger().warning("Until then, premium players log in with a password (the secure default).");
    }

    private static String yesNo(boolean present) {
        return present ? "yes" : "no";
    }

    /** Reloads config, messages and security settings. Storage and limbo settings need a restart. */
    public void reloadEverything() {
        configManager.reload();
        messageService.reload();
        securityService.reload(this, configManager.settings());
        getLogger().info("Configuration reloaded. (Storage, limbo world, pepper and appearance timers apply on restart.)");
    }

    /**
     * Attaches a filter to the root logger that hides password-carrying command lines from the
     * server log. If it cannot be installed, a warning recommends the anvil/GUI login, which
     * types no command at all.
     */
    private void installPasswordLogFilter() {
        try {
            commandLogFilter = new CommandLogFilter();
            // The cast needs Log4j core behind the API; if the server uses another backend the
            // cast fails and the Throwable handler leaves the filter null with a warning.
            Logger rootLogger = (Logger) LogManager.getRootLogger();
            rootLogger.addFilter(commandLogFilter);
        } catch (Throwable unsupported) {
            // A null filter tells removePasswordLogFilter there is nothing to remove at shutdown.
            commandLogFilter = null;
            getLogger().warning("Could not install the password log filter (" + unsupported.getMessage()
                    + "). Prefer the anvil/GUI login so passwords are never typed as commands.");
        }
    }

    private void removePasswordLogFilter() {
        if (commandLogFilter == null) {
            return;
        }
        try {
            // Removal goes through the current logger configuration's root logger, and any failure
            // is ignored so shutdown continues.
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            context.getConfiguration().getRootLogger().removeFilter(commandLogFilter);
        } catch (Throwable ignored) {
            // Non-fatal during shutdown.
        }
        commandLogFilter = null;
    }

    /**
     * Class.forName loads the class through this plugin's class loader; only
     * ClassNotFoundException counts as absent, so other loading errors still propagate to the
     * caller.
     */
    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException missing) {
            return false;
        }
    }

    /**
     * Commands are bound after authManager exists; each executor is a single shared instance per
     * command.
     */
    private void registerCommands(Settings boot) {
        bind("register", new RegisterCommand(authManager, messageService, boot));
        bind("login", new LoginCommand(authManager, messageService));
        bind("syvovio", new SyvoVioCommand(this));
    }

    /**
     * A command not declared in plugin.yml yields null from getCommand; the executor is then
     * dropped with a warning rather than failing startup.
     */
    private void bind(String name, CommandExecutor executor) {
        PluginCommand command = getCommand(name);
        if (command != null) {
            command.setExecutor(executor);
            // Executors that also implement TabCompleter serve completions for the same command,
            // so one object handles both.
            if (executor instanceof TabCompleter completer) {
                command.setTabCompleter(completer);
            }
        } else {
            // Not fatal — the command is simply unavailable. Warn so the omission is visible.
            getLogger().warning("Command '" + name + "' is missing from plugin.yml — skipping.");
        }
    }

    /**
     * Tick-driven services stop first and the database closes afterwards; the audiences close
     * after the boss bar, and the log filter is removed last so the shutdown messages before it
     * are still filtered.
     */
    @Override
    public void onDisable() {
        if (tourService != null) {
            tourService.shutdown();
        }
        if (spectateService != null) {
            spectateService.shutdown();
        }
        if (limboService != null) {
            limboService.shutdown();
        }
        if (menuAnimator != null) {
            menuAnimator.stop();
        }
        if (actionBarPrompt != null) {
            actionBarPrompt.stop();
        }
        if (bossBarService != null) {
            bossBarService.shutdown();
        }
        if (databaseManager != null) {
            databaseManager.close();
        }
        if (audiences != null) {
            audiences.close();
            // Clearing the field stops the audiences getter from handing out a closed instance
            // after shutdown.
            audiences = null;
        }
        removePasswordLogFilter();
        getLogger().info("SyvoVio disabled. Stay safe out there.");
    }

    /**
     * These getters return whatever onEnable managed to build, so any of them may be null if
     * startup failed before that service was created.
     */
    public ConfigManager configManager() {
        return configManager;
    }

    public MessageService messageService() {
        return messageService;
    }

    public SecurityService securityService() {
        return securityService;
    }

    public AuthService authService() {
        return authService;
    }

    public AuthManager authManager() {
        return authManager;
    }

    public AccountRepository accountRepository() {
        return accountRepository;
    }

    public LoginHistoryRepository historyRepository() {
        return historyRepository;
    }

    public TwoFactorService twoFactorService() {
        return twoFactorService;
    }

    public TourService tourService() {
        return tourService;
    }

    public SpectateService spectateService() {
        return spectateService;
    }

    public MaintenanceService maintenanceService() {
        return maintenanceService;
    }

    /** Whether SyvoVio hooked into FastLogin for premium auto-login. */
    public boolean isFastLoginHooked() {
        return this.fastLoginHooked;
    }

    public LimboService limboService() {
        return limboService;
    }

    public BukkitAudiences audiences() {
        return audiences;
    }

}
