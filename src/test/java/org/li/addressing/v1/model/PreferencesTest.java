/*
 * Covers reading Preferences from YAML with Jackson, including a FactoryDescription whose
 * featureSpecific map is keyed by feature names. It also covers the overlay of one Preferences on
 * another through ConfigurationFactory.copyOverlay, and the value equality and read-only nested
 * objects of ImmutablePreferences. Values are built both by parsing and by setters, then compared
 * with equals.
 */
package org.li.addressing.v1.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.li.addressing.common.Features;
import org.li.addressing.common.ImmutablePreferences;
import org.li.addressing.configuration.ConfigurationFactory;
import org.li.addressing.v1.FactoryDescription;
import org.li.addressing.v1.Preferences;

class PreferencesTest {

    /**
     * A YAML mapper that reads straight into the Preferences type, as a preferences section of a
     * configuration file would be read.
     */
    private final ObjectMapper yaml = new ObjectMapper(new YAMLFactory());

    @Test
    void readsPreferencesWithFactoryDescription() throws Exception {
        Preferences preferences = yaml.readValue(String.join("\n",
                "maxResults: 4",
                "distance: {value: 2.5, distanceUnit: MILE}",
                "factoryDescription:",
                "  label: engine",
                "  featureSpecific: {GEOCODE: fast, REVERSE_GEOCODE: near}"), Preferences.class);

        // The builder form is expected to equal the parsed one, feature map included.
        FactoryDescription expected = new FactoryDescriptionBuilder().withLabel("engine")
                .withFeature(Features.GEOCODE, "fast").withFeature(Features.REVERSE_GEOCODE, "near").build();
        assertEquals(expected, preferences.getFactoryDescription());
        assertEquals(4, preferences.getMaxResults());
        assertEquals(DistanceUnit.MILE, preferences.getDistance().getDistanceUnit());
        // Plain JSON with only a label is enough, since featureSpecific may be left out.
        FactoryDescription labelOnly = new ObjectMapper().readValue("{\"label\":\"other\"}", FactoryDescription.class);
        assertEquals("other", labelOnly.getLabel());
    }

    @Test
    void rejectsUnknownFeatureKey() {
        // Keys of featureSpecific must match the feature names in case, so lowercase geocode
        // fails, and Jackson reports that as an IOException subclass.
        assertThrows(IOException.class, () -> yaml.readValue(
                "factoryDescription: {label: engine, featureSpecific: {geocode: fast}}", Preferences.class));
    }

    @Test
    void overlayKeepsSetFieldsAndFillsTheRest() {
        // Fields set in from win, and its null fields are filled from to: maxResults 9 comes from
        // from, while factoryDescription, matchMode and originXY come from to because from leaves
        // them unset.
        DefaultPreferences from = new DefaultPreferences();
        from.setMaxResults(9);
        // These are nulled so that to's FALSE and TRUE show through in the merge.
        from.setFallbackToPostal(null);
        from.setReturnAllInfo(null);
        DefaultPreferences to = new DefaultPreferences();
        to.setFactoryDescription(new FactoryDescriptionBuilder().withLabel("engine").build());
        to.setMatchMode("EXACT");
        to.setOriginXY(List.of(1.0, 2.0));
        to.setFallbackToPostal(Boolean.FALSE);
        to.setReturnAllInfo(Boolean.TRUE);
        // from keeps its own fallbackToGeographic, which is TRUE in a new DefaultPreferences, so
        // to's FALSE loses.
        to.setFallbackToGeographic(Boolean.FALSE);
        // A distance whose unit is null still counts as set and replaces to's null distance.
        from.setDistance(new Distance(5.0, null));
        to.setDistance(null);

        Preferences merged = ConfigurationFactory.copyOverlay(from, to);

        assertEquals(9, merged.getMaxResults());
        assertEquals("engine", merged.getFactoryDescription().getLabel());
        assertEquals("EXACT", merged.getMatchMode());
        assertEquals(List.of(1.0, 2.0), merged.getOriginXY());
        assertEquals(Boolean.FALSE, merged.isFallbackToPostal());
        assertEquals(Boolean.TRUE, merged.isReturnAllInfo());
        assertEquals(Boolean.TRUE, merged.isFallbackToGeographic());
        // The copy constructor gives a value-equal copy, and two fresh instances are equal as
        // well.
        assertEquals(merged, new DefaultPreferences(merged));
        assertEquals(5.0, merged.getDistance().getValue());
        assertEquals(new DefaultPreferences(), new DefaultPreferences());
    }

    @Test
    void immutablePreferencesRefuseChanges() {
        DefaultPreferences preferences = new DefaultPreferences();
        preferences.setFactoryDescription(new FactoryDescriptionBuilder().withLabel("engine").build());
        // Two wraps of the same source are equal and have equal hash codes.
        ImmutablePreferences frozen = new ImmutablePreferences(preferences);

        assertEquals("engine", frozen.getFactoryDescription().getLabel());
        assertEquals(frozen, new ImmutablePreferences(preferences));
        assertEquals(frozen.hashCode(), new ImmutablePreferences(preferences).hashCode());
        // Immutability reaches nested objects, so the returned factory description rejects setters
        // too.
        assertThrows(UnsupportedOperationException.class, () -> frozen.getFactoryDescription().setLabel("other"));
    }
}
