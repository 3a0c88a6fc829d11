/*
 * Reads and writes the plugin's global token settings through SAL plugin settings. getConfig
 * returns each stored value, falling back to defaults when a key is absent. setConfig, restricted
 * to administrators, clamps the submitted limits, stores every value as a string and passes the
 * only-tokens flag to TokenFilter. Values are parsed back through toString, so a value stored as a
 * string or as a boxed value reads the same.
 */
package com.zensavia.confluence.tokens.rest;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.zensavia.confluence.tokens.constants.PluginSettingsConstants;
import com.zensavia.confluence.tokens.dto.Config;
import com.zensavia.confluence.tokens.filters.TokenFilter;

import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@SuppressWarnings({"WeakerAccess"})
@Path("/config")
public class ConfigREST {

    @ComponentImport
    private final PluginSettingsFactory pluginSettingsFactory;
    @ComponentImport
    private final PermissionManager permissionManager;

    // These serve as fallbacks in getConfig, and the two maxima are also the upper bounds enforced
    // in setConfig.
    private final static Integer DEFAULT_EXPIRATION = 0;
    private static final Integer MAX_TOKENS_EXPIRATION = 3000;
    private final static Integer MAX_TOKENS_PER_USER = 100;

    @Inject
    public ConfigREST(
            final PluginSettingsFactory pluginSettingsFactory,
            final PermissionManager permissionManager
    ) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.permissionManager = permissionManager;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getConfig() {

        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();

        // Absent keys default to only-tokens off, creation on, unlimited expiration on,
        // recommended expiration 0, max expiration 3000 and 100 tokens per user.
        boolean enableToken = Boolean.parseBoolean(Optional.ofNullable(pluginSettings.get(PluginSettingsConstants.ENABLE_PASS_AUTH_KEY)).orElse(false).toString());
        boolean enableCreation = Boolean.parseBoolean(Optional.ofNullable(pluginSettings.get(PluginSettingsConstants.ENABLE_CREATION)).orElse(true).toString());
        boolean enableUnlimitedExpiration = Boolean.parseBoolean(Optional.ofNullable(pluginSettings.get(PluginSettingsConstants.ENABLE_UNLIMITED_EXPIRATION)).orElse(true).toString());
        int defaultExpiration = Integer.parseInt(Optional.ofNullable(pluginSettings.get(PluginSettingsConstants.DEFAULT_EXPIRATION)).orElse(DEFAULT_EXPIRATION).toString());
        int maxExpiration = Integer.parseInt(Optional.ofNullable(pluginSettings.get(PluginSettingsConstants.MAX_EXPIRATION)).orElse(MAX_TOKENS_EXPIRATION).toString());
        int maxTokensPerUser = Integer.parseInt(Optional.ofNullable(pluginSettings.get(PluginSettingsConstants.MAX_TOKENS_PER_USER)).orElse(MAX_TOKENS_PER_USER).toString());

        Config response = new Config();
        response.setOnlyTokensAllowed(enableToken);
        response.setCreationAllowed(enableCreation);
        response.setUnlimitedExpiration(enableUnlimitedExpiration);
        response.setRecommendedExpiration(defaultExpiration);
        response.setMaxExpiration(maxExpiration);
        response.setMaxTokensPerUser(maxTokensPerUser);

        return Response.ok().entity(response).build();
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response setConfig(Config config) {
        // Non-administrators get 403 before anything is clamped or stored.
        if (!isAdmin()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // cap max expiration
        if (config.getMaxExpiration() > MAX_TOKENS_EXPIRATION) {
            config.setMaxExpiration(MAX_TOKENS_EXPIRATION);
        }

        // cap max token per user
        if (config.getMaxTokensPerUser() > MAX_TOKENS_PER_USER) {
            // Only upper bounds are applied here; zero or negative values are stored as given, and
            // REST treats a per-user limit of 0 as no limit.
            config.setMaxTokensPerUser(MAX_TOKENS_PER_USER);
        }

        // recommended expiration
        if (config.getRecommendedExpiration() > config.getMaxExpiration()) {
            // This runs after the caps so it compares against the capped maximum: max 5000 with
            // recommended 4000 ends as max 3000 and recommended 3000.
            config.setRecommendedExpiration(config.getMaxExpiration());
        }

        // Settings are written one key at a time after clamping, so the stored values match the
        // adjusted config, which is also what the response echoes.
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();

        pluginSettings.put(PluginSettingsConstants.ENABLE_PASS_AUTH_KEY, config.isOnlyTokensAllowed().toString());
        // Hands the new flag to TokenFilter in addition to persisting it.
        TokenFilter.setIsPassAuthKeyEnabled(config.isOnlyTokensAllowed());
        pluginSettings.put(PluginSettingsConstants.ENABLE_CREATION, config.isCreationAllowed().toString());
        pluginSettings.put(PluginSettingsConstants.ENABLE_UNLIMITED_EXPIRATION, config.isUnlimitedExpiration().toString());
        pluginSettings.put(PluginSettingsConstants.DEFAULT_EXPIRATION, config.getRecommendedExpiration().toString());
        pluginSettings.put(PluginSettingsConstants.MAX_EXPIRATION, config.getMaxExpiration().toString());
        pluginSettings.put(PluginSettingsConstants.MAX_TOKENS_PER_USER, config.getMaxTokensPerUser().toString());

        return Response.ok().entity(config).build();
    }

    // Same administrator check as in AdminREST, applied to the thread's current user.
    private boolean isAdmin() {
        return permissionManager.isConfluenceAdministrator(AuthenticatedUserThreadLocal.getUser());
    }

}
