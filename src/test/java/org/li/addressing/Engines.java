/*
 * Supplies the stub engines and helpers used by the addressing tests. Factory creates one Engine
 * per getAddresser call and records it in created, unless the configuration's ENGINE_REFUSES value
 * names a Status to throw. RuntimeLibFactory and BundleFactory are no-argument subclasses, so they
 * can be loaded as services from the jars that servicesJar writes. Each Engine answers with a
 * single candidate whose address lines read label, call and input, and answeredBy joins those
 * lines into strings such as "first geocode b".
 */
package org.li.addressing;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.li.addressing.common.Feature;
import org.li.addressing.common.Features;
import org.li.addressing.configuration.AddressingConfiguration;
import org.li.addressing.v1.AddressingException;
import org.li.addressing.v1.Capabilities;
import org.li.addressing.v1.LookupType;
import org.li.addressing.v1.Preferences;
import org.li.addressing.v1.factory.AddressFactory;
import org.li.addressing.v1.factory.Addresser;
import org.li.addressing.v1.model.Candidate;
import org.li.addressing.v1.model.CountryField;
import org.li.addressing.v1.model.DataField;
import org.li.addressing.v1.model.DefaultCapabilities;
import org.li.addressing.v1.model.FeatureDescription;
import org.li.addressing.v1.model.KeyValue;
import org.li.addressing.v1.model.RequestAddress;
import org.li.addressing.v1.model.Response;
import org.li.addressing.v1.model.Status;

/**
 * The tests' own engines: each call is answered with one candidate whose address lines name the
 * engine, the call and what the call was given; a request whose first line names a Status fails
 * with that status, and so does getAddresser when the ENGINE_REFUSES setting names one.
 */
public class Engines {

    /**
     * Label, priority and features are fixed at construction; created lets tests see which engines
     * were made and whether each was later closed.
     */
    public static class Factory implements AddressFactory {
        final String label;
        final int priority;
        final List<Feature> features;
        public final List<Engine> created = new ArrayList<>();

        public Factory(String label, int priority, Feature... features) {
            this.label = label;
            this.priority = priority;
            // List.of copies the array into an immutable list and rejects null features, so
            // features() hands out a list that callers cannot change.
            this.features = List.of(features);
        }

        @Override
        public String label() {
            return label;
        }

        @Override
        public int priority() {
            return priority;
        }

        @Override
        public Addresser getAddresser(AddressingConfiguration configuration) throws AddressingException {
            // A null configuration skips the refusal check; a value that names no Status makes
            // Status.valueOf throw IllegalArgumentException instead.
            String refusal = configuration == null ? null : configuration.getConfiguration().get("ENGINE_REFUSES");
            if (refusal != null) {
                throw new AddressingException(Status.valueOf(refusal), "engine " + label + " refused");
            }
            Engine engine = new Engine(label, features);
            // Records only successful creations; a refused call adds nothing.
            created.add(engine);
            return engine;
        }
    }

    public static class RuntimeLibFactory extends Factory {
        /**
         * Public no-argument constructors let ServiceLoader create these from the class name
         * written in a services jar.
         */
        public RuntimeLibFactory() {
            // Priority 10, below the bundle factory's 20, so this one is preferred when both
            // support a call.
            super("runtime", 10, Features.GEOCODE, Features.VERIFY, Features.PARSE, Features.REVERSE_GEOCODE);
        }
    }

    public static class BundleFactory extends Factory {
        public BundleFactory() {
            super("bundle", 20, Features.GEOCODE);
        }
    }

    public static class Engine implements Addresser {
        final String label;
        final List<Feature> features;
        /**
         * Public, and set only by close, so tests can check whether the addressing layer closed
         * this engine.
         */
        public boolean closed;

        Engine(String label, List<Feature> features) {
            this.label = label;
            this.features = features;
        }

        private Response answer(String call, String given) {
            RequestAddress address = new RequestAddress();
            // String.valueOf turns a null input into the text "null", which List.of would
            // otherwise reject.
            address.setAddressLines(List.of(label, call, String.valueOf(given)));
            Candidate candidate = new Candidate();
            candidate.setAddress(address);
            Response response = new Response();
            // Wrapped in an ArrayList so that the response's candidate list stays mutable.
            response.setCandidates(new ArrayList<>(List.of(candidate)));
            return response;
        }

