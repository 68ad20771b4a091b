/*
 * Main plugin class that builds the plugin's services in a fixed order when the server enables it
 * and tears them down on disable. The file logger and config come first, then translations, the
 * database and the API. The listeners, the command, the optional PlaceholderAPI and Paper hooks,
 * metrics and the update check follow. Other classes reach these objects through the static
 * instance and the getters. reloadConfig is overridden so every config reload also reloads
 * translations and sounds and re-filters villager trades.
 */
package com.github.syvelix;

import com.github.syvelix.api.SyveLixAPI;
import org.bstats.bukkit.Metrics;
import com.github.syvelix.command.EnchantRestrictCommand;
import com.github.syvelix.database.DatabaseManager;
import com.github.syvelix.hook.PlaceholderAPIHook;
import com.github.syvelix.listener.GUIListener;
import com.github.syvelix.listener.PaperTradeListener;
import com.github.syvelix.listener.PlayerJoinListener;
import com.github.syvelix.listener.TableListener;
import com.github.syvelix.listener.VillagerListener;
import com.github.syvelix.util.ConfigUpdater;
import com.github.syvelix.util.FileLogger;
import com.github.syvelix.util.SoundLoader;
import com.github.syvelix.util.TranslationManager;
import com.github.syvelix.util.UpdateChecker;
import com.github.syvelix.util.VersionChecker;

