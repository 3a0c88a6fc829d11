/*
 * User-facing REST endpoints for managing the calling user's own tokens, plus license status and
 * server time. Every token operation is scoped to the username from AuthenticatedUserThreadLocal
 * and delegates storage to TokenDAO. Creation reads the global plugin settings written by
 * ConfigREST and enforces the creation switch, the per-user count limit and the expiration rules.
 * It then generates a raw token, stores only its hash via TokenDAO and returns the raw value in
 * the creation response.
 */
package com.zensavia.confluence.tokens.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.zensavia.confluence.tokens.constants.PluginSettingsConstants;
import com.zensavia.confluence.tokens.dto.LabelPassPair;
import com.zensavia.confluence.tokens.dto.TokenBean;
import com.zensavia.confluence.tokens.persistance.Token;
import com.zensavia.confluence.tokens.persistance.TokenDAO;
import com.zensavia.confluence.tokens.security.LicenseManager;
import com.zensavia.confluence.tokens.security.TokensEncryption;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
public class REST {

    private static final Logger log = LoggerFactory.getLogger(REST.class);
    private final TokenDAO tokenDAO;
    private final LicenseManager licenseManager;
    @ComponentImport
    private final PluginSettingsFactory pluginSettingsFactory;

    /**
     * Provides REST endpoint for manage tokens (get/list/delete)
     *
     * @param tokenDAO TokenDAO
     */
    @Inject
    public REST(
            TokenDAO tokenDAO,
            LicenseManager licenseManager,
            PluginSettingsFactory pluginSettingsFactory
    ) {
        this.licenseManager = licenseManager;
        if (log.isDebugEnabled()) {
            log.debug("-------------< REST init >----------------");
        }

        this.tokenDAO = tokenDAO;
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public
    Response getTokens() {
        if (log.isDebugEnabled()) {
            log.debug("GET: /rest/api-tokens/latest/");
        }

        // Lists only the caller's tokens in ID order, each wrapped in a TokenBean.
        Token[] tokens = tokenDAO.getUserTokens(AuthenticatedUserThreadLocal.getUsername());

        List<TokenBean> beans = new ArrayList<>();

        for (Token t : tokens) {
            beans.add(new TokenBean(t));
        }
        return Response.ok(beans).build();
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public
    Response createToken(LabelPassPair labelPassword) {
        PluginSettings settings = pluginSettingsFactory.createGlobalSettings();

        Object enableCreation = settings.get(PluginSettingsConstants.ENABLE_CREATION);

        // An absent setting allows creation; only an explicit false blocks it, matching
        // ConfigREST's default of true.
        if (enableCreation != null && !Boolean.parseBoolean(enableCreation.toString())) {
            return Response.status(Response.Status.FORBIDDEN).entity("Token creation is disable by administrator").build();
        }

        // get max token per user
        Token[] tokens = tokenDAO.getUserTokens(AuthenticatedUserThreadLocal.getUsername());
        Object maxTokensPerUser = settings.get(PluginSettingsConstants.MAX_TOKENS_PER_USER);
        // A missing or zero limit means no limit. With a limit of 5, a user who already has 5
        // tokens gets 403.
        if (maxTokensPerUser != null && Integer.parseInt(maxTokensPerUser.toString()) != 0 && tokens.length >= Integer.parseInt(maxTokensPerUser.toString())) {
            return Response.status(Response.Status.FORBIDDEN).entity("Exceeded maximum amount of token. Please contact your administrator").build();
        }

        Object maxExpiration = settings.get(PluginSettingsConstants.MAX_EXPIRATION);
        Object enableUnlimitedExpiration = settings.get(PluginSettingsConstants.ENABLE_UNLIMITED_EXPIRATION);
        // The expiration rules apply only when unlimited expiration is explicitly turned off. In
        // that case a null expiration is rejected, a value above the configured maximum is lowered
        // to it, and the result must still fall within 1..10000 days. For example, with a maximum
        // of 365 a request for 400 days becomes 365, while 0 is rejected as a bad request.
        if (isUnlimitedExpirationDisabled(enableUnlimitedExpiration)) {
            if (labelPassword.getExpiration() == null)
                return Response.status(Response.Status.BAD_REQUEST).entity("Expiration cannot be null").build();
            else {
                if (maxExpiration != null && isLimitExceeded(labelPassword.getExpiration(), maxExpiration))
                    labelPassword.setExpiration(Integer.parseInt(maxExpiration.toString()));
            }
            // Catches values below 1 or above 10000 days, including negatives, which the maximum
            // clamp never raises.
            if (integerToDate(labelPassword.getExpiration()) == null)
                return Response.status(Response.Status.BAD_REQUEST).entity("Expiration must be between 1 and 10000 days").build();
        }

        if (log.isDebugEnabled()) {
            log.debug("POST: /rest/api-tokens/latest/ label:{}", labelPassword.getLabel());
        }

        // generate pwd
        labelPassword.setPasswordValue(TokensEncryption.generateToken());
        // When unlimited expiration is allowed the days value is not checked here, so a null or
        // out-of-range value yields a null date and the token is stored without expiry.
        Token t = tokenDAO.createToken(labelPassword.getLabel().trim(), AuthenticatedUserThreadLocal.getUsername(),
                labelPassword.getPasswordValue(), integerToDate(labelPassword.getExpiration()));
        if (log.isDebugEnabled()) {
            log.debug("created: {}({})", t.getDescription(), t.getKey());
        }
        labelPassword.setLabel(null); // don't return label
        return Response.ok(labelPassword).build();
    }

    @DELETE
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public
    Response deleteToken(@PathParam("id") String key) {
        log.debug("DELETE: /rest/api-tokens/latest/{}", key);

        // A key owned by another user yields false just like an unknown key, so both answer 404.
        boolean status = tokenDAO.deleteTokenByKey(key, AuthenticatedUserThreadLocal.getUsername());
        if (status) {
            if (log.isDebugEnabled()) {
                log.debug("deleted: {}", key);
            }
            return Response.status(Response.Status.NO_CONTENT).build();
        } else {
            if (log.isDebugEnabled()) {
                log.debug("not found: {}", key);
            }
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @DELETE
    @Path("all")
    @Produces({MediaType.APPLICATION_JSON})
    public
    Response deleteAllToken() {
        if (log.isDebugEnabled()) {
            log.debug("DELETE: /rest/api-tokens/latest/all");
        }
        // Deletes each of the caller's tokens in a separate transaction, so a failure partway
        // leaves earlier deletions in place; the reply is 204 even when the user had no tokens.
        Token[] tokens = tokenDAO.getUserTokens(AuthenticatedUserThreadLocal.getUsername());
        for (Token t : tokens) {
            tokenDAO.deleteToken(t);
            if (log.isDebugEnabled()) {
                log.debug("deleted: {}({})", t.getDescription(), t.getKey());
            }
        }
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @GET
    @Path("license")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getLicenseStatus() {
        // The body is the boolean returned by LicenseManager.isValid.
        return Response.ok(licenseManager.isValid()).build();
    }

    /**
     * This REST method returns current server date time.
     *
     * @return You can expect Date object on output.
     */
    @GET
    @Path("server-time")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getServerTime() {
        return Response.ok(new Date()).build();
    }

    /**
     * Converts a number of days from now into a date; null or values outside 1..10000 give null.
     */
    public Date integerToDate(Integer expirationDays) {
        if (expirationDays == null) {
            log.debug("empty expiration date");
            return null;
        } else if (expirationDays >= 1 && expirationDays <= 10000) {
            // Adds whole calendar days to the current local time and keeps the time of day: 30
            // gives the same clock time 30 days ahead.
            Calendar result = new GregorianCalendar();
            result.add(Calendar.DATE, expirationDays);
            return result.getTime();
        } else {
            log.warn("expiration date could not be less then 1 or more then 10000");
            return null;
        }
    }

    /**
     * True only when the setting exists and parses as false; an absent setting means unlimited
     * expiration is allowed, as in ConfigREST's default.
     */
    private boolean isUnlimitedExpirationDisabled(Object enableUnlimitedExpiration) {
        return enableUnlimitedExpiration != null
                && !Boolean.parseBoolean(enableUnlimitedExpiration.toString());
    }

    /**
     * An unparsable maximum counts as not exceeded, so the requested value is kept unchanged.
     */
    private boolean isLimitExceeded(int currentExpiration, Object maxExpiration) {
        try {
            int maxExp = Integer.parseInt(maxExpiration.toString());
            return currentExpiration > maxExp;
        } catch (NumberFormatException e) {
            return false;
        }
    }

}
