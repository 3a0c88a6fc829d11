/*
 * Reports whether the plugin's license is usable, as seen by the injected UPM
 * PluginLicenseManager. The admin and config servlets call isValid to put a license flag into
 * their page context.
 */
package com.zensavia.confluence.tokens.security;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class LicenseManager {
    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    @Inject
    public LicenseManager(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    public boolean isValid() {
        boolean isValid = false;
        Option<PluginLicense> license = pluginLicenseManager.getLicense();
        // A missing license leaves the result false. A present license counts as valid only when
        // it carries no error.
        if (license.isDefined()) {
            isValid = !license.get().getError().isDefined();
        }
        return isValid;
    }
}
