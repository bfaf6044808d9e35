/*
 * Stand-in for the Robot host, which can't be had: one entry of the host's parameter dialogs.
 */
package com.draroren.robot.preferences;

/**
 * A preference, one entry of a parameter dialog, such as a script parameter.
 */
public class Preference {

    private final String name;
    private final int type;
    private final String label;
    private final String description;
    private String preferredContainerName;
    private int minValue;
    private boolean acceptEmptyValue;
    private Object defaultValue;
    private boolean mandatory;
    private String hintTitle;
    private String hint;
    private String joinWith;
    private String dependentOption;
    private boolean dependentOptionValue;
    private ComponentManager componentManager;

    /**
     * Creates a preference.
     * @param name the name, such as the script parameter name.
     * @param type the type of the value and of its editor.
     * @param label the label shown beside the editor.
     * @param description the description shown above the editor or null.
     */
    public Preference(String name, int type, String label, String description) {
        this.name = name;
        this.type = type;
        this.label = label;
        this.description = description;
    }

    /** Returns the label shown beside the editor. */
    public String getLabel() {
        return label;
    }

    /** Sets the name of the group of the dialog that shows this preference. */
    public void setPreferredContainerName(String preferredContainerName) {
        this.preferredContainerName = preferredContainerName;
    }

    /** Sets the minimum of a numeric value. */
    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    /** Sets whether an empty value is accepted. */
    public void setAcceptEmptyValue(boolean acceptEmptyValue) {
        this.acceptEmptyValue = acceptEmptyValue;
    }

    /** Sets the default value. */
    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** Sets whether a value is required. */
    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    /** Sets the hint shown for the editor. */
    public void setHint(String title, String hint) {
        this.hintTitle = title;
        this.hint = hint;
    }

    /** Sets the preference that this one is shown on one line with. */
    public void setJoinWith(String joinWith) {
        this.joinWith = joinWith;
    }

    /** Sets the preference whose value enables this one. */
    public void setDependentOption(String dependentOption) {
        this.dependentOption = dependentOption;
    }

    /** Sets the preference that enables this one while it has the given value. */
    public void setDependentOption(String dependentOption, boolean value) {
        this.dependentOption = dependentOption;
        this.dependentOptionValue = value;
    }

    /** Sets the provider of a custom component shown in place of the editor. */
    public void setComponentManager(ComponentManager componentManager) {
        this.componentManager = componentManager;
    }
}
