package com.zendeto.lederprotections;

import com.zendeto.lederprotections.audit.ProtectionAuditService;
import com.zendeto.lederprotections.command.LederProtectionsCommand;
import com.zendeto.lederprotections.config.ProtectionConfigValidationService;
import com.zendeto.lederprotections.economy.EconomyHook;
import com.zendeto.lederprotections.economy.ProtectionEconomyService;
import com.zendeto.lederprotections.flag.ProtectionFlagRegistry;
import com.zendeto.lederprotections.gui.ProtectionAdminListGui;
import com.zendeto.lederprotections.gui.ProtectionBlockedGui;
import com.zendeto.lederprotections.gui.ProtectionBlockedRemoveConfirmGui;
import com.zendeto.lederprotections.gui.ProtectionCoOwnerSettingsGui;
import com.zendeto.lederprotections.gui.ProtectionFlagsGui;
import com.zendeto.lederprotections.gui.ProtectionListGui;
import com.zendeto.lederprotections.gui.ProtectionMainGui;
import com.zendeto.lederprotections.gui.ProtectionManagementGui;
import com.zendeto.lederprotections.gui.ProtectionMemberRemoveConfirmGui;
import com.zendeto.lederprotections.gui.ProtectionMembersGui;
import com.zendeto.lederprotections.gui.ProtectionRulesActionGui;
import com.zendeto.lederprotections.gui.ProtectionRulesResetConfirmGui;
import com.zendeto.lederprotections.gui.ProtectionRulesRoleGui;
import com.zendeto.lederprotections.gui.ProtectionShopGui;
import com.zendeto.lederprotections.gui.ProtectionUpgradeConfirmGui;
import com.zendeto.lederprotections.hook.ProtectionCompatibilityService;
import com.zendeto.lederprotections.hook.placeholderapi.ProtectionPlaceholderService;
import com.zendeto.lederprotections.language.LanguageService;
import com.zendeto.lederprotections.listener.ProtectionEntryExitListener;
import com.zendeto.lederprotections.listener.ProtectionGuiClickListener;
import com.zendeto.lederprotections.listener.ProtectionGuiCloseListener;
import com.zendeto.lederprotections.listener.ProtectionGuiDragListener;
import com.zendeto.lederprotections.listener.ProtectionShopGuiClickListener;
import com.zendeto.lederprotections.listener.ProtectionStoneBreakListener;
import com.zendeto.lederprotections.listener.ProtectionStoneInteractListener;
import com.zendeto.lederprotections.listener.ProtectionStonePhysicsListener;
import com.zendeto.lederprotections.listener.ProtectionStonePlaceListener;
import com.zendeto.lederprotections.listener.ProtectionTeleportMoveListener;
import com.zendeto.lederprotections.listener.ProtectionTeleportSafetyListener;
import com.zendeto.lederprotections.listener.rule.ProtectionBlockRuleListener;
import com.zendeto.lederprotections.listener.rule.ProtectionBucketRuleListener;
import com.zendeto.lederprotections.listener.rule.ProtectionCombatRuleListener;
import com.zendeto.lederprotections.listener.rule.ProtectionDispenserRuleListener;
import com.zendeto.lederprotections.listener.rule.ProtectionEntityRuleListener;
import com.zendeto.lederprotections.listener.rule.ProtectionEnvironmentRuleListener;
import com.zendeto.lederprotections.listener.rule.ProtectionExplosionRuleListener;
import com.zendeto.lederprotections.listener.rule.ProtectionFluidRuleListener;
import com.zendeto.lederprotections.listener.rule.ProtectionGrowthRuleListener;
import com.zendeto.lederprotections.listener.rule.ProtectionHopperRuleListener;
import com.zendeto.lederprotections.listener.rule.ProtectionIgnitionRuleListener;
import com.zendeto.lederprotections.listener.rule.ProtectionInteractRuleListener;
import com.zendeto.lederprotections.listener.rule.ProtectionInventoryRuleListener;
import com.zendeto.lederprotections.listener.rule.ProtectionItemRuleListener;
import com.zendeto.lederprotections.listener.rule.ProtectionPistonRuleListener;
import com.zendeto.lederprotections.listener.rule.ProtectionProjectileRuleListener;
import com.zendeto.lederprotections.listener.rule.ProtectionRedstoneRuleListener;
import com.zendeto.lederprotections.lookup.ProtectionLookupService;
import com.zendeto.lederprotections.platform.ProtectionPlatformService;
import com.zendeto.lederprotections.preference.ProtectionPlayerPreferenceService;
import com.zendeto.lederprotections.protection.ProtectionBorderService;
import com.zendeto.lederprotections.protection.ProtectionCreationService;
import com.zendeto.lederprotections.protection.ProtectionLimitService;
import com.zendeto.lederprotections.protection.ProtectionTeleportService;
import com.zendeto.lederprotections.protection.ProtectionTypeRegistry;
import com.zendeto.lederprotections.protection.ProtectionUpgradeService;
import com.zendeto.lederprotections.rule.ProtectionRuleRegistry;
import com.zendeto.lederprotections.rule.ProtectionRuleService;
import com.zendeto.lederprotections.stone.ProtectionStoneItemFactory;
import com.zendeto.lederprotections.stone.ProtectionStoneService;
import com.zendeto.lederprotections.storage.YamlProtectionRepository;
import com.zendeto.lederprotections.worldguard.WorldGuardHook;
import com.zendeto.lederprotections.worldguard.WorldGuardRegionService;

