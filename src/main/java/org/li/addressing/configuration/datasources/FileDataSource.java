package org.li.addressing.configuration.datasources;

import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;

import org.li.addressing.configuration.DataSource;

/**
 * A data source that is a folder already laid out; there is nothing to prepare.
 */
public class FileDataSource implements DataSource {

    private final org.li.addressing.configuration.model.FileDataSource settings;

    public FileDataSource(org.li.addressing.configuration.model.FileDataSource settings) {
        this.settings = Objects.requireNonNull(settings, "file data source settings must not be null");
    }

    @Override
    public void initialize(Map<String, String> configuration) {
    }

    @Override
    public Path dataLocation() {
        return settings.getPath();
    }
}
