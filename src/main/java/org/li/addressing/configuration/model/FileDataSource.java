package org.li.addressing.configuration.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.li.addressing.configuration.DataSourceConfiguration;
import org.li.addressing.jackson.FileDataSourceDeserializer;

/**
 * Settings of a data source that is a folder, written in the configuration as its path alone. The
 * path is kept as text so that the settings serialize.
 */
@JsonDeserialize(using = FileDataSourceDeserializer.class)
public class FileDataSource implements DataSourceConfiguration {

    private final String path;

    public FileDataSource(Path path) {
        this.path = path.toString();
    }

    public Path getPath() {
        return Paths.get(path);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return new EqualsBuilder().append(path, ((FileDataSource) o).path).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(path).toHashCode();
    }
}
