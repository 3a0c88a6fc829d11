/*
 * Serves an admin page. A GET from a Confluence administrator gets the Velocity template rendered
 * as HTML with the license state and the site base URL, and anyone else gets a 403. The
 * constructor only stores the injected services. doGet checks permission first, then reads the
 * license, builds the template context and renders straight into the response writer.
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
public class AdminServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(AdminServlet.class);
    private static final String VELOCITY_TEMPLATE = "view/adminPage.vm";

    @ComponentImport
    private final TemplateRenderer templateRenderer;

    @ComponentImport
    private final PermissionManager permissionManager;

    @ComponentImport
    private final SettingsManager settingsManager;

    private final LicenseManager licenseManager;

    @Inject
    public AdminServlet(TemplateRenderer templateRenderer, SettingsManager settingsManager,
                        PermissionManager permissionManager, LicenseManager licenseManager) {
        log.debug("Start of AdminServlet");
        this.permissionManager = permissionManager;
        this.licenseManager = licenseManager;
        this.templateRenderer = templateRenderer;
        this.settingsManager = settingsManager;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        log.info("AdminServlet doGet method");
        // Permission is checked before anything is written, so sendError can still set the status.
        // The return afterwards keeps the page from rendering under the error.
        if(!isAdmin()) {
            try {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Not enough permission");
            } catch (IOException e) {
                log.error("Unknown error occurred while sending 403 HTTP Status Code", e);
            }
            return;
        }
        Boolean isLicenseValid = licenseManager.isValid();
        // The content type is set before render calls getWriter, so the writer encodes in UTF-8.
        resp.setContentType("text/html;charset=utf-8");
        Map<String, Object> context = new HashMap<>();
        // The template reads the license flag under "license" and the base URL under "baseUrl". A
        // false flag is still put in, not left out.
        context.put("license", isLicenseValid);
        String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
        context.put("baseUrl", baseUrl);
        try {
            templateRenderer.render(VELOCITY_TEMPLATE, context, resp.getWriter());
        } catch (RenderingException | IOException e) {
            log.error("Unexpected error occurred while rendering template", e);
        }
    }

    private boolean isAdmin() {
        // Uses the user that Confluence bound to the current request thread.
        return permissionManager.isConfluenceAdministrator(AuthenticatedUserThreadLocal.getUser());
    }
}
