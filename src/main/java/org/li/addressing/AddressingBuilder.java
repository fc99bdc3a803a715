/*
 * Collects factories, requested labels, a configuration and a class-loader choice, then build
 * creates the Addressing instance. On the split path only the explicitly registered factories go
 * to SplitClassLoaderFactory. Otherwise the factories found by ServiceLoader are appended, the
 * list is filtered by the requested labels, sorted by weight and handed to Addresser. Because of
 * this, weight decides which delegate Addresser tries first.
 */
package org.li.addressing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.ServiceLoader;

import org.li.addressing.common.Weighted;
import org.li.addressing.configuration.AddressingConfiguration;
import org.li.addressing.context.classloader.SplitClassLoaderFactory;
import org.li.addressing.v1.Addressing;
import org.li.addressing.v1.AddressingException;
import org.li.addressing.v1.factory.AddressFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddressingBuilder {
    Logger logger = LoggerFactory.getLogger(AddressingBuilder.class);

    List<AddressFactory> addressFactories;
    /**
     * Consulted only in the non-split branch of build; an empty list means every factory is kept.
     */
    List<String> labels;
    AddressingConfiguration configuration;
    /**
     * Defaults to the split class loader path; withSplitClassLoader(false) switches to the current
     * class loader.
     */
    private boolean splitClassLoader = true;

    public AddressingBuilder() {
        addressFactories = new ArrayList<>();
        labels = new ArrayList<>();
    }

    public AddressingBuilder withConfiguration(AddressingConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    /**
     * Registered factories sit ahead of discovered ones until sorting; duplicates are not checked
     * here, because Addresser keeps only the first per label.
     */
    public AddressingBuilder register(AddressFactory factory) {
        Objects.requireNonNull(factory, "factory instance must not be null");
        addressFactories.add(factory);
        return this;
    }

    public AddressingBuilder withFactory(String label) {
        // Only null is rejected; the label must equal a factory's label() exactly to keep that
        // factory.
        Objects.requireNonNull(label, "label for factory must not be empty");

        labels.add(label);
        return this;
    }

    public AddressingBuilder withSplitClassLoader(boolean value) {
        splitClassLoader = value;
        return this;
    }

    public Addressing build() throws AddressingException {

        if (splitClassLoader) {
            return (new SplitClassLoaderFactory(addressFactories)).getAddresser(configuration);
        } else {
            // Appends to the builder's own list, so discovered factories join those passed to
            // register.
            addressFactories.addAll(findAddressFactoriesInClassLoader());
            logger.debug("Found " + addressFactories.size() + " AddressFactory implementations...");

            if (labels.size() > 0) {
                // keep only the factories whose label was requested
                Iterator<AddressFactory> factoryIterator = addressFactories.iterator();
                while (factoryIterator.hasNext()) {
                    AddressFactory factory = factoryIterator.next();
                    if (!labels.contains(factory.label())) {
                        factoryIterator.remove();
                    }
                }
            }

            // sort address factories by weight.
            Collections.sort(addressFactories, new Weighted.WeightedComparator());
            return new Addresser(addressFactories, configuration);
        }

    }

    private List<AddressFactory> findAddressFactoriesInClassLoader() {
        // ServiceLoader instantiates each provider lazily as the iterator advances, using the
        // thread context class loader.
        Iterator<AddressFactory> providerIterator = ServiceLoader.load(AddressFactory.class).iterator();
        List<AddressFactory> addressFactories = new ArrayList<>();
        while (providerIterator.hasNext()) {
            addressFactories.add(providerIterator.next());
        }
        return addressFactories;
    }

}
