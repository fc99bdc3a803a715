/*
 * Adapts custom data source settings to the DataSource contract: initialize prepares nothing, and
 * dataLocation turns the settings' text path into a Path on every call.
 */
package org.li.addressing.configuration.datasources;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;

import org.li.addressing.configuration.DataSource;

/**
 * A data source whose folder its engine prepares itself; only the folder is known here.
 */
public class CustomDataSource implements DataSource {

    private final org.li.addressing.configuration.model.CustomDataSource settings;

    public CustomDataSource(org.li.addressing.configuration.model.CustomDataSource settings) {
        // Fails at construction on null settings rather than at the first dataLocation call.
        this.settings = Objects.requireNonNull(settings, "custom data source settings must not be null");
    }

    @Override
    public void initialize(Map<String, String> configuration) {
    }

    @Override
    public Path dataLocation() {
        return Paths.get(settings.getPath());
    }
}
