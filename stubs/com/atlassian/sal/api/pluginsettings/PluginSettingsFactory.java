// Stand-in for SAL's PluginSettingsFactory: only the member the plug-in calls.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {

    PluginSettings createGlobalSettings();
}
