package org.li.addressing.configuration;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.Map;

import org.li.addressing.v1.AddressingException;

/**
 * Extends Serializable, so implementations need serializable fields for their instances to
 * serialize.
 */
public interface DataSource extends Serializable {

    /**
     * Initialize the data source based on the provided configuration
     *
     * @param configuration configuration
     * @throws AddressingException AddressingException
     */
    void initialize(Map<String, String> configuration) throws AddressingException;

    /**
     * Will return Path to the directory where the data files are located for the data source requested.
     *
     * @return path to the data directory
     * @throws AddressingException AddressingException
     */
    Path dataLocation() throws AddressingException;
}
