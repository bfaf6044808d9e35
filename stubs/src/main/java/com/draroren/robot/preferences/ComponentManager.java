/*
 * Stand-in for the Robot host, which can't be had: the interface of custom components of the
 * host's parameter dialogs.
 */
package com.draroren.robot.preferences;

import java.awt.Component;

/**
 * Provides a custom component that a parameter dialog shows for a preference.
 */
public interface ComponentManager {

    /**
     * Returns the component to show for the preference.
     * @param preference the preference.
     * @return the component.
     */
    Component getComponent(Preference preference);
}
