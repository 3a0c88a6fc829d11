// Stand-in for UPM's PluginLicense: only the member the plug-in calls.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {

    Option<?> getError();
}