import java.io.File;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Clase principal de LederProtections.
 * Controla la carga, activación y desactivación del plugin.
 */
public final class LederProtections extends JavaPlugin {

    /**
     * Servicio de idioma, mensajes y textos visuales.
     */
    private LanguageService languageService;

    /**
     * Valida la configuración del plugin al arrancar.
     */
    private ProtectionConfigValidationService configValidationService;

    /**
     * Registro básico de auditoría administrativa.
     */
    private ProtectionAuditService protectionAuditService;

    /**
     * Información de compatibilidad con versiones y servidores.
     */
    private ProtectionCompatibilityService compatibilityService;

    /**
     * Servicio opcional de placeholders para PlaceholderAPI.
     */
    private ProtectionPlaceholderService protectionPlaceholderService;

    /**
     * Información de plataforma servidor, versión y capacidades.
     */
    private ProtectionPlatformService protectionPlatformService;

    /**
     * Integración con Vault y economía.
     */
    private EconomyHook economyHook;

    /**
     * Servicio económico de protecciones.
     */
    private ProtectionEconomyService protectionEconomyService;

    /**
     * Integración con WorldGuard y WorldEdit.
     */
    private WorldGuardHook worldGuardHook;

    /**
     * Registro de tipos de piedras de protección.
     */
    private ProtectionTypeRegistry protectionTypeRegistry;

    /**
     * Registro de flags de protección.
     */
    private ProtectionFlagRegistry protectionFlagRegistry;

    /**
     * Registro de reglas avanzadas de protección.
     */
    private ProtectionRuleRegistry protectionRuleRegistry;

    /**
     * Servicio de aplicación de reglas en eventos de Bukkit.
     */
    private ProtectionRuleService protectionRuleService;

    /**
     * Fabricador de items de piedras de protección.
     */
    private ProtectionStoneItemFactory protectionStoneItemFactory;

    /**
     * Servicio principal de piedras de protección.
     */
    private ProtectionStoneService protectionStoneService;

    /**
     * Repositorio YAML de protecciones guardadas.
     */
    private YamlProtectionRepository protectionRepository;

    /**
     * Servicio de lookup rápido de protecciones por chunk.
     */
    private ProtectionLookupService protectionLookupService;

    /**
     * Servicio de límites de protecciones por jugador.
     */
    private ProtectionLimitService protectionLimitService;

    /**
     * Servicio para trabajar con regiones WorldGuard.
     */
    private WorldGuardRegionService worldGuardRegionService;

    /**
     * Servicio encargado de crear protecciones.
     */
    private ProtectionCreationService protectionCreationService;

    /**
     * Servicio de teletransporte seguro a protecciones.
     */
    private ProtectionTeleportService protectionTeleportService;

    /**
     * Servicio de validación y aplicación de mejoras de protección.
     */
    private ProtectionUpgradeService protectionUpgradeService;

    /**
     * Menú principal con botones para gestionar la protección.
     */
    private ProtectionMainGui protectionMainGui;

    /**
     * Menú visual para editar flags de protección.
     */
    private ProtectionFlagsGui protectionFlagsGui;

    /**
     * Menú visual para activar o desactivar permisos de coowners.
     */
    private ProtectionCoOwnerSettingsGui protectionCoOwnerSettingsGui;

    /**
     * Menú principal de miembros de la protección.
     */
    private ProtectionMembersGui protectionMembersGui;

    /**
     * Menú visual para confirmar remociones directas de miembros.
     */
    private ProtectionMemberRemoveConfirmGui protectionMemberRemoveConfirmGui;

    /**
     * Menú visual para listar miembros e invitaciones pendientes.
     */
    private ProtectionListGui protectionListGui;

    /**
     * Menú visual para revisar protecciones desde un panel admin.
     */
    private ProtectionAdminListGui protectionAdminListGui;

    /**
     * Menú central para acciones administrativas sobre una protección.
     */
    private ProtectionManagementGui protectionManagementGui;

    /**
     * Menú principal para administrar jugadores bloqueados.
     */
    private ProtectionBlockedGui protectionBlockedGui;

    /**
     * Confirmación para desbloquear jugadores.
     */
    private ProtectionBlockedRemoveConfirmGui protectionBlockedRemoveConfirmGui;

    /**
     * Menú principal de roles de reglas avanzadas.
     */
    private ProtectionRulesRoleGui protectionRulesRoleGui;

    /**
     * Menú de botones diferenciados de cada regla avanzada.
     */
    private ProtectionRulesActionGui protectionRulesActionGui;

