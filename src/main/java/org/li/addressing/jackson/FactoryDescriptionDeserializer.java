/*
 * Reads a JSON object into a `DefaultFactoryDescription`. The parser's codec reads the whole value
 * as a tree. The `"label"` field becomes the label. Each field of a `"featureSpecific"` object
 * becomes one map entry, with `create` turning the key into a `Feature` and the value's text
 * becoming the string. A null parser, or absent fields, leave the new description as its
 * no-argument constructor made it. A single unknown feature name aborts the whole read.
 */
package org.li.addressing.jackson;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.li.addressing.common.Feature;
import org.li.addressing.common.Features;
import org.li.addressing.v1.FactoryDescription;
import org.li.addressing.v1.model.DefaultFactoryDescription;

/**
 * The raw `JsonDeserializer` type is why `deserialize` is declared to return `Object` rather than
 * `FactoryDescription`.
 */
public class FactoryDescriptionDeserializer extends JsonDeserializer {

    @Override
    public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        FactoryDescription description = new DefaultFactoryDescription();
        if( p != null ){
            // `readTree` consumes the entire current JSON value, so the rest of the method works
            // on the in-memory node.
            JsonNode node = p.getCodec().readTree(p);
            JsonNode label = node.get("label");
            if( label != null ){
                // `textValue` gives null for non-text nodes, so `"label": 5` leaves a null label
                // rather than `"5"`.
                description.setLabel(label.textValue());
            }

            JsonNode featureSpecific = node.get("featureSpecific");
            // A `featureSpecific` that is an array, string or number is skipped without error,
            // leaving the feature map unset.
            if( featureSpecific != null && featureSpecific.isObject()){
                ObjectNode objectNode = (ObjectNode)featureSpecific;
                Iterator<Map.Entry<String, JsonNode>> iter = objectNode.fields();
                Map<Feature, String> res = new HashMap<Feature, String>();
                // The lambda passed to `forEachRemaining` cannot throw the checked
                // `JsonProcessingException`, so the exception is wrapped in a `RuntimeException`,
                // which escapes `deserialize` unchecked.
                iter.forEachRemaining(entry -> {
                    try {
                        // A non-text value, for example `"GEOCODE": 3`, is stored as null under
                        // its feature.
                        res.put(create(entry.getKey(), p), entry.getValue().textValue());
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                });
                description.setFeatureSpecific(res);
            }
        }
        return description;
    }

    /**
     * Matching is exact and case-sensitive: `"GEOCODE"` gives `Features.GEOCODE`, while
     * `"geocode"` or `""` throws a `JsonParseException` tied to the parser's location.
     */
    public Feature create(String val, JsonParser parser) throws JsonProcessingException {
        Feature feature = null;
        switch(val){
            case "GEOCODE":
                feature = Features.GEOCODE;
                break;
            case "PARSE":
                feature = Features.PARSE;
                break;
            case "VERIFY":
                feature = Features.VERIFY;
                break;
            case "REVERSE_GEOCODE":
                feature = Features.REVERSE_GEOCODE;
                break;
            default:
                throw new JsonParseException(parser, "Invalid feature type: "+val+", [GEOCODE, PARSE, VERIFY, REVERSE_GEOCODE]");
        }
        return feature;
    }
}
