/*
 * Answers configuration queries from a ConfigurationHolder whose "default" entry is the base and
 * whose other entries, keyed by country, are laid over it. Country lookups build a merged result
 * on each call: properties take the default's keys that the country lacks, and preferences are
 * merged through ConfigurationFactory.copyOverlay. Data sources come from the holder's resolved
 * list, which the constructor has holder.build() fill once.
 */
package org.li.addressing.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.li.addressing.configuration.model.Configuration;
import org.li.addressing.configuration.model.ConfigurationHolder;
import org.li.addressing.v1.Preferences;

public class AddressingConfigurationImpl implements AddressingConfiguration, Serializable {

    /**
     * Holds the result of holder.build(), which may not be the instance the caller passed in.
     */
    private ConfigurationHolder holder;

    public AddressingConfigurationImpl(ConfigurationHolder holder) {
        Objects.requireNonNull(holder, "ConfigurationHolder must not be null");
        // The configured data source entries are resolved here, once: build() appends them to the
        // resolved list each time it runs.
        this.holder = holder.build();
    }

    @Override
    public Map<String, String> getConfiguration() {
        Configuration configuration = holder.getConfig().get("default");

        return configuration.getProperties();
    }

    @Override
    public Map<String, String> getConfiguration(String country) {
        Configuration configuration = holder.getConfig().get(country);
        Map<String, String> settings = new HashMap<>();
        if (configuration != null && configuration.getProperties() != null) {
            settings.putAll(configuration.getProperties());
        }
        //  overlay defaults
        if (holder.getConfig().get("default") != null && holder.getConfig().get("default").getProperties() != null) {
            for(Map.Entry<String,String> entry : holder.getConfig().get("default").getProperties().entrySet()) {
                if (!settings.containsKey(entry.getKey())) {
                    settings.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return settings;
    }

    /**
     * The country's preferences overlaid on the default ones; an unknown country gives the
     * default ones.
     */
    @Override
    public Preferences getPreferences(String country) {
        Configuration configuration = holder.getConfig().get(country);
        if (configuration == null || configuration.getPreferences() == null) {
            return getPreferences();
        }
        // Fields the country sets win; each field it leaves null comes from the defaults.
        return ConfigurationFactory.copyOverlay(configuration.getPreferences(), getPreferences());
    }

    @Override
    public Preferences getPreferences() {
        return holder.getConfig().get("default").getPreferences();
    }

    @Override
    public List<DataSource> getDataSources() {
        // A fresh list on each call, so callers may change it without touching the holder.
        List<DataSource> dataSources = new ArrayList<>();
        // null entries are dropped.
        if (holder.getDataSourcesResolved() != null) {
            holder.getDataSourcesResolved().forEach(x -> {if (x != null) dataSources.add(x);});
        }
        return dataSources;
    }

}
