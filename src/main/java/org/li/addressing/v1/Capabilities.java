/*
 * Serializable description of what an addressing implementation supports: feature descriptions
 * nested under two string-keyed map levels, extra address fields, countries keyed by string, and
 * providers as string maps.
 */
package org.li.addressing.v1;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.li.addressing.v1.model.CountryField;
import org.li.addressing.v1.model.DataField;
import org.li.addressing.v1.model.FeatureDescription;

public interface Capabilities extends Serializable {

    Map<String,Map<String, List<FeatureDescription>>> getFeatures();

    List<DataField> getAdditionalAddressFields();

    Map<String,CountryField> getCountries();

    List<Map<String,String>> getProviders();

}
