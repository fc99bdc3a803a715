/*
 * Every feature filters or sorts the same in-memory records. Verify and geocode need the whole
 * normalized address text to equal the request's, interactive needs only a prefix, and all three
 * respect an optional country and a result limit of 1 when preferences give none. Parse splits a
 * leading house number from the first line and scores half a point per field found. Lookup accepts
 * only PB_KEY and matches the id, and reverse geocode orders records by a flat distance with
 * longitude shrunk by the cosine of the latitude. Address runs geocode, verify or parse for each
 * requested feature and pools their candidates, capabilities lists each record's country under the
 * four features, and close does nothing.
 */
package stub.engine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.li.addressing.common.Feature;
import org.li.addressing.common.Features;
import org.li.addressing.v1.AddressingException;
import org.li.addressing.v1.Capabilities;
import org.li.addressing.v1.LookupType;
import org.li.addressing.v1.Preferences;
import org.li.addressing.v1.factory.Addresser;
import org.li.addressing.v1.model.AddressMatch;
import org.li.addressing.v1.model.Candidate;
import org.li.addressing.v1.model.CountryField;
import org.li.addressing.v1.model.DefaultCapabilities;
import org.li.addressing.v1.model.FeatureDescription;
import org.li.addressing.v1.model.KeyValue;
import org.li.addressing.v1.model.LocationTypes;
import org.li.addressing.v1.model.LookupTypes;
import org.li.addressing.v1.model.MatchDescription;
import org.li.addressing.v1.model.MatchTypes;
import org.li.addressing.v1.model.ParsedAddress;
import org.li.addressing.v1.model.ParsedFieldClassification;
import org.li.addressing.v1.model.RequestAddress;
import org.li.addressing.v1.model.Response;
import org.li.addressing.v1.model.Status;

/**
 * Stand-in for an outside address engine, which cannot be had here: it answers every call from the
 * address records that CsvAddressFactory read, matching address lines and countries while ignoring
 * case and extra blanks.
 */
public class CsvAddresser implements Addresser {

    record Record(String id, String country, List<String> lines, double latitude, double longitude) {
    }

    private static final Pattern HOUSE_NUMBER = Pattern.compile("^(\\d+\\w*)\\s+(.+)$");

    private final List<Record> records;

    CsvAddresser(List<Record> records) {
        this.records = records;
    }

