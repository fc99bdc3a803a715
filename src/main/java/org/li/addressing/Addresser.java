/*
 * Routes each addressing call to one of several delegate addressers, each built from a factory and
 * stored under the factory's label in registration order. The constructor asks each factory whose
 * label has not been seen yet for a delegate built from the shared configuration. Each operation
 * calls resolve with one feature. If the preferences name a factory label, that delegate must
 * exist and list the feature. Otherwise the first delegate in insertion order that lists the
 * feature is used. capabilities merges every delegate's capabilities into a CombinedCapabilities,
 * and close closes each delegate.
 */
package org.li.addressing;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.li.addressing.common.Feature;
import org.li.addressing.common.Features;
import org.li.addressing.configuration.AddressingConfiguration;
import org.li.addressing.v1.AddressingException;
import org.li.addressing.v1.Capabilities;
import org.li.addressing.v1.FactoryDescription;
import org.li.addressing.v1.LookupType;
import org.li.addressing.v1.Preferences;
import org.li.addressing.v1.factory.AddressFactory;
import org.li.addressing.v1.model.KeyValue;
import org.li.addressing.v1.model.RequestAddress;
import org.li.addressing.v1.model.Response;
import org.li.addressing.v1.model.Status;

public class Addresser implements org.li.addressing.v1.factory.Addresser {

    /**
     * Maps each label to its delegate; LinkedHashMap keeps factory order, which decides which
     * delegate resolve picks when no label is requested.
     */
    Map<String, org.li.addressing.v1.factory.Addresser> addressers;

    /**
     * Only a null list is rejected; the configuration is passed on unchecked to every factory.
     */
    public Addresser(List<AddressFactory> addressFactories, AddressingConfiguration configuration) throws AddressingException {
        Objects.requireNonNull(addressFactories, "address factories list must not be null");
        addressers = new LinkedHashMap<>();
        for (AddressFactory factory : addressFactories) {
            // The first factory with a given label wins; for factories labelled A, B, A only two
            // delegates are built, and the second A's getAddresser is never called.
            if (!addressers.containsKey(factory.label())) {
                org.li.addressing.v1.factory.Addresser addresser = factory.getAddresser(configuration);
                addressers.put(factory.label(), addresser);
            }
        }
    }

    @Override
    public Response verify(RequestAddress address, Preferences preferences) throws AddressingException {
        org.li.addressing.v1.factory.Addresser geocoder = resolve(preferences, Features.VERIFY);
        return geocoder.verify(address, preferences);
    }

    @Override
    public Response geocode(RequestAddress address, Preferences preferences) throws AddressingException {
        org.li.addressing.v1.factory.Addresser geocoder = resolve(preferences, Features.GEOCODE);
        return geocoder.geocode(address, preferences);

    }

    @Override
    public Response parse(RequestAddress address, Preferences preferences) throws AddressingException {
         org.li.addressing.v1.factory.Addresser geocoder = resolve(preferences, Features.PARSE);
        return geocoder.parse(address, preferences);
    }

    @Override
    public Response interactive(RequestAddress address, Preferences preferences) throws AddressingException {
        // The delegate is chosen by the PARSE feature, the same test parse uses.
        org.li.addressing.v1.factory.Addresser geocoder = resolve(preferences, Features.PARSE);
        return geocoder.interactive(address, preferences);
    }

    @Override
    public Response lookup(LookupType type, Preferences preferences, KeyValue key) throws AddressingException {
        // The delegate is chosen by the PARSE feature; the lookup type plays no part in the
        // choice.
        org.li.addressing.v1.factory.Addresser geocoder = resolve(preferences, Features.PARSE);
        return geocoder.lookup(type, preferences, key);
    }

    @Override
    public Response reverseGeocode(Double x, Double y, Preferences preferences) throws AddressingException {
        org.li.addressing.v1.factory.Addresser geocoder = resolve(preferences, Features.REVERSE_GEOCODE);
        return geocoder.reverseGeocode(x, y, preferences);
    }

    @Override
    public Response address(List<Feature> feature, RequestAddress address, Preferences preferences)
            throws AddressingException {
        // Selection is by GEOCODE alone; the feature list is only passed on to the chosen
        // delegate.
        org.li.addressing.v1.factory.Addresser geocoder = resolve(preferences, Features.GEOCODE);
        return geocoder.address(feature, address, preferences);
    }

    @Override
    public Capabilities capabilities() throws AddressingException {
        // Keyed by label in a HashMap, so merge order in CombinedCapabilities follows hash order,
        // not factory order.
        Map<String, Capabilities> res = new HashMap<>();
        if (addressers != null && addressers.size() > 0) {
            for (Map.Entry<String, org.li.addressing.v1.factory.Addresser> addresserEntry : addressers.entrySet()) {
                res.put(addresserEntry.getKey(), addresserEntry.getValue().capabilities());
            }
        }
        // With no delegates the map is empty and an empty combined result is returned instead of
        // an exception.
        return new CombinedCapabilities(res);
    }

    /**
     * Throws INVALID_CONFIGURATION when there are no delegates and INVALID_REQUEST when the named
     * or any delegate lacks the feature; a delegate whose features() is null never matches.
     */
    private org.li.addressing.v1.factory.Addresser resolve(Preferences preferences, Feature feature)
            throws AddressingException {

        if (addressers == null || addressers.size() == 0) {
            throw new AddressingException(Status.INVALID_CONFIGURATION, "No address factories available.");
        } else {
            org.li.addressing.v1.factory.Addresser geocoder = null;

            if (preferences != null) {
                FactoryDescription description = preferences.getFactoryDescription();
                // A null description or a null or empty label falls through to the first-match
                // search below.
                if (description != null && StringUtils.isNotEmpty(description.getLabel())) {
                    for (String label : addressers.keySet()) {
                        // Exact, case-sensitive match on the label.
                        if (label.equals(description.getLabel())) {
                            geocoder = addressers.get(label);
                            break;
                        }
                    }
                    if (geocoder == null) {
                        throw new AddressingException(Status.INVALID_REQUEST,
                                "No address factory available with name: " + description.getLabel());
                    } else if (geocoder.features() != null && geocoder.features().contains(feature)) {
                        return geocoder;
                    }
                    throw new AddressingException(Status.INVALID_REQUEST,
                            "Requested feature is not supported by:" + description.getLabel());
                }
            }

            // Example: delegates A (GEOCODE) then B (GEOCODE, VERIFY) with no label requested:
            // VERIFY resolves to B, and GEOCODE resolves to A because it comes first.
            for (org.li.addressing.v1.factory.Addresser addresser : addressers.values()) {
                if (addresser.features() != null && addresser.features().contains(feature)) {
                    return addresser;
                }
            }
            throw new AddressingException(Status.INVALID_REQUEST, "Requested feature is not supported");
        }
    }

    @Override
    public void close() throws Exception {
        if (addressers != null) {
            // Null entries are skipped; an exception from one close propagates and the remaining
            // delegates are not closed.
            for (org.li.addressing.v1.factory.Addresser addressing : addressers.values()) {
                if (addressing != null) {
                    addressing.close();
                }
            }
        }
    }

    @Override
    public List<Feature> features() {
        return null;
    }
}
