/*
 * Looks for a newer release of the plugin in the background, first through the GitHub releases API
 * and then by scraping the HTML releases page. When either lookup yields a version string,
 * handleFoundVersion records it, compares it numerically with the local version and, if it is
 * newer, prints a console banner and schedules a main-thread chat notice to admins. The volatile
 * fields are written by the async task and read through the getters by other threads. All logging
 * is gated by general.debug except the update banner. If both lookups fail, checked stays false
 * and latestVersion stays null.
 */
package com.github.syvelix.util;

import com.github.syvelix.SyveLix;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class UpdateChecker {
    private final SyveLix plugin;
    private final String apiUrl;
    /**
     * Volatile because the async check writes these fields while other threads read them through
     * the getters.
     */
    private volatile boolean updateAvailable = false;
    private volatile String latestVersion = null;
    private volatile String currentVersion = null;
    private volatile boolean checked = false;

    public UpdateChecker(SyveLix plugin) {
        this.plugin = plugin;
        this.apiUrl = "https://api.github.com/repos/example-owner/EnchantRestrict/releases/latest";
        String ver = plugin.getDescription().getVersion();
        // Covers unfiltered build placeholders such as "${project.version}", empty versions and a
        // literal "version", replacing them with a fixed version so the comparison always has
        // digits to work with.
        if (ver == null || ver.isEmpty() || ver.contains("${") || ver.equalsIgnoreCase("version")) {
            ver = "1.0.2";
        }
        this.currentVersion = ver;
        logInfo("[UpdateChecker] Initialized. Current local version parsed as: " + this.currentVersion);
    }

    /**
     * These three helpers print only when general.debug is true.
     */
    private void logInfo(String message) {
        if (plugin.getConfig().getBoolean("general.debug", false)) {
            plugin.getLogger().info(message);
        }
    }

    private void logWarning(String message) {
        if (plugin.getConfig().getBoolean("general.debug", false)) {
            plugin.getLogger().warning(message);
        }
    }

    private void logSevere(String message) {
        if (plugin.getConfig().getBoolean("general.debug", false)) {
            plugin.getLogger().severe(message);
        }
    }

    public void checkForUpdates() {
        // When disabled, nothing is scheduled and isChecked keeps returning false.
        if (!plugin.getConfig().getBoolean("general.update-check", true)) {
            logInfo("[UpdateChecker] Checking is disabled in general.update-check config.");
            return;
        }

        logInfo("[UpdateChecker] Scheduling update check in 40 ticks asynchronously...");
        // Run the request asynchronously so the main thread is not blocked
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            try {
                logInfo("[UpdateChecker] Fetching latest release from GitHub API: " + apiUrl);
                // A fresh client is built for every check, with 10-second connect and request
                // timeouts.
                java.net.http.HttpClient client = java.net.http.HttpClient.newBuilder()
                        .connectTimeout(java.time.Duration.ofSeconds(10))
                        .followRedirects(java.net.http.HttpClient.Redirect.ALWAYS)
                        .build();
                
                java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder()
                        .uri(java.net.URI.create(apiUrl))
                        .header("User-Agent", "SyveLix-UpdateChecker-JavaHttpClient")
                        .header("Accept", "application/vnd.github.v3+json")
                        .timeout(java.time.Duration.ofSeconds(10))
                        .GET()
                        .build();

                java.net.http.HttpResponse<String> response = client.send(request,
                        java.net.http.HttpResponse.BodyHandlers.ofString());
                int responseCode = response.statusCode();
                String body = response.body();
                logInfo("[UpdateChecker] Received response from GitHub API. HTTP Status Code: " + responseCode);

                // Only a 200 response with a non-blank body is parsed; anything else falls through
                // to the scraper.
                if (responseCode == 200 && body != null && !body.trim().isEmpty()) {
                    logInfo("[UpdateChecker] Parsing response JSON. Body length: " + body.length() + " chars.");
                    com.google.gson.JsonObject latest = null;
                    // The catch handles only NoSuchMethodError, for Gson builds that lack the
                    // static parseString. Malformed JSON throws from here into the outer catch,
                    // which also ends in the scraper.
                    try {
                        latest = com.google.gson.JsonParser.parseString(body).getAsJsonObject();
                    } catch (NoSuchMethodError e) {
                        try {
                            // Fallback for older Gson versions without the static parser
                            latest = new com.google.gson.JsonParser().parse(body).getAsJsonObject();
                        } catch (Exception ex) {
                            logSevere("[UpdateChecker] Standard parsing both failed: " + ex.getMessage());
                        }
                    }

                    if (latest != null) {
                        String latestVersionStr = null;
                        // tag_name is preferred; name is used only when tag_name is absent or JSON
                        // null.
                        if (latest.has("tag_name") && !latest.get("tag_name").isJsonNull()) {
                            latestVersionStr = latest.get("tag_name").getAsString();
                            logInfo("[UpdateChecker] Found tag_name in response: " + latestVersionStr);
                        } else if (latest.has("name") && !latest.get("name").isJsonNull()) {
                            latestVersionStr = latest.get("name").getAsString();
                            logInfo("[UpdateChecker] tag_name missing, fallback used name field: " + latestVersionStr);
                        }

                        if (latestVersionStr != null && !latestVersionStr.trim().isEmpty()) {
                            handleFoundVersion(latestVersionStr);
                            // Returning here skips the HTML scraper.
                            return;
                        }
                    }
                } else {
                    logWarning("[UpdateChecker] GitHub API responded with code: " + responseCode + ", and body: " + body);
                }

                // Remote version API failed or payload decoder choked, attempt direct scraper fallback
                logInfo("[UpdateChecker] Relying on fallback scraping from HTML releases page...");
                // Reached after a non-200 status, a blank body, a failed fallback parse, or a
                // release without a usable name.
                scrapeGitHubReleases();

            } catch (Exception e) {
                // Network errors and parse exceptions land here. Each path in this task calls the
                // scraper at most once.
                logSevere("[UpdateChecker] Error standard request connection failed: " + e.getClass().getName() + " - " + e.getMessage());
                logInfo("[UpdateChecker] Executing scraper fallback...");
                scrapeGitHubReleases();
            }
        }, 40L);
    }

    /**
     * Second lookup. A matched tag goes to handleFoundVersion; when both lookups fail nothing is
     * reported and the check stays unchecked.
     */
    private void scrapeGitHubReleases() {
        try {
            String scrapeUrl = "https://github.com/example-owner/EnchantRestrict/releases";
            logInfo("[UpdateChecker] Starting HTML crawler scrape for releases page: " + scrapeUrl);
            
            java.net.http.HttpClient client = java.net.http.HttpClient.newBuilder()
                    .connectTimeout(java.time.Duration.ofSeconds(10))
                    .followRedirects(java.net.http.HttpClient.Redirect.ALWAYS)
                    .build();

            java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder()
                    .uri(java.net.URI.create(scrapeUrl))
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    .timeout(java.time.Duration.ofSeconds(10))
                    .GET()
                    .build();

            java.net.http.HttpResponse<String> response = client.send(request,
                    java.net.http.HttpResponse.BodyHandlers.ofString());
            int responseCode = response.statusCode();
            String body = response.body();
            logInfo("[UpdateChecker] Scraper received HTML. HTTP Code: " + responseCode);
            
            // Only a 200 response is searched; redirects have already been followed by the client.
            if (responseCode == 200 && body != null) {
                // Find the first release tag link in the HTML
                java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("/example-owner/EnchantRestrict/releases/tag/([vV]?[0-9.]+)");
                java.util.regex.Matcher matcher = pattern.matcher(body);
                if (matcher.find()) {
                    String latestVersionStr = matcher.group(1);
                    logInfo("[UpdateChecker] Scraper successfully matched version tag: " + latestVersionStr);
                    handleFoundVersion(latestVersionStr);
                    return;
                } else {
                    logWarning("[UpdateChecker] RegEx pattern could not match a tag link /example-owner/EnchantRestrict/releases/tag/... in HTML response");
                }
            } else {
                logWarning("[UpdateChecker] Scraper failed. HTTP response code: " + responseCode);
            }

        } catch (Exception e) {
            logSevere("[UpdateChecker] Connection failed during HTML scraping: " + e.getMessage());
        }
        
        // Both lookups failed: no version is known, so no update is reported
        logInfo("[UpdateChecker] SyveLix: GitHub repository on example-owner is unreachable or returning 404 (non-existent).");
    }

    /**
     * latestVersion and checked are set before the comparison, so isChecked is true even when the
     * found release is not newer.
     */
    private void handleFoundVersion(String latestVersionStr) {
        this.latestVersion = latestVersionStr;
        this.checked = true;

        // strip "v" or "V" prefix to parse versions properly
        String checkLatest = latestVersionStr;
        // Only one leading v or V is removed from each side before comparing.
        if (checkLatest.startsWith("v") || checkLatest.startsWith("V")) {
            checkLatest = checkLatest.substring(1);
        }
        String checkCurrent = this.currentVersion;
        if (checkCurrent.startsWith("v") || checkCurrent.startsWith("V")) {
            checkCurrent = checkCurrent.substring(1);
        }

        logInfo("[UpdateChecker] Comparing: local '" + checkCurrent + "' vs latest '" + checkLatest + "'");

        // For example, a local version of "1.0.2" against a latest of "v1.1" compares 1.0.2 with
        // 1.1 and reports an update.
        if (isNewerVersion(checkCurrent, checkLatest)) {
            this.updateAvailable = true;
            // Announce in the server console regardless of the debug setting
            plugin.getLogger().warning("==================================================");
            plugin.getLogger().warning(" A new version of SyveLix is available on GitHub!");
            plugin.getLogger().warning(" Current Version: " + this.currentVersion);
            plugin.getLogger().warning(" Latest Version: " + latestVersionStr);
            plugin.getLogger().warning(" Update here: https://github.com/example-owner/EnchantRestrict/releases");
            plugin.getLogger().warning("==================================================");

            // Defaults to true; when false, only the console banner is shown.
            if (plugin.getConfig().getBoolean("update-notifier.enabled", true)) {
                // Push the configured notification lines to online operators
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // The prefix comes from general.prefix in the main config, not from the
                    // translation files.
                    String prefix = plugin.getConfig().getString("general.prefix", "<gold>[SyveLix] <reset>");
                    java.util.List<String> messageTemplate = plugin.getConfig().getStringList("update-notifier.message");
                    
                    logInfo("[UpdateChecker] Instant game check: delivering chat lines to operators...");
                    
                    int notified = 0;
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        // Players with syvelix.admin, or operators without it, receive the notice.
                        if (player.hasPermission("syvelix.admin") || player.isOp()) {
                            // A missing or empty update-notifier.message list triggers the
                            // built-in lines below.
                            if (messageTemplate != null && !messageTemplate.isEmpty()) {
                                for (String line : messageTemplate) {
                                    // Both placeholders are replaced on every configured line.
                                    String formatted = line.replace("{current_version}", this.currentVersion)
                                                           .replace("{latest_version}", latestVersionStr);
                                    MessageUtil.sendMessage(player, prefix, formatted);
                                }
                            } else {
                                // Standard fallback format list if no explicit configuration is set
                                MessageUtil.sendMessage(player, prefix, "<yellow>==================================================</yellow>");
                                MessageUtil.sendMessage(player, prefix, "<red>An update of <gold>SyveLix</gold> is available!</red>");
                                MessageUtil.sendMessage(player, prefix, "<gray>Current Version: <white>" + this.currentVersion + "</white> | Latest Version: <green>" + latestVersionStr + "</green></gray>");
                                MessageUtil.sendMessage(player, prefix, "<gold>Download here: <yellow><underlined>https://github.com/example-owner/EnchantRestrict/releases</underlined></yellow></gold>");
                                MessageUtil.sendMessage(player, prefix, "<yellow>==================================================</yellow>");
                            }
                            // Counts players notified, not lines sent.
                            notified++;
                        }
                    }
                    logInfo("[UpdateChecker] Instantly delivered updates notice to " + notified + " online operators.");
                });
            }
        } else {
            logInfo("[UpdateChecker] Running the latest release (" + this.currentVersion + "). No action required.");
        }
    }

    /**
     * Splits both strings on dots and strips every non-digit from each part, so "3-beta" counts as
     * 3. A part that is empty after stripping, or too large for an int, counts as 0, and so does a
     * missing part. The first differing part decides, so "1.2" against "1.2.0" is equal and
     * returns false, while "1.0.2" against "1.1" returns true at the second part.
     */
    private boolean isNewerVersion(String current, String latest) {
        String[] currentParts = current.split("\\.");
        String[] latestParts = latest.split("\\.");
        int length = Math.max(currentParts.length, latestParts.length);

        for (int i = 0; i < length; i++) {
            int currentPart = 0;
            if (i < currentParts.length) {
                try {
                    currentPart = Integer.parseInt(currentParts[i].replaceAll("[^0-9]", ""));
                } catch (NumberFormatException ignored) {
                    currentPart = 0;
                }
            }
            int latestPart = 0;
            if (i < latestParts.length) {
                try {
                    latestPart = Integer.parseInt(latestParts[i].replaceAll("[^0-9]", ""));
                } catch (NumberFormatException ignored) {
                    latestPart = 0;
                }
            }

            if (latestPart > currentPart) {
                return true;
            } else if (currentPart > latestPart) {
                return false;
            }
        }
        return false;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public String getLatestVersion() {
        // Falls back to the local version when no release has been found, so callers never receive
        // null from here.
        return latestVersion != null ? latestVersion : currentVersion;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public boolean isChecked() {
        // True only after a lookup produced a version string, whether or not that version is
        // newer.
        return checked;
    }
}