    /**
     * Confirmación para resetear reglas avanzadas.
     */
    private ProtectionRulesResetConfirmGui protectionRulesResetConfirmGui;

    /**
     * Menú visual para comprar piedras de protección con dinero virtual.
     */
    private ProtectionShopGui protectionShopGui;

    /**
     * Confirmación visual para mejorar el nivel de una protección.
     */
    private ProtectionUpgradeConfirmGui protectionUpgradeConfirmGui;

    /**
     * Servicio ligero para mostrar bordes cercanos de protecciones.
     */
    private ProtectionBorderService protectionBorderService;

    /**
     * Preferencias visuales persistentes de cada jugador.
     */
    private ProtectionPlayerPreferenceService playerPreferenceService;

    /**
     * Se ejecuta cuando el plugin se activa.
     * Aquí se prepara toda la base del plugin en orden seguro.
     */
    @Override
    public void onEnable() {
        // This writes config.yml only when it is absent. It has to run before any initializer that
        // reads the configuration, and the language service is the earliest of those.
        saveDefaultConfig();
        // This copies stones.yml alongside config.yml before the type registry reads its
        // protection stone types.
        saveResourceIfMissing("stones.yml");

        // Primero identificamos la plataforma del servidor.
        initializePlatform();

        // Después cargamos textos e idioma, para que todo lo visual salga bien traducido.
        initializeLanguage();

        // Luego preparamos los ajustes visuales individuales de cada jugador.
        initializePlayerPreferences();

        // Luego validamos la configuración para detectar errores claros desde el inicio.
        initializeConfigurationValidation();

        // Después registramos un pequeño histórico de auditoría administrativa.
        initializeAudit();

        // Después preparamos economía para que las tiendas funcionen desde el inicio.
        initializeEconomy();

        // WorldGuard es obligatorio, por eso lo preparamos antes que los servicios que dependen de él.
        if (!initializeWorldGuard()) {
            // disablePlugin runs onDisable right away, inside this call. At that point only the
            // services built above exist, so every field from compatibility onward is still null.
            // That is why each step in onDisable is null-guarded. The return stops the remaining
            // initializers and listener registration from running on a plugin that is already
            // disabled.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Luego calculamos la compatibilidad del plugin.
        initializeCompatibility();

        // Después cargamos registros base de tipos, flags y reglas.
        initializeRegistries();
        // This constructor only receives the plugin, so anything it needs from the type, flag or
        // rule registries is reached through the getters. Those getters return null until
        // initializeRegistries has run, so this call must stay after it.
        initializeRuleServices();

        // Luego preparamos piedras de protección y su fabricación.
        initializeStoneServices();

        // Después conectamos el guardado local del plugin.
        initializeStorage();

        // Luego sumamos servicios que dependen tanto del guardado como de WorldGuard.
        initializeProtectionServices();

        // Después preparamos las interfaces visuales del plugin.
        initializeGuis();

        // Luego conectamos PlaceholderAPI.
        initializePlaceholderApi();

        // Después registramos comandos y listeners.
        registerCommands();
        // Listeners are registered last because their constructors receive GUI and service
        // references directly. Registering them before initializeGuis or
        // initializeProtectionServices would hand them null fields that never get updated.
        registerListeners();

        // Al final mostramos un resumen claro para saber qué quedó listo.
        logStartupSummary();
    }

    /**
     * Se ejecuta cuando el plugin se desactiva.
     * Cancela tareas pendientes y guarda los datos.
     */
    @Override
    public void onDisable() {
        if (protectionTeleportService != null) {
            // Pending teleports are cancelled first, before repository data is saved. This field
            // is null if enabling stopped before protection services were created.
            protectionTeleportService.cancelAllPendingTeleports();
        }

        // The repository is null when enabling stopped at the WorldGuard check. Save is then
        // skipped rather than called on a repository that was never loaded.
        if (protectionRepository != null) {
            protectionRepository.save();
        }

        if (economyHook != null) {
            // The economy hook is created before the WorldGuard check, so it is present even when
            // enabling was aborted and is always unhooked.
            economyHook.unhook();
        }

        if (playerPreferenceService != null) {
            // The preferences service is loaded early, before the WorldGuard check. Its data is
            // saved on every disable, including the aborted one.
            playerPreferenceService.save();
        }

        if (protectionBorderService != null) {
            // The border service is created with the protection services. It is null, and skipped,
            // when enabling stopped at WorldGuard.
            protectionBorderService.cancelAll();
        }

        if (protectionPlaceholderService != null) {
            // This pairs with the register call in initializePlaceholderApi. It is skipped when
            // enabling never reached that step.
            protectionPlaceholderService.unregister();
        }

        if (protectionAuditService != null) {
            // Audit is also created before the WorldGuard check, so it is shut down on both the
            // full and the aborted path.
            protectionAuditService.shutdown();
        }

        getLogger().info("LederProtections desactivado.");
    }

    /**
     * Inicializa el servicio de plataforma.
     */
    private void initializePlatform() {
        protectionPlatformService = new ProtectionPlatformService(this);
        protectionPlatformService.logStartupInfo();
    }

    /**
     * Inicializa el servicio de idioma.
     */
    private void initializeLanguage() {
        languageService = new LanguageService(this);
        languageService.load();
    }

    /**
     * Inicializa las preferencias visuales individuales de cada jugador.
     */
    private void initializePlayerPreferences() {
        playerPreferenceService = new ProtectionPlayerPreferenceService(this);
        playerPreferenceService.load();
    }

    /**
     * Inicializa la validación de configuración.
     */
    private void initializeConfigurationValidation() {
        configValidationService = new ProtectionConfigValidationService(this);
        // Startup does not depend on what validation finds. Nothing here stops enabling based on
        // its outcome, so config problems are only reported.
        configValidationService.validateAll();
    }

    /**
     * Inicializa la auditoría administrativa básica.
     */
    private void initializeAudit() {
        protectionAuditService = new ProtectionAuditService(this);
    }

    /**
     * Inicializa Vault y prepara el servicio económico.
     */
    private void initializeEconomy() {
        economyHook = new EconomyHook(this);
        // The result of hook is not checked. Economy is optional, unlike WorldGuard, and the
        // economy service is built even when no economy provider is available.
        economyHook.hook();
        protectionEconomyService = new ProtectionEconomyService(this, economyHook);
    }

    /**
     * Inicializa WorldGuard y WorldEdit.
     *
     * @return true si WorldGuard quedó disponible, false si no.
     */
    private boolean initializeWorldGuard() {
        // The hook object is assigned before the check, so getWorldGuardHook returns a non-null
        // object even when hooking failed.
        worldGuardHook = new WorldGuardHook(this);

        // WorldGuard and WorldEdit are required. Returning false here makes onEnable disable the
        // plugin and stop.
        if (worldGuardHook.hook()) {
            return true;
        }

        getLogger().severe("WorldGuard o WorldEdit no fueron encontrados. Desactivando LederProtections.");
        return false;
    }

    /**
     * Inicializa el servicio de compatibilidad del plugin.
     */
    private void initializeCompatibility() {
        compatibilityService = new ProtectionCompatibilityService(this);
        compatibilityService.load();
    }

    /**
     * Inicializa los registros principales del plugin.
     */
    private void initializeRegistries() {
        // Types, flags and rules each load their own section from the configuration. All three
        // must be loaded before the rule service and before any listener that reads them.
        protectionTypeRegistry = new ProtectionTypeRegistry(this);
        protectionTypeRegistry.loadFromConfig();

        protectionFlagRegistry = new ProtectionFlagRegistry(this);
        protectionFlagRegistry.loadFromConfig();

        protectionRuleRegistry = new ProtectionRuleRegistry(this);
        protectionRuleRegistry.loadFromConfig();
    }

    /**
     * Inicializa el servicio que aplica las reglas avanzadas en tiempo real.
     */
    private void initializeRuleServices() {
        protectionRuleService = new ProtectionRuleService(this);
    }

    /**
     * Inicializa piedras de protección y su fabricación.
     */
    private void initializeStoneServices() {
        protectionStoneItemFactory = new ProtectionStoneItemFactory(this);
        // The stone service receives the item factory directly, so the factory must be built
        // first.
        protectionStoneService = new ProtectionStoneService(this, protectionStoneItemFactory);
    }

    /**
     * Inicializa el repositorio YAML y el índice de lookup.
     */
    private void initializeStorage() {
        protectionRepository = new YamlProtectionRepository(this);
        // Load must come before the lookup rebuild and before any service that receives the
        // repository reference.
        protectionRepository.load();

        protectionLookupService = new ProtectionLookupService(this);
        // The index is rebuilt from the repository through the plugin. It must run after load so
        // that the count shown in the startup summary covers the stored protections.
        protectionLookupService.rebuild();
    }

    /**
     * Inicializa servicios dependientes del repositorio y WorldGuard.
     */
    private void initializeProtectionServices() {
        worldGuardRegionService = new WorldGuardRegionService(this);
        // The limit service holds the repository reference given here. It is the same instance
        // that onDisable saves.
        protectionLimitService = new ProtectionLimitService(this, protectionRepository);
        // This receives the region service and the repository as direct references. Both must be
        // constructed before it, which is why storage initialization comes before this method.
        protectionCreationService = new ProtectionCreationService(this, worldGuardRegionService, protectionRepository);
        // Pending teleports started through this service are cancelled in onDisable.
        protectionTeleportService = new ProtectionTeleportService(this);
        protectionUpgradeService = new ProtectionUpgradeService(this);
        protectionBorderService = new ProtectionBorderService(this);
    }

    /**
     * Inicializa la capa visual del plugin (GUIs).
     */
    private void initializeGuis() {
        // All GUIs are built before registerListeners. The stone interact listener and the GUI
        // click listener take these instances as constructor arguments.
        protectionMainGui = new ProtectionMainGui(this);
        protectionFlagsGui = new ProtectionFlagsGui(this);
        protectionCoOwnerSettingsGui = new ProtectionCoOwnerSettingsGui(this);
        protectionMembersGui = new ProtectionMembersGui(this);
        protectionMemberRemoveConfirmGui = new ProtectionMemberRemoveConfirmGui(this);
        protectionListGui = new ProtectionListGui(this);
        protectionAdminListGui = new ProtectionAdminListGui(this);
        protectionManagementGui = new ProtectionManagementGui(this);
        protectionBlockedGui = new ProtectionBlockedGui(this);
        protectionBlockedRemoveConfirmGui = new ProtectionBlockedRemoveConfirmGui(this);
        protectionRulesRoleGui = new ProtectionRulesRoleGui(this);
        protectionRulesActionGui = new ProtectionRulesActionGui(this);
        protectionRulesResetConfirmGui = new ProtectionRulesResetConfirmGui(this);
        // The shop GUI is not passed to the general click listener. Its clicks are handled by its
        // own listener in registerGuiListeners.
        protectionShopGui = new ProtectionShopGui(this);
        protectionUpgradeConfirmGui = new ProtectionUpgradeConfirmGui(this);
    }

    /**
     * Registra el servicio de placeholders de PlaceholderAPI.
     */
    private void initializePlaceholderApi() {
        protectionPlaceholderService = new ProtectionPlaceholderService(this);
        // If PlaceholderAPI is involved, this runs after every service a placeholder could read
        // has been created.
        protectionPlaceholderService.register();
    }

    /**
     * Copia un archivo incluido en el jar si todavía no existe en la carpeta del plugin.
     * Su función es asegurarse de que los archivos base del plugin estén disponibles.
     *
     * @param resourceName nombre del archivo de recurso a copiar.
     */
    private void saveResourceIfMissing(String resourceName) {
        // Because of the short-circuit, mkdirs is attempted only when the folder is missing. If it
        // cannot be created, the copy is skipped. Since saveDefaultConfig runs first, the folder
        // normally already exists.
        if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
            getLogger().warning("No se pudo crear la carpeta de datos del plugin.");
            return;
        }

        File resourceFile = new File(getDataFolder(), resourceName);

        // An existing file is left untouched, so an administrator's edits to it are kept. Calling
        // saveResource with replace set to false on an existing file would also make Bukkit log a
        // warning on every start.
        if (resourceFile.exists()) {
            return;
        }

        try {
            saveResource(resourceName, false);
        } catch (IllegalArgumentException exception) {
            getLogger().warning("No se encontr\u00f3 el recurso " + resourceName + " dentro del jar.");
        }
    }

