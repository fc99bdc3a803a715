/*
 * Merges the capabilities of several providers into one DefaultCapabilities at construction; the
 * getters then just return the merged collections. Features are merged by feature name, then by
 * country. The first provider's country map is taken as is, and later providers' description lists
 * are appended to it. Additional fields are deduplicated with equals, a country entry from a later
 * provider replaces an earlier one with the same key, and provider entries are concatenated.
 */
package org.li.addressing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.li.addressing.v1.Capabilities;
import org.li.addressing.v1.model.CountryField;
import org.li.addressing.v1.model.DataField;
import org.li.addressing.v1.model.DefaultCapabilities;
import org.li.addressing.v1.model.FeatureDescription;

public class CombinedCapabilities implements Capabilities {

    /**
     * Merged result, built once in the constructor and never recomputed.
     */
    Capabilities capabilities;

    public CombinedCapabilities(Map<String, Capabilities> capabilitiesMap) {
        Objects.requireNonNull(capabilitiesMap, "capabilitiesMap must not be null");
        DefaultCapabilities capabilities = new DefaultCapabilities();
        // Every collection starts empty, so the getters never return null and the merge can always
        // add to it.
        capabilities.setFeatures(new HashMap<String, Map<String, List<FeatureDescription>>>());
        capabilities.setAdditionalAddressFields(new ArrayList<DataField>());
        capabilities.setCountries(new HashMap<String, CountryField>());
        capabilities.setProviders(new ArrayList<Map<String, String>>());

        // Each map value must be non-null; a null Capabilities value throws NullPointerException
        // on the calls below.
        for(Map.Entry<String,Capabilities> capabilitiesEntry: capabilitiesMap.entrySet()) {
            Capabilities providerCapabilities = capabilitiesEntry.getValue();

            if (providerCapabilities.getFeatures() != null) {
                for (Map.Entry<String, Map<String, List<FeatureDescription>>> entry : providerCapabilities.getFeatures().entrySet()) {
                    String feature = entry.getKey();
                    Map<String, List<FeatureDescription>> descriptionsByCountry = entry.getValue();
                    if (descriptionsByCountry != null) {
                        Map<String, List<FeatureDescription>> features = capabilities.getFeatures().get(feature);
                        if (features == null) {
                            // The provider's own map is stored, not copied, so later providers'
                            // country lists are added into this same map object.
                            capabilities.getFeatures().put(feature, descriptionsByCountry);
                        } else {

                            for (Map.Entry<String, List<FeatureDescription>> c : descriptionsByCountry.entrySet()) {
                                String country = c.getKey();
                                List<FeatureDescription> descriptions = c.getValue();
                                if (descriptions != null) {
                                    List<FeatureDescription> descriptionList = features.get(country);
                                    if (descriptionList == null) {
                                        features.put(country, descriptions);
                                    } else {
                                        // Example: provider A has GEOCODE→US→[d1] and provider B
                                        // has GEOCODE→US→[d2]; the result is GEOCODE→US→[d1, d2],
                                        // in the caller map's iteration order.
                                        descriptionList.addAll(descriptions);
                                        features.put(country, descriptionList);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (providerCapabilities.getAdditionalAddressFields() != null) {
                for (DataField dataField : providerCapabilities.getAdditionalAddressFields()) {
                   // contains relies on DataField.equals and scans the list, so a field reported
                   // by two providers appears once.
                   if (!capabilities.getAdditionalAddressFields().contains(dataField)) {
                       capabilities.getAdditionalAddressFields().add(dataField);
                   }
                }
            }

            if (providerCapabilities.getCountries() != null) {
                for (Map.Entry<String, CountryField> entry : providerCapabilities.getCountries().entrySet()) {
                    // If two providers report the same country key, the one iterated later wins.
                    capabilities.getCountries().put(entry.getKey(), entry.getValue());
                }
            }

            if (providerCapabilities.getProviders() != null ) {
                // No deduplication here, so a provider map reported twice appears twice.
                capabilities.getProviders().addAll(providerCapabilities.getProviders());
            }
        }

        this.capabilities = capabilities;
    }

    @Override
    public Map<String, Map<String, List<FeatureDescription>>> getFeatures() {
        return capabilities.getFeatures();
    }

    @Override
    public List<DataField> getAdditionalAddressFields() {
        return capabilities.getAdditionalAddressFields();
    }

    @Override
    public Map<String, CountryField> getCountries() {
        return capabilities.getCountries();
    }

    @Override
    public List<Map<String, String>> getProviders() {
        return capabilities.getProviders();
    }
}