        private Response answer(String call, RequestAddress address) throws AddressingException {
            // Reads only the first line: address("INVALID_REQUEST") makes the call throw with that
            // status, while address("a") yields the lines [label, call, a]. An empty line list
            // throws IndexOutOfBoundsException.
            String line = address.getAddressLines().get(0);
            for (Status status : Status.values()) {
                if (status.name().equals(line)) {
                    throw new AddressingException(status, "engine " + label + " failed");
                }
            }
            return answer(call, line);
        }

        @Override
        public Response verify(RequestAddress address, Preferences preferences) throws AddressingException {
            return answer("verify", address);
        }

        @Override
        public Response geocode(RequestAddress address, Preferences preferences) throws AddressingException {
            return answer("geocode", address);
        }

        @Override
        public Response parse(RequestAddress address, Preferences preferences) throws AddressingException {
            return answer("parse", address);
        }

        @Override
        public Response interactive(RequestAddress address, Preferences preferences) throws AddressingException {
            return answer("interactive", address);
        }

        @Override
        public Response lookup(LookupType type, Preferences preferences, KeyValue key) {
            // Lookup and reverse geocode take no RequestAddress, so they never fail by status;
            // PB_KEY with key 7 gives the input PB_KEY=7.
            return answer("lookup", type.label() + "=" + key.getValue());
        }

        @Override
        public Response reverseGeocode(Double latitude, Double longitude, Preferences preferences) {
            // Uses Java's default Double text, so 1.5 and 2.5 give 1.5,2.5.
            return answer("reverseGeocode", latitude + "," + longitude);
        }

        @Override
        public Response address(List<Feature> features, RequestAddress address, Preferences preferences) throws AddressingException {
            return answer("address", address);
        }

        @Override
        public Capabilities capabilities() {
            // Reports the engine label as its only country, as its only GEOCODE entry for that
            // country and as its provider, while the data field is labeled shared in every engine.
            FeatureDescription description = new FeatureDescription();
            description.setLabel(label);
            Map<String, List<FeatureDescription>> byCountry = new HashMap<>();
            byCountry.put(label, new ArrayList<>(List.of(description)));
            CountryField country = new CountryField();
            country.setLabel(label);
            DataField field = new DataField();
            field.setLabel("shared");
            DefaultCapabilities capabilities = new DefaultCapabilities();
            // The feature map and its per-country lists are mutable, whereas the country map,
            // provider list and field list are immutable.
            capabilities.setFeatures(new HashMap<>(Map.of(Features.GEOCODE.label(), byCountry)));
            capabilities.setCountries(Map.of(label, country));
            capabilities.setProviders(List.of(Map.of("label", label)));
            capabilities.setAdditionalAddressFields(List.of(field));
            return capabilities;
        }

        @Override
        public List<Feature> features() {
            return features;
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    /**
     * Writes a jar that registers the factory class as an AddressFactory service.
     */
    public static Path servicesJar(Path jar, Class<? extends AddressFactory> factory) throws IOException {
        // Creates the parent folders as needed, and Files.newOutputStream overwrites any existing
        // jar.
        Files.createDirectories(jar.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // The entry path is the services file for AddressFactory and its content is the
            // factory's class name, which is the layout ServiceLoader reads under
            // META-INF/services.
            out.putNextEntry(new JarEntry("META-INF/services/" + AddressFactory.class.getName()));
            out.write(factory.getName().getBytes());
        }
        return jar;
    }

    /**
     * Leaves the country null; List.of rejects null lines.
     */
    public static RequestAddress address(String... lines) {
        RequestAddress address = new RequestAddress();
        address.setAddressLines(List.of(lines));
        return address;
    }

    public static String answeredBy(Response response) {
        // Reads only the first candidate and joins its lines with spaces, so [first, geocode, b]
        // becomes "first geocode b"; an empty candidate list throws.
        return String.join(" ", response.getCandidates().get(0).getAddress().getAddressLines());
    }
}