    /**
     * Registra el comando principal del plugin.
     * Conecta el comando /lederprotections con su controlador y autocompletado.
     */
    private void registerCommands() {
        // getCommand returns null when the command is not declared in plugin.yml. The plugin then
        // stays enabled without its command, and listeners are still registered.
        PluginCommand command = getCommand("lederprotections");

        if (command == null) {
            getLogger().severe("No se pudo registrar el comando /lederprotections. Revisa plugin.yml.");
            return;
        }

        // One instance serves as both executor and tab completer, so both share the same stone
        // service reference.
        LederProtectionsCommand commandExecutor = new LederProtectionsCommand(this, protectionStoneService);
        command.setExecutor(commandExecutor);
        command.setTabCompleter(commandExecutor);
    }

    /**
     * Registra los listeners principales del plugin.
     * Incluye piedras, interfaces, teleports, avisos y reglas.
     */
    private void registerListeners() {
        registerStoneListeners();
        registerGuiListeners();
        registerTeleportListeners();
        registerProtectionAwarenessListeners();
        registerRuleListeners();
    }

    /**
     * Registra toda la lógica relacionada con piedras de protección.
     */
    private void registerStoneListeners() {
        getServer().getPluginManager().registerEvents(
                new ProtectionStonePlaceListener(this, protectionStoneItemFactory, protectionCreationService),
                this
        );
        getServer().getPluginManager().registerEvents(
                new ProtectionStoneBreakListener(this),
                this
        );
        getServer().getPluginManager().registerEvents(
                new ProtectionStoneInteractListener(this, protectionMainGui),
                this
        );
        getServer().getPluginManager().registerEvents(
                new ProtectionStonePhysicsListener(this),
                this
        );
    }

