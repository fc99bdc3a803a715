/*
 * Configuration bean for an SPD-backed source: the paths to read, how many extractors to use and
 * the path for extracted output. ConfigurationHolder.build passes it to the runtime SPD data
 * source. It defines no equals or hashCode, so DataSources compares these objects by identity, and
 * two beans with the same values are unequal.
 */
package org.li.addressing.configuration.model;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.li.addressing.configuration.DataSourceConfiguration;

public class SpdDataSource implements Serializable, DataSourceConfiguration {
    private List<String> spdPaths;
    /**
     * Holds 0 when never set; nothing here checks the range.
     */
    private int numberOfExtractors;
    private String extractedPath;

    public List<String> getSpdPaths() {
        return spdPaths;
    }

    public void setSpdPaths(List<String> spdPaths) {
        this.spdPaths = spdPaths;
    }

    public String getExtractedPath() {
        return extractedPath;
    }

    public void setExtractedPath(String extractedPath) {
        this.extractedPath = extractedPath;
    }

    public int getNumberOfExtractors() {
        return numberOfExtractors;
    }

    public void setNumberOfExtractors(int numberOfExtractors) {
        this.numberOfExtractors = numberOfExtractors;
    }


    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("spdPaths", spdPaths)
                .append("numberOfExtractors", numberOfExtractors)
                .append("extractedPath", extractedPath)
                .toString();
    }
}
