/*
 * Serializable pairing of a label with per-`Feature` string settings. Jackson type info reads a
 * `"type"` property naming `"factoryDescription"` and defaults to `DefaultFactoryDescription`.
 * `@JsonDeserialize` routes reading through `FactoryDescriptionDeserializer`, which builds a
 * `DefaultFactoryDescription` itself.
 */
package org.li.addressing.v1;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;
import java.util.Map;

import org.li.addressing.common.Feature;
import org.li.addressing.jackson.FactoryDescriptionDeserializer;
import org.li.addressing.v1.model.DefaultFactoryDescription;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, property="type", defaultImpl= DefaultFactoryDescription.class)
@JsonSubTypes(
        { @JsonSubTypes.Type(value=DefaultFactoryDescription.class, name="factoryDescription") }

)
@JsonDeserialize(using = FactoryDescriptionDeserializer.class)
public interface FactoryDescription extends Serializable {

    String getLabel();

    void setLabel(String label);

    // Keys are `Feature` values; the deserializer accepts only `GEOCODE`, `PARSE`, `VERIFY` and
    // `REVERSE_GEOCODE` as JSON keys.
    Map<Feature, String> getFeatureSpecific();

    void setFeatureSpecific(Map<Feature, String> featureSpecific);
}