    /**
     * Registra todos los listeners relacionados con las interfaces del plugin.
     */
    private void registerGuiListeners() {
        // This listener receives fourteen GUI references and the teleport service. All of them must
        // be non-null, which the order in onEnable guarantees.
        getServer().getPluginManager().registerEvents(
                new ProtectionGuiClickListener(
                        this,
                        protectionMainGui,
                        protectionFlagsGui,
                        protectionCoOwnerSettingsGui,
                        protectionMembersGui,
                        protectionMemberRemoveConfirmGui,
                        protectionListGui,
                        protectionAdminListGui,
                        protectionManagementGui,
                        protectionBlockedGui,
                        protectionBlockedRemoveConfirmGui,
                        protectionRulesRoleGui,
                        protectionRulesActionGui,
                        protectionRulesResetConfirmGui,
                        protectionUpgradeConfirmGui,
                        protectionTeleportService
                ),
                this
        );
        getServer().getPluginManager().registerEvents(
                new ProtectionGuiDragListener(this),
                this
        );
        getServer().getPluginManager().registerEvents(
                new ProtectionGuiCloseListener(this),
                this
        );
        // Shop clicks go to a separate listener that receives only the shop GUI.
        getServer().getPluginManager().registerEvents(
                new ProtectionShopGuiClickListener(this, protectionShopGui),
                this
        );
    }

