/*
 * Marker type for data source settings. Its Jackson subtype list ties each type name to one of
 * three model classes, so deserialization picks the class by name.
 */
package org.li.addressing.configuration;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.io.Serializable;

import org.li.addressing.configuration.model.CustomDataSource;
import org.li.addressing.configuration.model.FileDataSource;
import org.li.addressing.configuration.model.SpdDataSource;

@JsonSubTypes({
        @JsonSubTypes.Type(value = SpdDataSource.class, name = DataSourceConfiguration.SPD_DATA_SOURCE),
        @JsonSubTypes.Type(value = FileDataSource.class, name = DataSourceConfiguration.FILE_DATA_SOURCE),
        @JsonSubTypes.Type(value = CustomDataSource.class, name = DataSourceConfiguration.CUSTOM_DATA_SOURCE)
})
public interface DataSourceConfiguration extends Serializable {
    // Changing one of these constants changes the type name expected in configuration input.
    String FILE_DATA_SOURCE = "fileDataSource";
    String SPD_DATA_SOURCE = "spdDataSource";
    String CUSTOM_DATA_SOURCE = "customDataSource";
}
