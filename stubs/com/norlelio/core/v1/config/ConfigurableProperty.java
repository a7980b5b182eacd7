// Stand-in for the platform's API (the program that loads this plug-in isn't here).
package com.norlelio.core.v1.config;

public class ConfigurableProperty {

    private final String name;
    private boolean isRequired;
    private String description;
    private String value;
    private boolean isSensitive;

    public ConfigurableProperty(String name) {
        this.name = name;
    }

    public ConfigurableProperty setIsRequired(boolean isRequired) {
        this.isRequired = isRequired;
        return this;
    }

    public ConfigurableProperty setDescription(String description) {
        this.description = description;
        return this;
    }

    public ConfigurableProperty setValue(String value) {
        this.value = value;
        return this;
    }

    public ConfigurableProperty setIsSensitive(boolean isSensitive) {
        this.isSensitive = isSensitive;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
