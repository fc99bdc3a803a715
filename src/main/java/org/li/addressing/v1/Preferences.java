/*
 * Settings passed alongside every `Addressing` call. Jackson reads a `"type"` property named
 * `"preferences"` and falls back to `DefaultPreferences` when it is absent. Every getter returns
 * an object type, so any value may be null. `DefaultPreferences` supplies the defaults for a
 * freshly made instance.
 */
package org.li.addressing.v1;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.li.addressing.v1.model.DefaultPreferences;
import org.li.addressing.v1.model.Distance;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, property="type", defaultImpl= DefaultPreferences.class)
@JsonSubTypes(
        { @JsonSubTypes.Type(value=DefaultPreferences.class, name="preferences") }

)
public interface Preferences extends Serializable {

    Integer getMaxResults();

    Boolean isReturnAllInfo();

    FactoryDescription getFactoryDescription();

    Map<String,String> getCustomPreferences();

    Locale getClientLocale();

    String getClientCoordSysName();

    Distance getDistance();

    Distance getStreetOffset();

    Distance getCornerOffset();

    Boolean isFallbackToGeographic();

    Boolean isFallbackToPostal();

    String getMatchMode();

    List<Double> getOriginXY();
}
