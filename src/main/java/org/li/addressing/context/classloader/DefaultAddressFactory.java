/*
 * Builds the top-level addresser from two groups of factories: a list passed in by the caller and
 * the implementations ServiceLoader finds through the thread context class loader. Caller-supplied
 * factories take precedence by label: a discovered factory is added only if no supplied factory
 * shares its non-empty label. The merged list is sorted by weight and handed to the
 * org.li.addressing.Addresser constructor.
 */
package org.li.addressing.context.classloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import org.apache.commons.lang3.StringUtils;
import org.li.addressing.common.Weighted;
import org.li.addressing.configuration.AddressingConfiguration;
import org.li.addressing.v1.AddressingException;
import org.li.addressing.v1.factory.AddressFactory;
import org.li.addressing.v1.factory.Addresser;

public class DefaultAddressFactory implements AddressFactory {

    /**
     * May be null when the list constructor receives null; getAddresser then replaces it with an
     * empty list before use.
     */
    private List<AddressFactory> addressFactories;

    public DefaultAddressFactory() {
        this.addressFactories = new ArrayList<>();
    }

    public DefaultAddressFactory(List<AddressFactory> addressFactories) {
        this.addressFactories = addressFactories;
    }

    @Override
    public String label() {
        return "default";
    }

    @Override
    public Addresser getAddresser(AddressingConfiguration configuration) throws AddressingException {
        if (addressFactories == null) {
            addressFactories = new ArrayList<>();
        }
        List<AddressFactory> fromClassLoader = findAddressFactoriesInClassLoader();
        // Collections.sort is stable, so sorting both lists first fixes the order of equal-weight
        // factories after the final sort. The caller's list is also sorted in place.
        Collections.sort(fromClassLoader, new Weighted.WeightedComparator());
        Collections.sort(addressFactories, new Weighted.WeightedComparator());
        List<AddressFactory> addressFactoriesLocal = new ArrayList<>(addressFactories);
        for (AddressFactory addressFactory : fromClassLoader) {
            // Labels are checked only against the caller's list, so two discovered factories
            // sharing a label both stay.
            if (!exists(addressFactory.label(), addressFactories)) {
                addressFactoriesLocal.add(addressFactory);
            }
        }
        Collections.sort(addressFactoriesLocal, new Weighted.WeightedComparator());
        return new org.li.addressing.Addresser(addressFactoriesLocal, configuration);
    }

    /**
     * Returns true when a factory in the list has exactly this label; a null or empty label never
     * matches, so unlabeled factories are never treated as duplicates.
     */
    private boolean exists(final String label, List<AddressFactory> addressFactories) {
        if (StringUtils.isEmpty(label)) {
            return false;
        }
        if (addressFactories != null) {
            for (AddressFactory addressFactory : addressFactories) {
                if (label.equals(addressFactory.label())) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public int priority() {
        return 100000;
    }

    private List<AddressFactory> findAddressFactoriesInClassLoader() {
        // ServiceLoader.load(Class) searches the thread's context class loader, which
        // SplitClassLoaderFactory sets to its split loader before calling getAddresser. Iterating
        // instantiates each provider, and a provider that cannot be loaded throws
        // ServiceConfigurationError out of this method.
        Iterator<AddressFactory> providerIterator = ServiceLoader.load(AddressFactory.class).iterator();
        List<AddressFactory> addressFactories = new ArrayList<>();
        while (providerIterator.hasNext()) {
            addressFactories.add(providerIterator.next());
        }
        return addressFactories;
    }

}