    private static String normalize(List<String> lines) {
        return lines == null ? "" : String.join(" ", lines).trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    private static int maxResults(Preferences preferences) {
        return preferences == null || preferences.getMaxResults() == null ? 1 : preferences.getMaxResults();
    }

    private Response find(RequestAddress address, Preferences preferences, Feature feature, boolean prefix) {
        String wanted = normalize(address.getAddressLines());
        Predicate<Record> sameCountry = r -> address.getCountry() == null || r.country().equalsIgnoreCase(address.getCountry().trim());
        Predicate<Record> sameLines = r -> prefix ? normalize(r.lines()).startsWith(wanted) : normalize(r.lines()).equals(wanted);
        return response(records.stream().filter(sameCountry.and(sameLines)).limit(maxResults(preferences))
                .map(r -> candidate(r, feature)).collect(Collectors.toList()));
    }

    private static Candidate candidate(Record record, Feature feature) {
        RequestAddress address = new RequestAddress();
        address.setAddressLines(record.lines());
        address.setCountry(record.country());
        MatchDescription description = new MatchDescription();
        description.setLabel(feature.label());
        description.setMatchType(MatchTypes.ADDRESS.label());
        description.setReturnType(LocationTypes.ADDRESS_POINT.label());
        AddressMatch match = new AddressMatch();
        match.setDescription(List.of(description));
        Candidate candidate = new Candidate();
        candidate.setAddress(address);
        candidate.setLatitude(record.latitude());
        candidate.setLongitude(record.longitude());
        candidate.setAddressMatch(match);
        return candidate;
    }

    private static Response response(List<Candidate> candidates) {
        Response response = new Response();
        response.setCandidates(candidates);
        return response;
    }

    @Override
    public Response verify(RequestAddress address, Preferences preferences) {
        return find(address, preferences, Features.VERIFY, false);
    }

    @Override
    public Response geocode(RequestAddress address, Preferences preferences) {
        return find(address, preferences, Features.GEOCODE, false);
    }

    @Override
    public Response interactive(RequestAddress address, Preferences preferences) {
        return find(address, preferences, Features.GEOCODE, true);
    }

    @Override
    public Response parse(RequestAddress address, Preferences preferences) {
        List<ParsedFieldClassification> fields = new ArrayList<>();
        String line = address.getAddressLines() == null || address.getAddressLines().isEmpty()
                ? "" : address.getAddressLines().get(0).trim().replaceAll("\\s+", " ");
        Matcher matcher = HOUSE_NUMBER.matcher(line);
        if (matcher.matches()) {
            fields.add(field("HOUSE_NUMBER", matcher.group(1)));
            line = matcher.group(2);
        }
        if (!line.isEmpty()) {
            fields.add(field("STREET", line));
        }
        ParsedAddress parsed = new ParsedAddress();
        parsed.setClassifications(fields);
        parsed.setScore(fields.size() / 2.0);
        Candidate candidate = new Candidate();
        candidate.setAddress(address);
        candidate.setParsedAddress(parsed);
        return response(List.of(candidate));
    }

    private static ParsedFieldClassification field(String label, String value) {
        ParsedFieldClassification field = new ParsedFieldClassification();
        field.setLabel(label);
        field.setValue(value);
        return field;
    }

    @Override
    public Response lookup(LookupType type, Preferences preferences, KeyValue key) throws AddressingException {
        if (type == null || !LookupTypes.PB_KEY.label().equals(type.label())) {
            throw new AddressingException(Status.INVALID_REQUEST, "Unsupported lookup type");
        }
        return response(records.stream().filter(r -> r.id().equals(key.getValue()))
                .map(r -> candidate(r, Features.GEOCODE)).collect(Collectors.toList()));
    }

    @Override
    public Response reverseGeocode(Double latitude, Double longitude, Preferences preferences) {
        double scale = Math.cos(Math.toRadians(latitude));
        Comparator<Record> nearest = Comparator.comparingDouble(
                r -> Math.hypot(r.latitude() - latitude, (r.longitude() - longitude) * scale));
        return response(records.stream().sorted(nearest).limit(maxResults(preferences))
                .map(r -> candidate(r, Features.REVERSE_GEOCODE)).collect(Collectors.toList()));
    }

    @Override
    public Response address(List<Feature> features, RequestAddress address, Preferences preferences) throws AddressingException {
        List<Candidate> candidates = new ArrayList<>();
        for (Feature feature : features) {
            Response response;
            if (Features.GEOCODE.label().equals(feature.label())) {
                response = geocode(address, preferences);
            } else if (Features.VERIFY.label().equals(feature.label())) {
                response = verify(address, preferences);
            } else if (Features.PARSE.label().equals(feature.label())) {
                response = parse(address, preferences);
            } else {
                throw new AddressingException(Status.INVALID_REQUEST, "Feature not available for an address: " + feature.label());
            }
            candidates.addAll(response.getCandidates());
        }
        return response(candidates);
    }

    @Override
    public Capabilities capabilities() {
        Map<String, Map<String, List<FeatureDescription>>> features = new HashMap<>();
        Map<String, CountryField> countries = new HashMap<>();
        for (Record record : records) {
            CountryField country = new CountryField();
            country.setLabel(record.country());
            countries.put(record.country(), country);
            for (Feature feature : features()) {
                FeatureDescription description = new FeatureDescription();
                description.setLabel(feature.label());
                features.computeIfAbsent(feature.label(), f -> new HashMap<>()).put(record.country(), new ArrayList<>(List.of(description)));
            }
        }
        DefaultCapabilities capabilities = new DefaultCapabilities();
        capabilities.setFeatures(features);
        capabilities.setCountries(countries);
        capabilities.setProviders(List.of(Map.of("label", CsvAddressFactory.LABEL)));
        capabilities.setAdditionalAddressFields(new ArrayList<>());
        return capabilities;
    }

    @Override
    public List<Feature> features() {
        return List.of(Features.GEOCODE, Features.VERIFY, Features.PARSE, Features.REVERSE_GEOCODE);
    }

    @Override
    public void close() {
    }
}