import java.io.File;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public final class SyveLix extends JavaPlugin {

    /**
     * Static handle returned by getInstance. It is set as the first step of onEnable so objects
     * built later can reach the plugin, and it is null before enabling and after disabling.
     */
    private static SyveLix instance;
    private SyveLixAPI apiInstance;
    private TranslationManager translationManager;
    private VillagerListener villagerListener;
    private DatabaseManager databaseManager;
    private UpdateChecker updateChecker;
    private FileLogger fileLogger;

    @Override
    public void onEnable() {
        instance = this;

        // 初始化日誌檔案寫入系統
        this.fileLogger = new FileLogger(this);

        // 檢查伺服器版本
        VersionChecker.checkVersion(getLogger());

        // 合併預設配置檔設定並重新載入
        try {
            // Merges missing default keys into the config file on disk before reloading it, so
            // newly added settings appear without overwriting existing ones. A failure only logs a
            // warning, and enabling continues with whatever config is on disk.
            File configFile = new File(getDataFolder(), "config.yml");
            ConfigUpdater.update(this, "config.yml", configFile);
            // This calls the overridden reloadConfig before translationManager and
            // villagerListener exist, so its null checks skip those steps. Only SoundLoader.reload
            // runs here, which is why translations are loaded explicitly just below.
            reloadConfig();
        } catch (Exception e) {
            getLogger().warning("Could not auto-merge default config settings: " + e.getMessage());
        }

        // 初始化翻譯管理器
        this.translationManager = new TranslationManager(this);
        this.translationManager.load();

        // 初始化資料庫管理器
        this.databaseManager = new DatabaseManager(this);
        this.databaseManager.initialize();

        // 初始化外部 API 實例
        this.apiInstance = new SyveLixAPI(this);

        // 註冊各平台事件監聽器
        this.villagerListener = new VillagerListener(this);

        // The VillagerListener is kept in a field rather than created inline because the Paper
        // trade listener and reloadConfig both need that same instance.
        getServer().getPluginManager().registerEvents(new TableListener(this), this);
        getServer().getPluginManager().registerEvents(this.villagerListener, this);
        getServer().getPluginManager().registerEvents(new GUIListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this), this);

        // 針對 Paper or Forks-based 平台註冊 PaperTradeEvent 事件
        try {
            // The class lookup acts as a platform probe. Catching Throwable rather than only
            // ClassNotFoundException also turns any error thrown while registering the Paper
            // listener into the Spigot log message instead of aborting onEnable.
            Class.forName("io.papermc.paper.event.player.PlayerTradeEvent");
            registerPaperTradeListener();
            getLogger().info("PaperTradeEvent registered (Paper-based platform detected).");
        } catch (Throwable ignored) {
            getLogger().info("PaperTradeEvent check not active (Standard Spigot/Legacy platform detected).");
        }

        // 註冊玩家指令
        EnchantRestrictCommand cmd = new EnchantRestrictCommand(this);
        // getCommand returns null for a command not declared in plugin.yml, so this requires an
        // "enchantrestrict" entry there. The same object serves as both executor and tab
        // completer.
        getCommand("enchantrestrict").setExecutor(cmd);
        getCommand("enchantrestrict").setTabCompleter(cmd);

        // 偵測並初始化 PlaceholderAPI 外掛系統
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // The expansion is registered only when the PlaceholderAPI plugin is present, so the
            // hook class is never used on servers without it.
            new PlaceholderAPIHook(this).register();
            getLogger().info("Successfully hooked into PlaceholderAPI and registered custom expansion!");
        }

        // 啟動 bStats 統計系統 (Plugin ID「31990」)
        try {
            int pluginId = 31990;
            // Metrics failures are caught and logged so that statistics problems never stop the
            // plugin from enabling.
            new Metrics(this, pluginId);
            getLogger().info("Loaded bStats metrics integration successfully.");
        } catch (Exception e) {
            getLogger().warning("Could not initialize bStats metrics: " + e.getMessage());
        }
        // 啟動程式更新檢查工具
        this.updateChecker = new UpdateChecker(this);
        this.updateChecker.checkForUpdates();
        // 偵測平台優化
        boolean isPurpur = false;
        // The Purpur check only changes the wording of the startup banner below. Nothing else in
        // this class depends on it.
        try {
            Class.forName("org.purpurmc.purpur.PurpurConfig");
            isPurpur = true;
        } catch (ClassNotFoundException ignored) {}

        // 輸出格式化的終端機啟動資訊
        getLogger().log(Level.INFO, "==========================================");
        getLogger().log(Level.INFO, " SyveLix Core has been enabled!");
        getLogger().log(Level.INFO, " Platform Optimized: " + (isPurpur ? "Purpur API Active" : "Standard Spigot"));
        getLogger().log(Level.INFO, " Status: Guarding game progression balance");
        getLogger().log(Level.INFO, "==========================================");
    }

    @Override
    public void onDisable() {
        // Both checks allow for onEnable having stopped before these objects were created.
        if (fileLogger != null) {
            fileLogger.close();
        }
        if (databaseManager != null) {
            databaseManager.close();
        }
        // 清理對外 API
        apiInstance = null;
        // After this, getInstance returns null, so code that still runs after disable must not
        // assume a live plugin.
        instance = null;
        getLogger().info("SyveLix Core disabled. Filters unmounted.");
    }

    public static SyveLix getInstance() {
        return instance;
    }

    public SyveLixAPI getAPI() {
        return apiInstance;
    }

    public VillagerListener getVillagerListener() {
        return villagerListener;
    }

    public TranslationManager getTranslationManager() {
        return translationManager;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
    public UpdateChecker getUpdateChecker() {
        return updateChecker;
    }

    public FileLogger getFileLogger() {
        return fileLogger;
    }

    private void registerPaperTradeListener() {
        getServer().getPluginManager().registerEvents(new PaperTradeListener(this, villagerListener), this);
    }

    @Override
    public void reloadConfig() {
        super.reloadConfig();
        if (translationManager != null) {
            translationManager.load();
        }
        // 重新載入伺服器設定的音效
        SoundLoader.reload(this);
        // 立即重新過濾所有村民交易
        if (villagerListener != null) {
            // Re-filters existing villager trades at once, so changed blocked lists take effect
            // without waiting for new trades.
            villagerListener.filterAllVillagersRealTime();
        }
    }
}
