// Stand-in for Confluence's SettingsManager: only the member the plug-in calls.
package com.atlassian.confluence.setup.settings;

public interface SettingsManager {

    Settings getGlobalSettings();
}
