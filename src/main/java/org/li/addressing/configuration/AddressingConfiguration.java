/*
 * Read-only access to addressing settings and preferences, for the default set or for one country,
 * plus the configured data sources.
 */
package org.li.addressing.configuration;

import java.util.List;
import java.util.Map;

import org.li.addressing.v1.Preferences;

public interface AddressingConfiguration {

    Map<String,String> getConfiguration();

    Map<String,String> getConfiguration(String country);

    Preferences getPreferences(String country);

    Preferences getPreferences();

    List<DataSource> getDataSources();


}
