/*
 * Immutable distance made of a `Double` value and a `DistanceUnit`. Jackson writes it as `"value"`
 * then `"distanceUnit"`, leaving out null fields. `equals` and `hashCode` use both fields with no
 * unit conversion, so 1 `KILOMETER` and 1000 `METER` are not equal.
 */
package org.li.addressing.v1.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "value",
        "distanceUnit"
})
public class Distance implements Serializable{

    @JsonProperty("value")
    private final Double value;
    @JsonProperty("distanceUnit")
    private final DistanceUnit distanceUnit;

    // Both fields are null here, so with `NON_NULL` this instance serializes to `{}`.
    public Distance(){
        this.value = null;
        this.distanceUnit = null;
    }

    // No checks: a null value, null unit or negative number is stored unchanged.
    public Distance(Double value, DistanceUnit distanceUnit){
        this.value = value;
        this.distanceUnit = distanceUnit;
    }

    /**
     * Gets the value
     *
     * @return The value
     */
    @JsonProperty("value")
    public Double getValue() {
        return value;
    }

    /**
     * Gets the distanceUnit
     *
     * @return The distanceUnit
     */
    @JsonProperty("distanceUnit")
    public DistanceUnit getDistanceUnit() {
        return distanceUnit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Distance that = (Distance) o;
        // Values are compared with `Double.equals`, so two `NaN` values count as equal while `0.0`
        // and `-0.0` do not.
        return new EqualsBuilder()
                .append(value, that.value)
                .append(distanceUnit, that.distanceUnit)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Same fields as `equals`, keeping equal distances on equal hashes.
        return new HashCodeBuilder(17, 37)
                .append(value)
                .append(distanceUnit)
                .toHashCode();
    }
}
