/*
 * Runs AddressingBuilder end to end against the stub engines in Engines. The tests cover loading
 * factories through the split class loader from jars under the resources and data folders, routing
 * each call by preference label or by required feature, limiting the factories with withFactory,
 * and merging capabilities across engines. Failures are checked by the Status they carry, through
 * the failure helper, which probes with a parse call.
 */
package org.li.addressing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.li.addressing.Engines.address;
import static org.li.addressing.Engines.answeredBy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.li.addressing.common.Features;
import org.li.addressing.configuration.AddressingConfiguration;
import org.li.addressing.configuration.AddressingConfigurationBuilder;
import org.li.addressing.configuration.datasources.FileDataSource;
import org.li.addressing.v1.Addressing;
import org.li.addressing.v1.AddressingException;
import org.li.addressing.v1.Capabilities;
import org.li.addressing.v1.model.DefaultPreferences;
import org.li.addressing.v1.model.FactoryDescriptionBuilder;
import org.li.addressing.v1.model.KeyValue;
import org.li.addressing.v1.model.LookupTypes;
import org.li.addressing.v1.model.Status;

class AddressingTest {

    /**
     * JUnit supplies a new folder for each test as the resources root, so jars written in one test
     * never reach another.
     */
    @TempDir
    Path dir;

    /**
     * Builds preferences that name one factory by its label, which routing must either honor or
     * reject with INVALID_REQUEST.
     */
    private static DefaultPreferences label(String label) {
        DefaultPreferences preferences = new DefaultPreferences();
        preferences.setFactoryDescription(new FactoryDescriptionBuilder().withLabel(label).build());
        return preferences;
    }

    private AddressingConfiguration configuration() throws AddressingException {
        return new AddressingConfigurationBuilder().withResources(dir).build();
    }

    /**
     * Uses parse as the probe: it returns the status of the AddressingException the call must
     * raise, and the test fails when nothing is thrown.
     */
    private static Status failure(Addressing addressing, DefaultPreferences preferences) {
        return assertThrows(AddressingException.class, () -> addressing.parse(address("x"), preferences)).getStatus();
    }

    @Test
    void splitClassLoaderFindsEnginesInRuntimeLibAndDataBundle() throws Exception {
        // The runtime engine's jar goes into lib/ of the resources, and the bundle folder under
        // data/ gets a metadata.json and its own lib jar.
        Engines.servicesJar(dir.resolve("lib/runtime.jar"), Engines.RuntimeLibFactory.class);
        Path bundle = Files.createDirectories(dir.resolve("data/bundle"));
        Files.writeString(bundle.resolve("metadata.json"), "{}");
        Engines.servicesJar(bundle.resolve("lib/bundle.jar"), Engines.BundleFactory.class);
        AddressingConfiguration configuration = new AddressingConfigurationBuilder().withResources(dir)
                .withData(new FileDataSource(new org.li.addressing.configuration.model.FileDataSource(dir.resolve("data")))).build();

        Addressing addressing = new AddressingBuilder().withConfiguration(configuration).build();

        // Without preferences the runtime engine answers, matching the rule that lower priority
        // comes first: 10 wins over the bundle's 20.
        assertEquals("runtime geocode 1 Main St", answeredBy(addressing.geocode(address("1 Main St"), null)));
        assertEquals("bundle geocode 2 Side St", answeredBy(addressing.geocode(address("2 Side St"), label("bundle"))));
        ((AutoCloseable) addressing).close();
        // Once the facade is closed, calls fail with INVALID_CONFIGURATION.
        assertEquals(Status.INVALID_CONFIGURATION, failure(addressing, null));
    }

    @Test
    void routesEachCallByLabelOrFeature() throws Exception {
        // Registered as second and then first, so the results depend on priority and not on the
        // order of registration.
        Engines.Factory first = new Engines.Factory("first", 1, Features.GEOCODE, Features.VERIFY);
        Engines.Factory second = new Engines.Factory("second", 2, Features.GEOCODE, Features.PARSE, Features.REVERSE_GEOCODE);
        Addressing addressing = new AddressingBuilder().withSplitClassLoader(false).withConfiguration(configuration())
                .register(second).register(first).build();

        // Only first supports VERIFY, and for geocode first also wins on priority 1 against 2;
        // parse and reverse geocode go to second, the only factory that lists them.
        assertEquals("first verify a", answeredBy(addressing.verify(address("a"), null)));
        assertEquals("first geocode b", answeredBy(addressing.geocode(address("b"), new DefaultPreferences())));
        assertEquals("second geocode c", answeredBy(addressing.geocode(address("c"), label("second"))));
        assertEquals("second parse d", answeredBy(addressing.parse(address("d"), null)));
        assertEquals("second interactive e", answeredBy(addressing.interactive(address("e"), null)));
        assertEquals("second lookup PB_KEY=7", answeredBy(addressing.lookup(LookupTypes.PB_KEY, null, new KeyValue("7"))));
        assertEquals("second reverseGeocode 1.5,2.5", answeredBy(addressing.reverseGeocode(1.5, 2.5, null)));
        // A combined call that needs GEOCODE goes to first, the lower-priority factory supporting
        // that feature.
        assertEquals("first address f", answeredBy(addressing.address(List.of(Features.GEOCODE), address("f"), null)));

        // An unknown label and a label whose engine lacks PARSE both give INVALID_REQUEST, while a
        // facade with no factories at all gives INVALID_CONFIGURATION.
        assertEquals(Status.INVALID_REQUEST, failure(addressing, label("absent")));
        assertEquals(Status.INVALID_REQUEST, failure(addressing, label("first")));
        Addressing none = new AddressingBuilder().withSplitClassLoader(false).withConfiguration(configuration()).build();
        assertEquals(Status.INVALID_CONFIGURATION, failure(none, null));
    }

    @Test
    void currentClassLoaderKeepsRequestedLabelsInWeightOrder() throws Exception {
        // Only heavy and light are enabled, so light answers because 3 is below 5, and asking for
        // lightest by label fails because it was left out.
        Addressing addressing = new AddressingBuilder().withSplitClassLoader(false).withConfiguration(configuration())
                .register(new Engines.Factory("heavy", 5, Features.GEOCODE))
                .register(new Engines.Factory("light", 3, Features.GEOCODE))
                .register(new Engines.Factory("lightest", 1, Features.GEOCODE))
                .withFactory("heavy").withFactory("light").build();

        assertEquals("light geocode a", answeredBy(addressing.geocode(address("a"), null)));
        assertEquals(Status.INVALID_REQUEST, assertThrows(AddressingException.class,
                () -> addressing.geocode(address("a"), label("lightest"))).getStatus());
    }

    @Test
    void mergesCapabilitiesOfEveryEngine() throws Exception {
        // Each engine reports its own label as its country, as its feature entry and as its
        // provider, and every engine reports the same field labeled shared.
        Addressing addressing = new AddressingBuilder().withSplitClassLoader(false).withConfiguration(configuration())
                .register(new Engines.Factory("US", 1)).register(new Engines.Factory("CA", 2)).build();

        Capabilities capabilities = addressing.capabilities();

        // Both labels appear under GEOCODE, among the countries and among the providers, while the
        // two shared fields collapse into one because DataField is equal by label.
        assertEquals(Set.of("US", "CA"), capabilities.getFeatures().get("GEOCODE").keySet());
        assertEquals(Set.of("US", "CA"), capabilities.getCountries().keySet());
        assertEquals(2, capabilities.getProviders().size());
        assertTrue(capabilities.getProviders().contains(Map.of("label", "CA")));
        assertEquals(1, capabilities.getAdditionalAddressFields().size());
    }
}
