/*
 * Holds the addressing configuration map and the data source entries as read, and turns those
 * entries into runtime DataSource objects when build is called. Callers fill config and
 * dataSources through the setters, then call build, which appends to dataSourcesResolved and
 * returns the same instance. The @JsonIgnore annotation keeps the resolved list out of JSON.
 * Equality and hashing cover all three fields, so two holders are equal only if their resolved
 * lists are equal too.
 */
package org.li.addressing.configuration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.li.addressing.configuration.DataSource;

public class ConfigurationHolder implements Serializable {

    private Map<String, Configuration> config;
    private List<DataSources> dataSources;
    @JsonIgnore
    private List<DataSource> dataSourcesResolved;

    public Map<String, Configuration> getConfig() {
        return config;
    }

    public void setConfig(Map<String, Configuration> config) {
        this.config = config;
    }

    public List<DataSources> getDataSources() {
        return dataSources;
    }

    public void setDataSources(List<DataSources> dataSources) {
        this.dataSources = dataSources;
    }

    public List<DataSource> getDataSourcesResolved() {
        return dataSourcesResolved;
    }

    public void setDataSourcesResolved(List<DataSource> dataSourcesResolved) {
        this.dataSourcesResolved = dataSourcesResolved;
    }

    /**
     * Resolves each configured data source entry into its runtime data source.
     */
    public ConfigurationHolder build() {
        // Entries are appended to any list already present rather than replacing it, so a second
        // call to build adds every source again.
        if (dataSources != null) {
            if (dataSourcesResolved == null) {
                dataSourcesResolved = new ArrayList<>();
            }
            Iterator<DataSources> iterator = dataSources.iterator();
            while (iterator.hasNext()) {
                // Each entry yields at most one runtime source, checked in the order SPD, file,
                // custom; a null entry, or one with all three unset, adds nothing. For example, an
                // entry holding both an SPD and a file configuration yields only the SPD-backed
                // object.
                DataSources configuration = iterator.next();
                if (configuration != null) {
                    if (configuration.getSpdDataSource() != null) {
                        this.dataSourcesResolved.add(new org.li.addressing.configuration.datasources.SpdDataSource(configuration.getSpdDataSource()));
                        continue;
                    }
                    if (configuration.getFileDataSource() != null) {
                        this.dataSourcesResolved.add(new org.li.addressing.configuration.datasources.FileDataSource(configuration.getFileDataSource()));
                        continue;
                    }
                    if (configuration.getCustomDataSource() != null) {
                        this.dataSourcesResolved.add(new org.li.addressing.configuration.datasources.CustomDataSource(configuration.getCustomDataSource()));
                        continue;
                    }

                }

            }
        }
        // Returning this lets the call be chained directly after the setters.
        return this;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ConfigurationHolder holder = (ConfigurationHolder) o;

        // Compares config, the resolved list and the raw entry list with EqualsBuilder, which
        // treats two nulls as equal; the class check above makes any subclass instance unequal.
        return new EqualsBuilder()
                .append(config, holder.config)
                .append(dataSourcesResolved, holder.dataSourcesResolved)
                .append(dataSources, holder.dataSources)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, seeded with 17 and 37, so equal
        // holders get equal hash codes.
        return new HashCodeBuilder(17, 37)
                .append(config)
                .append(dataSourcesResolved)
                .append(dataSources)
                .toHashCode();
    }

}
