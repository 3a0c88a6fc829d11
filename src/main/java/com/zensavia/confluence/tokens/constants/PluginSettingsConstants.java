/*
 * Holds the string keys under which the plugin's global settings are stored and read, shared
 * between the plugin's components.
 */
package com.zensavia.confluence.tokens.constants;

public class PluginSettingsConstants {

    /**
     * Every other key starts with this prefix, so all settings sit under one namespace in the
     * settings store.
     */
    public final static String PLUGIN_STORAGE_KEY = "com.zensavia.jira.tokens";
    /**
     * TokenFilter parses the stored value of this key as a boolean string, and when it is true,
     * password logins are refused.
     */
    public final static String ENABLE_PASS_AUTH_KEY = "com.zensavia.jira.tokens.enablepasswordauth";
    public final static String ENABLE_CREATION = "com.zensavia.jira.tokens.enabletokencreation";
    public final static String ENABLE_UNLIMITED_EXPIRATION = "com.zensavia.jira.tokens.enableunlimitedtokens";
    public final static String DEFAULT_EXPIRATION = "com.zensavia.jira.tokens.defaultexpiration";
    public final static String MAX_EXPIRATION = "com.zensavia.jira.tokens.maxexpiration";
    public final static String MAX_TOKENS_PER_USER = "com.zensavia.jira.tokens.maxtokenperuser";
}
