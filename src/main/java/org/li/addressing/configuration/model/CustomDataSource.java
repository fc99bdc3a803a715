/*
 * Settings of an engine-managed data source: one mutable text path. Equality and hash code come
 * from that path alone, so two settings objects with the same text are interchangeable as map
 * keys.
 */
package org.li.addressing.configuration.model;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.li.addressing.configuration.DataSourceConfiguration;

/**
 * Settings of a data source kept by its own engine: the path of its data folder.
 */
public class CustomDataSource implements DataSourceConfiguration {

    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Compares raw text, so "data" and "./data" are different settings even when they name the
        // same folder.
        return new EqualsBuilder().append(path, ((CustomDataSource) o).path).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(path).toHashCode();
    }
}
