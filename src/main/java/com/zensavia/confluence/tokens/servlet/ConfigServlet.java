/*
 * Serves the configuration page the same way the admin page is served. A GET from a Confluence
 * administrator renders configPage.vm with the license flag and the site base URL, and other users
 * get a 403. Each request passes through the permission check, then the license lookup, context
 * building and rendering into the response writer. Errors are logged rather than thrown.
 */
package com.zensavia.confluence.tokens.servlet;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.zensavia.confluence.tokens.security.LicenseManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class ConfigServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(ConfigServlet.class);
    private static final String PLUGIN_STORAGE_KEY = "com.zensavia.confluence.tokens";
    /**
     * Resolves to "com.zensavia.confluence.tokens.enablepasswordauth", which is PLUGIN_STORAGE_KEY
     * with a suffix appended.
     */
    private static final String ENABLE_PASS_AUTH_KEY = PLUGIN_STORAGE_KEY + ".enablepasswordauth";
    private static final String VELOCITY_TEMPLATE = "view/configPage.vm";

    @ComponentImport
    private final TemplateRenderer templateRenderer;

    @ComponentImport
    private final SettingsManager settingsManager;

    @ComponentImport
    private final PermissionManager permissionManager;

    private final LicenseManager licenseManager;

    @Inject
    public ConfigServlet(TemplateRenderer templateRenderer,
                         PermissionManager permissionManager,
                         SettingsManager settingsManager,
                         LicenseManager licenseManager) {
        log.debug("Start of ConfigServlet");
        this.permissionManager = permissionManager;
        this.settingsManager = settingsManager;
        this.templateRenderer = templateRenderer;
        this.licenseManager = licenseManager;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        log.info("ConfigServlet doGet method");
        // Checked before any output so a 403 can still be sent. The early return stops rendering
        // for anyone who is not an administrator.
        if(!isAdmin()) {
            try {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Not enough permission");
            } catch (IOException e) {
                log.error("Unknown error occurred while sending 403 HTTP Status Code", e);
            }
            return;
        }
        Boolean isLicenseValid = licenseManager.isValid();
        // Set before render calls getWriter, so the writer's character encoding is UTF-8.
        resp.setContentType("text/html;charset=utf-8");
        Map<String, Object> context = new HashMap<>();
        context.put("license", isLicenseValid);
        // The base URL comes from Confluence global settings and goes to the template as
        // "baseUrl", next to the "license" flag.
        String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
        context.put("baseUrl", baseUrl);
        try {
            templateRenderer.render(VELOCITY_TEMPLATE, context, resp.getWriter());
        } catch (RenderingException | IOException e) {
            log.error("Unexpected error occurred while rendering template", e);
        }
    }

    private boolean isAdmin() {
        // Uses the user bound to the current request thread.
        return permissionManager.isConfluenceAdministrator(AuthenticatedUserThreadLocal.getUser());
    }
}
