/*
 * Stand-in for the Robot host, which can't be had: the interface of the host's plugins.
 */
package com.draroren.robot.plugin;

import java.util.Date;

/**
 * A plugin of the application.
 */
public interface Plugin {

    /** Returns the plugin code. */
    String getCode();

    /** Returns the name shown to the user. */
    String getDisplayName();

    /** Returns the description of the plugin. */
    String getDescription();

    /** Returns the name of the plugin's vendor. */
    String getVendorName();

    /** Returns the home page of the plugin's vendor. */
    String getVendorHomePage();

    /** Returns the support contact of the plugin. */
    String getSupportContact();

    /** Returns the plugin version as its numbers, for example {0, 6}. */
    int[] getVersion();

    /** Returns the identifier that tells the plugin from all others. */
    String getUniqueId();

    /** Returns the release date of the plugin. */
    Date getDate();

    /** Returns the interface of the application that the plugin implements. */
    Class getImplementedInterface();

    /** Returns whether the application must restart to use the plugin once installed. */
    boolean requiresRestart();

    /** Returns the lowest application version that the plugin works with. */
    int[] getLowestSupportedVersion();

    /** Returns the message shown before the installation or null. */
    String getMessageBeforeInstall();

    /** Returns the message shown after the installation or null. */
    String getMessageAfterInstall();

    /**
     * Checks that the plugins this one depends on are installed.
     * @param manager the plugin manager.
     * @throws DependencyMissingException if a plugin is missing.
     */
    void checkDependencies(PluginManager manager) throws DependencyMissingException;
}
