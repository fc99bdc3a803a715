/*
 * Turns a JSON string into a `FileDataSource` wrapping the path it names. A null parser, a
 * non-text node or an empty string yields null instead.
 */
package org.li.addressing.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.li.addressing.configuration.model.FileDataSource;

public class FileDataSourceDeserializer extends JsonDeserializer<FileDataSource> {

    @Override
    public FileDataSource deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        if( p != null ){
            JsonNode node = p.getCodec().readTree(p);
            // `textValue` is null for non-text nodes, so a number or object here falls through to
            // return null.
            String text = node.textValue();
            if(StringUtils.isNotEmpty(text)){
                // The text is passed as-is to `Paths.get`, which resolves it against the default
                // file system and may throw `InvalidPathException` for a string that file system
                // rejects.
                return new FileDataSource(Paths.get(text));
            }
        }
        return null;
    }
}