    /**
     * Registra todos los listeners relacionados con teleports desde GUI.
     */
    private void registerTeleportListeners() {
        // Both teleport listeners share the same teleport service instance that onDisable cancels.
        getServer().getPluginManager().registerEvents(
                new ProtectionTeleportMoveListener(this, protectionTeleportService),
                this
        );
        getServer().getPluginManager().registerEvents(
                new ProtectionTeleportSafetyListener(this, protectionTeleportService),
                this
        );
    }

    /**
     * Registra listeners livianos para avisos visuales relacionados con las protecciones.
     */
    private void registerProtectionAwarenessListeners() {
        getServer().getPluginManager().registerEvents(
                new ProtectionEntryExitListener(this),
                this
        );
    }

    /**
     * Registra todos los listeners que aplican reglas avanzadas configurables.
     */
    private void registerRuleListeners() {
        getServer().getPluginManager().registerEvents(
                new ProtectionBlockRuleListener(protectionRuleService),
                this
        );
        getServer().getPluginManager().registerEvents(
                new ProtectionBucketRuleListener(protectionRuleService),
                this
        );
        getServer().getPluginManager().registerEvents(
                new ProtectionEntityRuleListener(protectionRuleService),
                this
        );
        getServer().getPluginManager().registerEvents(
                new ProtectionIgnitionRuleListener(protectionRuleService),
                this
        );
        // Listeners built with the plugin instead of the rule service reach shared services
        // through the getters, which are all set by this point.
        getServer().getPluginManager().registerEvents(
                new ProtectionDispenserRuleListener(this),
                this
        );
        getServer().getPluginManager().registerEvents(
                new ProtectionGrowthRuleListener(protectionRuleService),
                this
        );
        getServer().getPluginManager().registerEvents(
                new ProtectionEnvironmentRuleListener(this),
                this
        );
        getServer().getPluginManager().registerEvents(
                new ProtectionFluidRuleListener(this),
                this
        );
        getServer().getPluginManager().registerEvents(
                new ProtectionPistonRuleListener(this),
                this
        );
        getServer().getPluginManager().registerEvents(
                new ProtectionExplosionRuleListener(this),
                this
        );
        getServer().getPluginManager().registerEvents(
                new ProtectionHopperRuleListener(this),
                this
        );
        getServer().getPluginManager().registerEvents(
                new ProtectionRedstoneRuleListener(this),
                this
        );
        getServer().getPluginManager().registerEvents(
                new ProtectionInteractRuleListener(protectionRuleService),
                this
        );
        getServer().getPluginManager().registerEvents(
                new ProtectionInventoryRuleListener(protectionRuleService),
                this
        );
        getServer().getPluginManager().registerEvents(
                new ProtectionItemRuleListener(protectionRuleService),
                this
        );
        // The combat listener receives both the plugin and the rule service.
        getServer().getPluginManager().registerEvents(
                new ProtectionCombatRuleListener(this, protectionRuleService),
                this
        );
        getServer().getPluginManager().registerEvents(
                new ProtectionProjectileRuleListener(protectionRuleService),
                this
        );
    }

    /**
     * Muestra un resumen básico al iniciar el plugin.
     * Sirve como confirmación rápida de carga y pruebas iniciales.
     */
    private void logStartupSummary() {
        getLogger().info("LederProtections " + getDescription().getVersion() + " activado correctamente.");
        getLogger().info("Build compatible con Bukkit/Spigot. Paper recomendado para producci\u00f3n.");
        // Platform is always set by this point, since it is the first initializer. The check only
        // guards against this method being reused elsewhere.
        if (protectionPlatformService != null) {
            getLogger().info("Resumen de plataforma: " + protectionPlatformService.describe());
        }
        getLogger().info("Tipos de piedras de protecci\u00f3n cargados: " + protectionTypeRegistry.size());
        // The type registry, repository and lookup service are dereferenced here without null
        // checks. That holds only because this method is called at the very end of a complete
        // onEnable. Calling it from the aborted WorldGuard path would throw.
        getLogger().info("Protecciones cargadas: " + protectionRepository.findAll().size());
        getLogger().info("Chunks indexados: " + protectionLookupService.getIndexedChunkCount());
    }

    /**
     * Permite acceder al servicio de idioma desde cualquier parte del plugin.
     *
     * @return servicio de idioma.
     */
    public LanguageService getLanguageService() {
        // The language service is set second in onEnable, so it is available to every later
        // initializer.
        return languageService;
    }

