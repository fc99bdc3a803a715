/*
 * One configuration entry that may carry a file, SPD or custom data source configuration, for
 * ConfigurationHolder.build to turn into a runtime source. Nothing here enforces that only one is
 * set, and build takes SPD first, then file, then custom. Equality, hashing and toString cover all
 * three fields.
 */
package org.li.addressing.configuration.model;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class DataSources implements Serializable {
    /**
     * Package-private, so code in this package can read these fields directly; a null field means
     * that kind of source is absent from the entry.
     */
    FileDataSource fileDataSource;
    SpdDataSource spdDataSource;
    CustomDataSource customDataSource;

    public FileDataSource getFileDataSource() {
        return fileDataSource;
    }

    public void setFileDataSource(FileDataSource fileDataSource) {
        this.fileDataSource = fileDataSource;
    }

    public SpdDataSource getSpdDataSource() {
        return spdDataSource;
    }

    public void setSpdDataSource(SpdDataSource spdDataSource) {
        this.spdDataSource = spdDataSource;
    }

    public CustomDataSource getCustomDataSource() {
        return customDataSource;
    }

    public void setCustomDataSource(CustomDataSource customDataSource) {
        this.customDataSource = customDataSource;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DataSources that = (DataSources) o;

        // Two entries are equal when each of the three configurations is equal, with null matching
        // null; the class check makes a subclass instance unequal.
        return new EqualsBuilder()
                .append(fileDataSource, that.fileDataSource)
                .append(spdDataSource, that.spdDataSource)
                .append(customDataSource, that.customDataSource)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(fileDataSource)
                .append(spdDataSource)
                .append(customDataSource)
                .toHashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("fileDataSource", fileDataSource)
                .append("spdDataSource", spdDataSource)
                .append("customDataSource", customDataSource)
                .toString();
    }
}
