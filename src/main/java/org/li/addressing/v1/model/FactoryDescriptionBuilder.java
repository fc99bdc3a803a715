/*
 * Fluent builder that collects a label and `Feature`-to-string entries, then makes a
 * `DefaultFactoryDescription` from them in `build`. The default `LinkedHashMap` keeps entries in
 * insertion order.
 */
package org.li.addressing.v1.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.li.addressing.common.Feature;
import org.li.addressing.v1.FactoryDescription;

public class FactoryDescriptionBuilder {
    private String label;
    Map<Feature, String> featureStringMap = new LinkedHashMap<Feature, String>();

    public FactoryDescriptionBuilder withLabel(String label){
        this.label = label;
        return this;
    }

    /**
     * Replaces the builder's map with the caller's own object. Later `withFeature` calls write
     * into that caller map, and a null here makes the next `withFeature` throw
     * `NullPointerException`.
     */
    public FactoryDescriptionBuilder withFeatureSpecific(Map<Feature, String> featureSpecific){
        this.featureStringMap = featureSpecific;
        return this;
    }

    public FactoryDescriptionBuilder withFeature(Feature feature, String value){
        // A repeated feature overwrites the earlier value.
        this.featureStringMap.put(feature, value);
        return this;
    }

    /**
     * Passes the builder's current map object, not a copy, so reusing the builder after `build`
     * keeps working on that same map.
     */
    public FactoryDescription build(){
        FactoryDescription description = new DefaultFactoryDescription();
        description.setLabel(this.label);
        description.setFeatureSpecific(this.featureStringMap);
        return description;
    }
}