    /**
     * Permite acceder al hook económico desde cualquier parte del plugin.
     *
     * @return hook económico actual.
     */
    public EconomyHook getEconomyHook() {
        // This is set before the WorldGuard check and stays non-null even when no economy provider
        // was hooked.
        return economyHook;
    }

    /**
     * Permite acceder a la compatibilidad calculada por el plugin.
     *
     * @return servicio de compatibilidad.
     */
    public ProtectionCompatibilityService getCompatibilityService() {
        return compatibilityService;
    }

    /**
     * Permite acceder a la información de plataforma desde cualquier parte del plugin.
     *
     * @return servicio de plataforma.
     */
    public ProtectionPlatformService getProtectionPlatformService() {
        return protectionPlatformService;
    }

    /**
     * Permite acceder al servicio de placeholders desde cualquier parte del plugin.
     *
     * @return servicio de placeholders de PlaceholderAPI.
     */
    public ProtectionPlaceholderService getProtectionPlaceholderService() {
        return protectionPlaceholderService;
    }

    /**
     * Permite acceder al validador de configuración desde cualquier parte del plugin.
     *
     * @return configValidationService.
     */
    public ProtectionConfigValidationService getConfigValidationService() {
        return configValidationService;
    }

    /**
     * Permite acceder al servicio de auditoría desde cualquier parte del plugin.
     *
     * @return protectionAuditService.
     */
    public ProtectionAuditService getProtectionAuditService() {
        return protectionAuditService;
    }

    /**
     * Permite acceder al servicio económico de protecciones.
     *
     * @return servicio económico de protecciones.
     */
    public ProtectionEconomyService getProtectionEconomyService() {
        return protectionEconomyService;
    }

    /**
     * Permite acceder al hook de WorldGuard desde cualquier parte del plugin.
     *
     * @return hook de WorldGuard.
     */
    public WorldGuardHook getWorldGuardHook() {
        // This is non-null after initializeWorldGuard even if hooking failed. Services after that
        // check assume the hook succeeded.
        return worldGuardHook;
    }

    /**
     * Permite acceder al registro de tipos desde cualquier parte del plugin.
     *
     * @return registro de tipos de protección.
     */
    public ProtectionTypeRegistry getProtectionTypeRegistry() {
        // This returns null if enabling stopped at the WorldGuard check. The same applies to every
        // getter for services built after that check.
        return protectionTypeRegistry;
    }

    /**
     * Permite acceder al registro de flags desde cualquier parte del plugin.
     *
     * @return registro de flags de protección.
     */
    public ProtectionFlagRegistry getProtectionFlagRegistry() {
        return protectionFlagRegistry;
    }

    /**
     * Permite acceder al registro de reglas desde cualquier parte del plugin.
     *
     * @return registro de reglas avanzadas de protección.
     */
    public ProtectionRuleRegistry getProtectionRuleRegistry() {
        return protectionRuleRegistry;
    }

    /**
     * Permite acceder al servicio que aplica reglas avanzadas.
     *
     * @return servicio de aplicación de reglas.
     */
    public ProtectionRuleService getProtectionRuleService() {
        return protectionRuleService;
    }

    /**
     * Permite acceder al fabricador de items desde cualquier parte del plugin.
     *
     * @return fabricador de piedras de protección.
     */
    public ProtectionStoneItemFactory getProtectionStoneItemFactory() {
        return protectionStoneItemFactory;
    }

    /**
     * Permite acceder al servicio principal de piedras desde cualquier parte del plugin.
     *
     * @return servicio de piedras de protección.
     */
    public ProtectionStoneService getProtectionStoneService() {
        return protectionStoneService;
    }

    /**
     * Permite acceder al repositorio local desde cualquier parte del plugin.
     *
     * @return repositorio YAML de protecciones.
     */
    public YamlProtectionRepository getProtectionRepository() {
        // This is null when enabling was aborted before storage was initialized. It is the
        // instance loaded at startup and saved in onDisable.
        return protectionRepository;
    }

    /**
     * Permite acceder al servicio de lookup desde cualquier parte del plugin.
     *
     * @return servicio de lookup de protecciones.
     */
    public ProtectionLookupService getProtectionLookupService() {
        // The index reflects the rebuild done at startup.
        return protectionLookupService;
    }

    /**
     * Permite acceder al servicio de límites desde cualquier parte del plugin.
     *
     * @return servicio de límites de protecciones.
     */
    public ProtectionLimitService getProtectionLimitService() {
        return protectionLimitService;
    }

    /**
     * Permite acceder al servicio de regiones WorldGuard desde cualquier parte del plugin.
     *
     * @return servicio de regiones WorldGuard.
     */
    public WorldGuardRegionService getWorldGuardRegionService() {
        return worldGuardRegionService;
    }

    /**
     * Permite acceder al servicio de creación de protecciones desde cualquier parte del plugin.
     *
     * @return servicio de creación de protecciones.
     */
    public ProtectionCreationService getProtectionCreationService() {
        return protectionCreationService;
    }

