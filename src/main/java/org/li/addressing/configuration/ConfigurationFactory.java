/*
 * Loads ConfigurationHolder objects from YAML files with Jackson and merges holders,
 * configurations and preferences in layers. The overlay methods build new objects rather than
 * setting fields on their arguments: each starts from a copy of the from side and fills or
 * replaces parts from the to side. Which side wins depends on the part. In preferences and
 * distances a non-null value from from is kept, while in string maps merged by copyOnlyMissing,
 * to's entry replaces from's entry with the same key. AddressingConfigurationBuilder uses
 * copyOverLay to stack builder values, the classpath file and the resources file.
 */
package org.li.addressing.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.li.addressing.configuration.model.Configuration;
import org.li.addressing.configuration.model.ConfigurationHolder;
import org.li.addressing.v1.AddressingException;
import org.li.addressing.v1.Preferences;
import org.li.addressing.v1.model.DefaultPreferences;
import org.li.addressing.v1.model.Distance;
import org.li.addressing.v1.model.DistanceUnit;
import org.li.addressing.v1.model.Status;

public class ConfigurationFactory {

    /**
     * Reads the file as UTF-8; any read or parse failure becomes INVALID_CONFIGURATION with the
     * original as cause.
     */
    public static ConfigurationHolder configurationHolder(Path path) throws AddressingException {
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        try(BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)){
            return mapper.readValue(reader, ConfigurationHolder.class);
        } catch (IOException e) {
            throw new AddressingException(Status.INVALID_CONFIGURATION, e.getMessage(), e);
        }
    }

    /**
     * Same parse as configurationHolder, wrapped in AddressingConfigurationImpl, whose constructor
     * also resolves the data sources.
     */
    public static AddressingConfiguration fromFile(Path path) throws AddressingException {
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());

        try(BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)){
            ConfigurationHolder holder = mapper.readValue(reader, ConfigurationHolder.class);
            return new AddressingConfigurationImpl(holder);
        } catch (IOException e) {
            throw new AddressingException(Status.INVALID_CONFIGURATION, e.getMessage(), e);
        }
    }

    /**
     * Overlay preferences.
     * @param from "overrides"
     * @param to defaults
     * @return new instance of Preferences - the effective
     */
    public static Preferences copyOverlay(Preferences from, Preferences to) {
        // With no defaults, the result is a copy of from, or a fresh DefaultPreferences when from
        // is null too.
        if (to == null) {
            if (from != null) {
                return new DefaultPreferences(from);
            }

            return new DefaultPreferences();
        }

        // Starts from a copy of the overrides; each field left null is taken from to below, and
        // nested values are merged rather than replaced.
        DefaultPreferences preferences = new DefaultPreferences(from);

        if (preferences.getCustomPreferences() == null) {
            preferences.setCustomPreferences(to.getCustomPreferences());
        } else {
            // For custom preferences, to's map keeps its entries and from adds only the keys to
            // lacks.
            preferences.setCustomPreferences(copyOnlyMissing(from.getCustomPreferences(), to.getCustomPreferences()));
        }
        if (preferences.getClientCoordSysName() == null) {
            preferences.setClientCoordSysName(to.getClientCoordSysName());
        }
        if (preferences.getClientLocale() == null) {
            preferences.setClientLocale(to.getClientLocale());
        }
        if (preferences.getCornerOffset() == null) {
            preferences.setCornerOffset(to.getCornerOffset());
        } else {
            // Offsets and distance are merged part by part: a null value or unit in from is filled
            // in from to.
            preferences.setCornerOffset(copyOnlyMissing(from.getCornerOffset(), to.getCornerOffset()));
        }
        if (preferences.getStreetOffset() == null) {
            preferences.setStreetOffset(to.getStreetOffset());
        } else {
            preferences.setStreetOffset(copyOnlyMissing(from.getStreetOffset(), to.getStreetOffset()));
        }
        if (preferences.getDistance() == null) {
            preferences.setDistance(to.getDistance());
        } else {
            preferences.setDistance(copyOnlyMissing(from.getDistance(), to.getDistance()));
        }
        if (preferences.getMaxResults() == null) {
            preferences.setMaxResults(to.getMaxResults());
        }

        if (preferences.getFactoryDescription() == null) {
            preferences.setFactoryDescription(to.getFactoryDescription());
        }
        if (preferences.isReturnAllInfo() == null) {
            preferences.setReturnAllInfo(to.isReturnAllInfo());
        }
        if (preferences.isFallbackToPostal() == null) {
            preferences.setFallbackToPostal(to.isFallbackToPostal());
        }
        if (preferences.isFallbackToGeographic() == null) {
            preferences.setFallbackToGeographic(to.isFallbackToGeographic());
        }
        if (preferences.getMatchMode() == null) {
            preferences.setMatchMode(to.getMatchMode());
        }
        if (preferences.getOriginXY() == null) {
            preferences.setOriginXY(to.getOriginXY());
        }

        return preferences;
    }

    /**
     * Value and unit are each taken from from unless null. E.g. from (5.0, no unit) with to (2.0,
     * unit U) gives (5.0, U). With no to, from is returned as it is.
     */
    private static Distance copyOnlyMissing(Distance from, Distance to) {
        if (to == null) {
            return from;
        }
        Double val;
        if (from.getValue() == null) {
            val = to.getValue();
        } else {
            val = from.getValue();
        }
        DistanceUnit distanceUnit;
        if (from.getDistanceUnit() == null) {
            distanceUnit = to.getDistanceUnit();
        } else {
            distanceUnit = from.getDistanceUnit();
        }
        return new Distance(val, distanceUnit);
    }

    /**
     * The result starts as a copy of to, and an entry of from is added only if its key is absent,
     * so to's value wins on a shared key. E.g. from {a=1, b=2} with to {a=9} gives {a=9, b=2}.
     * With no to, from itself is returned; a null from adds nothing.
     */
    public static Map<String, String> copyOnlyMissing(Map<String, String> from, Map<String, String> to) {
        if (to == null) {
            return from;
        }
        if (from == null) {
            from = Collections.emptyMap();
        }
        Map<String, String> result = new HashMap<>(to);
        for(Map.Entry<String, String> entry : from.entrySet()) {
            if (!result.containsKey(entry.getKey())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * Clones from and merges to into it: properties through copyOnlyMissing, where to wins on
     * shared keys, and preferences through copyOverlay, where from's non-null fields win. A null
     * side gives a clone of the other side, and two nulls give null.
     */
    public static Configuration overLayConfiguration(Configuration from, Configuration to) {
        Configuration configuration = null;
        if (from != null) {
            configuration = clone(from);
        }
        if (to != null) {
            if (configuration == null) {
                configuration = clone(to);
            } else {
                configuration.setProperties(copyOnlyMissing(configuration.getProperties(), to.getProperties()));
                //  this code assumes configuration.getPreferences is never null.
                configuration.setPreferences(copyOverlay(configuration.getPreferences(), to.getPreferences()));
            }
        }
        return configuration;
    }

    /**
     * Copies preferences and properties into new objects and replaces a null part with an empty
     * default, so the result never has null preferences or properties.
     */
    private static Configuration clone(Configuration from) {
        Preferences preferences;
        if (from.getPreferences() != null) {
            preferences = new DefaultPreferences(from.getPreferences());
        } else {
            preferences = new DefaultPreferences();
        }
        Map<String, String> properties;
        if (from.getProperties() != null) {
            properties = new HashMap<>(from.getProperties());
        } else {
            properties = new HashMap<>();
        }
        Configuration configuration = new Configuration();
        configuration.setPreferences(preferences);
        configuration.setProperties(properties);
        return configuration;
    }

    /**
     * Starts from a clone of from. A non-empty data source list in to replaces from's, while
     * from's resolved list is kept. A config name in both is merged by overLayConfiguration, a
     * name only in to is cloned in, and a name only in from stays; a null side gives a clone of
     * the other.
     */
    public static ConfigurationHolder copyOverLay(ConfigurationHolder from, ConfigurationHolder to) {
        ConfigurationHolder holder = null;
        if (from != null) {
            holder = clone(from);
        }
        if (to != null) {
            if (holder == null) {
                holder = clone(to);
            } else {
                if (to.getDataSources() != null && to.getDataSources().size() > 0) {
                    holder.setDataSources(to.getDataSources());
                }
                if (to.getConfig() != null) {
                    // The merged map starts from from's (cloned) entries: each entry of to is
                    // overlaid on the same-named entry or added, and a name found only in from is
                    // kept. When to has no config map, from's map is kept.
                    Map<String, Configuration> configurationMap = holder.getConfig() != null ? holder.getConfig() : new HashMap<>();
                    for (String configName : to.getConfig().keySet()) {
                        if (holder.getConfig() != null) {
                            Configuration configuration = holder.getConfig().get(configName);
                            if (configuration != null) {
                                configurationMap.put(configName, overLayConfiguration(configuration, to.getConfig().get(configName)));
                            } else {
                                configurationMap.put(configName, clone(to.getConfig().get(configName)));
                            }
                        } else {
                            configurationMap.put(configName, clone(to.getConfig().get(configName)));
                        }
                    }
                    holder.setConfig(configurationMap);
                }
            }
        }
        return holder;
    }

    /**
     * Config entries are cloned one by one, and the resolved list is copied into a new list
     * holding the same elements; null parts stay null.
     */
    private static ConfigurationHolder clone(ConfigurationHolder from) {
        ConfigurationHolder holder = null;
        if (from != null) {
            holder = new ConfigurationHolder();
            if (from.getConfig() != null) {
                Map<String, Configuration> configurationMap = new HashMap<>();
                for (String configName : from.getConfig().keySet()) {
                    configurationMap.put(configName, clone(from.getConfig().get(configName)));
                }
                holder.setConfig(configurationMap);
            }
            if (from.getDataSourcesResolved() != null) {
                List<DataSource> dataSources = new ArrayList<>(from.getDataSourcesResolved());
                holder.setDataSourcesResolved(dataSources);
            }
            if (from.getDataSources() != null) {
                holder.setDataSources(from.getDataSources());
            }
        }
        return holder;
    }

}
