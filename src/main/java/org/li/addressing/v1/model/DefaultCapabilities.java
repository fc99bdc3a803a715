/*
 * Mutable `Capabilities` bean. Each setter stores the reference it gets and each getter returns
 * that reference. Fields therefore stay null until set, and later changes to a passed map or list
 * show through the getters.
 */
package org.li.addressing.v1.model;

import java.util.List;
import java.util.Map;

import org.li.addressing.v1.Capabilities;

public class DefaultCapabilities implements Capabilities{

    /**
     * Fields are package-private, so code in this package can read or assign them directly,
     * bypassing the setters.
     */
    Map<String,Map<String, List<FeatureDescription>>> features;

    Map<String,CountryField> countries;

    List<Map<String,String>> providers;

    List<DataField> additionalAddressFields;

    @Override
    public Map<String, Map<String, List<FeatureDescription>>> getFeatures() {
        return features;
    }

    @Override
    public List<DataField> getAdditionalAddressFields() {
        return additionalAddressFields;
    }

    @Override
    public Map<String, CountryField> getCountries() {
        return countries;
    }

    @Override
    public List<Map<String, String>> getProviders() {
        return providers;
    }

    /**
     * Setters accept null, which the matching getter then returns.
     */
    public void setFeatures(Map<String, Map<String, List<FeatureDescription>>> features) {
        this.features = features;
    }

    public void setCountries(Map<String, CountryField> countries) {
        this.countries = countries;
    }

    public void setProviders(List<Map<String, String>> providers) {
        this.providers = providers;
    }

    public void setAdditionalAddressFields(List<DataField> additionalAddressFields) {
        this.additionalAddressFields = additionalAddressFields;
    }
}