    /**
     * Permite acceder al servicio de teletransporte desde cualquier parte del plugin.
     *
     * @return servicio de teleport a protecciones.
     */
    public ProtectionTeleportService getProtectionTeleportService() {
        return protectionTeleportService;
    }

    /**
     * Permite acceder al servicio de mejoras desde cualquier parte del plugin.
     *
     * @return servicio de upgrades de protección.
     */
    public ProtectionUpgradeService getProtectionUpgradeService() {
        return protectionUpgradeService;
    }

    /**
     * Permite acceder al GUI principal desde cualquier parte del plugin.
     *
     * @return GUI principal de protección.
     */
    public ProtectionMainGui getProtectionMainGui() {
        return protectionMainGui;
    }

    /**
     * Permite acceder al GUI de flags desde cualquier parte del plugin.
     *
     * @return menú de edición de flags.
     */
    public ProtectionFlagsGui getProtectionFlagsGui() {
        return protectionFlagsGui;
    }

    /**
     * Permite acceder al menú de permisos para coowners desde cualquier parte del plugin.
     *
     * @return menú de permisos de coowners.
     */
    public ProtectionCoOwnerSettingsGui getProtectionCoOwnerSettingsGui() {
        return protectionCoOwnerSettingsGui;
    }

    /**
     * Permite acceder al GUI de miembros desde cualquier parte del plugin.
     *
     * @return menú principal de miembros.
     */
    public ProtectionMembersGui getProtectionMembersGui() {
        return protectionMembersGui;
    }

    /**
     * Permite acceder al GUI de confirmación de expulsión desde cualquier parte del plugin.
     *
     * @return menú de confirmación para remover miembros.
     */
    public ProtectionMemberRemoveConfirmGui getProtectionMemberRemoveConfirmGui() {
        return protectionMemberRemoveConfirmGui;
    }

    /**
     * Permite acceder al GUI de listado de miembros e invitaciones.
     *
     * @return menú de listado de miembros.
     */
    public ProtectionListGui getProtectionListGui() {
        return protectionListGui;
    }

    /**
     * Permite acceder al panel administrativo de protecciones.
     *
     * @return panel administrativo de protecciones.
     */
    public ProtectionAdminListGui getProtectionAdminListGui() {
        return protectionAdminListGui;
    }

    /**
     * Permite acceder al menú de gestión administrativa desde cualquier parte del plugin.
     *
     * @return menú central de gestión administrativa.
     */
    public ProtectionManagementGui getProtectionManagementGui() {
        return protectionManagementGui;
    }

    /**
     * Permite acceder al menú principal de bloqueados desde cualquier parte del plugin.
     *
     * @return menú de jugadores bloqueados.
     */
    public ProtectionBlockedGui getProtectionBlockedGui() {
        return protectionBlockedGui;
    }

    /**
     * Permite acceder a la confirmación de desbloqueo desde cualquier parte del plugin.
     *
     * @return confirmación de desbloqueo.
     */
    public ProtectionBlockedRemoveConfirmGui getProtectionBlockedRemoveConfirmGui() {
        return protectionBlockedRemoveConfirmGui;
    }

    /**
     * Permite acceder al menú de roles de reglas desde cualquier parte del plugin.
     *
     * @return menú principal de roles de reglas.
     */
    public ProtectionRulesRoleGui getProtectionRulesRoleGui() {
        return protectionRulesRoleGui;
    }

    /**
     * Permite acceder al menú de acciones de reglas desde cualquier parte del plugin.
     *
     * @return menú de botones de reglas.
     */
    public ProtectionRulesActionGui getProtectionRulesActionGui() {
        return protectionRulesActionGui;
    }

    /**
     * Permite acceder a la confirmación de reset de reglas desde cualquier parte del plugin.
     *
     * @return confirmación de reset de reglas.
     */
    public ProtectionRulesResetConfirmGui getProtectionRulesResetConfirmGui() {
        return protectionRulesResetConfirmGui;
    }

    /**
     * Permite acceder a la tienda visual de protecciones desde cualquier parte del plugin.
     *
     * @return tienda visual de protecciones.
     */
    public ProtectionShopGui getProtectionShopGui() {
        return protectionShopGui;
    }

    /**
     * Permite acceder a la confirmación visual de mejora desde cualquier parte del plugin.
     *
     * @return confirmación de mejora por protección.
     */
    public ProtectionUpgradeConfirmGui getProtectionUpgradeConfirmGui() {
        return protectionUpgradeConfirmGui;
    }

    /**
     * Permite acceder a las preferencias visuales individuales de cada jugador.
     *
     * @return servicio de preferencias visuales persistentes.
     */
    public ProtectionPlayerPreferenceService getPlayerPreferenceService() {
        // This is available even after an aborted enable, because preferences load before the
        // WorldGuard check.
        return playerPreferenceService;
    }

    /**
     * Permite acceder al servicio de bordes visuales cercanos.
     *
     * @return servicio de bordes de protección.
     */
    public ProtectionBorderService getProtectionBorderService() {
        // This is null until initializeProtectionServices has run.
        return protectionBorderService;
    }
}
