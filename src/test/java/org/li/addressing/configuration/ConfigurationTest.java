/*
 * Checks how configurations are built, either from a resources folder through its
 * config/addressing.yaml or from a YAML file passed to ConfigurationFactory, and how data sources
 * are set up from them, including zipped SPD archives. Each test writes its inputs into a fresh
 * temporary folder, builds a configuration, then compares the merged settings, preferences and
 * data source locations with values traced from those inputs. Country sections are expected to
 * fall back on the default section key by key, and derived locations are expected in both. Each of
 * the three bad inputs tried here is expected to surface as an AddressingException with
 * INVALID_CONFIGURATION.
 */
package org.li.addressing.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.li.addressing.configuration.datasources.FileDataSource;
import org.li.addressing.configuration.datasources.SpdDataSource;
import org.li.addressing.v1.AddressingException;
import org.li.addressing.v1.Preferences;
import org.li.addressing.v1.model.DefaultPreferences;
import org.li.addressing.v1.model.Status;

class ConfigurationTest {

    /**
     * JUnit injects a new folder for each test method and removes it afterwards, so the fixed file
     * names written below never collide across tests.
     */
    @TempDir
    Path dir;

    /**
     * Creates missing parent folders first, because Files.writeString does not, and returns the
     * written path so callers can pass it straight on.
     */
    private Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    @Test
    void buildsFromResourcesFolderWithOverlays() throws Exception {
        Path resources = dir.resolve("resources");
        Path data = Files.createDirectories(dir.resolve("data"));
        // The builder reads this file from the config folder under the given resources folder, and
        // its single fileDataSource points at the empty data folder.
        write(resources.resolve("config/addressing.yaml"), String.join("\n",
                "config:",
                "  default:",
                "    properties:",
                "      origin: resources",
                "dataSources:",
                "  - fileDataSource: " + data));
        DefaultPreferences preferences = new DefaultPreferences();
        preferences.setMaxResults(7);
        // This source is passed in through withData and is expected ahead of the one listed in the
        // YAML, as the order check below shows.
        DataSource given = new FileDataSource(new org.li.addressing.configuration.model.FileDataSource(dir));

        AddressingConfiguration configuration = new AddressingConfigurationBuilder().withResources(resources)
                .withPreferences(preferences).withData(given).withRuntimeLib(dir.resolve("engines")).build();

        Map<String, String> settings = configuration.getConfiguration();
        // Location keys are derived from the builder inputs as absolute paths and sit next to the
        // keys read from the file: nativeBinariesLocation is the resources folder plus
        // bin/linux64, origin comes from the YAML, and packaged is expected as yes.
        assertEquals(resources.toAbsolutePath().toString(), settings.get("resourcesLocation"));
        assertEquals(resources.resolve("bin/linux64").toAbsolutePath().toString(), settings.get("nativeBinariesLocation"));
        assertEquals(dir.resolve("engines").toAbsolutePath().toString(), settings.get("runtimeLibLocation"));
        assertEquals("resources", settings.get("origin"));
        assertEquals("yes", settings.get("packaged"));
        // The preferences given to the builder survive the build, so maxResults stays 7.
        assertEquals(7, configuration.getPreferences().getMaxResults());
        List<DataSource> dataSources = configuration.getDataSources();
        // Order matters: index 0 is the source given in code, located at dir, and index 1 is the
        // fileDataSource from the YAML, located at data.
        assertEquals(Arrays.asList(dir, data), Arrays.asList(dataSources.get(0).dataLocation(), dataSources.get(1).dataLocation()));
        assertEquals(2, configuration.getDataSources().size());

        Path countryOnly = dir.resolve("country");
        // A file with only a US section and no default section still builds.
        write(countryOnly.resolve("config/addressing.yaml"), "config: {US: {properties: {ZONE: us}}}");
        AddressingConfiguration overlaid = new AddressingConfigurationBuilder().withResources(countryOnly).build();
        // Without withRuntimeLib, the runtime library location falls back to the lib folder under
        // the resources folder.
        assertEquals(countryOnly.resolve("lib").toAbsolutePath().toString(), overlaid.getConfiguration().get("runtimeLibLocation"));
        assertEquals("us", overlaid.getConfiguration("US").get("ZONE"));
        // Derived keys are merged into country settings too, so the US map holds resourcesLocation
        // beside its own ZONE.
        assertEquals(countryOnly.toAbsolutePath().toString(), overlaid.getConfiguration("US").get("resourcesLocation"));
    }

    /**
     * A resources folder that does not exist fails the build with INVALID_CONFIGURATION instead of
     * giving an empty configuration.
     */
    @Test
    void rejectsMissingResourcesFolder() {
        AddressingException e = assertThrows(AddressingException.class,
                () -> new AddressingConfigurationBuilder().withResources(dir.resolve("absent")).build());
        assertEquals(Status.INVALID_CONFIGURATION, e.getStatus());
    }

    @Test
    void readsCountrySettingsAndPreferencesFromFile() throws Exception {
        // The default and US sections overlap: US sets a and maxResults, and writes explicit nulls
        // for matchMode and factoryDescription, which the assertions below treat as inherit.
        Path file = write(dir.resolve("addressing.yaml"), String.join("\n",
                "config:",
                "  default:",
                "    properties: {a: '0', b: '2'}",
                "    preferences:",
                "      maxResults: 3",
                "      matchMode: CLOSE",
                "      factoryDescription: {label: engine}",
                "  US:",
                "    properties: {a: '1'}",
                "    preferences:",
                "      maxResults: 5",
                "      matchMode: null",
                "      factoryDescription: null",
                "dataSources:",
                "  - customDataSource: {path: " + dir + "}"));

        AddressingConfiguration configuration = ConfigurationFactory.fromFile(file);

        // Worked merge: the default gives a=0 and b=2 and US gives a=1, so US ends with a=1 from
        // itself and b=2 from the default.
        assertEquals(Map.of("a", "0", "b", "2"), configuration.getConfiguration());
        assertEquals(Map.of("a", "1", "b", "2"), configuration.getConfiguration("US"));
        Preferences us = configuration.getPreferences("US");
        // US keeps its own maxResults of 5, but because its matchMode and factoryDescription are
        // null it takes CLOSE and the engine label from the default.
        assertEquals(5, us.getMaxResults());
        assertEquals("CLOSE", us.getMatchMode());
        assertEquals("engine", us.getFactoryDescription().getLabel());
        // A country with no section of its own, FR here, gets the default preferences.
        assertEquals(configuration.getPreferences(), configuration.getPreferences("FR"));
        assertEquals(configuration.getDataSources(), configuration.getDataSources());
        // A customDataSource reports the path from its settings as its data location.
        assertEquals(dir, configuration.getDataSources().get(0).dataLocation());

        // When the default section has preferences but no properties, the US settings hold only
        // the US properties.
        Path preferencesOnly = write(dir.resolve("preferences.yaml"),
                "config: {default: {preferences: {maxResults: 2}}, US: {properties: {a: '1'}}}");
        assertEquals(Map.of("a", "1"), ConfigurationFactory.fromFile(preferencesOnly).getConfiguration("US"));
    }

    @Test
    void rejectsMalformedFile() throws Exception {
        // An unclosed flow sequence is not valid YAML, and the parse failure is expected as an
        // AddressingException rather than as a parser exception.
        Path file = write(dir.resolve("bad.yaml"), "config: [unclosed");
        AddressingException e = assertThrows(AddressingException.class, () -> ConfigurationFactory.fromFile(file));
        assertEquals(Status.INVALID_CONFIGURATION, e.getStatus());
    }

    /**
     * Writes a zip archive holding one entry with the given name and text, and closes the stream
     * before returning so that the archive is complete on disk.
     */
    private Path spd(Path archive, String entry, String text) throws IOException {
        Files.createDirectories(archive.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(text.getBytes());
        }
        return archive;
    }

    @Test
    void unpacksSpdArchivesWithSeveralExtractors() throws Exception {
        // The first archive is listed by its own path and the second only through its folder
        // "more", so spdPaths takes folders as well as archive files.
        Path first = spd(dir.resolve("in/first.spd"), "lib/one.txt", "one");
        spd(dir.resolve("more/second.spd"), "metadata.json", "{}");
        Path file = write(dir.resolve("addressing.yaml"), String.join("\n",
                "dataSources:",
                "  - spdDataSource:",
                "      spdPaths: [" + first + ", " + dir.resolve("more") + "]",
                "      numberOfExtractors: 2",
                "      extractedPath: " + dir.resolve("out")));
        DataSource source = ConfigurationFactory.fromFile(file).getDataSources().get(0);
        assertTrue(source instanceof SpdDataSource);

        // Extraction happens in initialize, not when the file is read, and an empty settings map
        // is enough here.
        source.initialize(Map.of());

        // Each archive is unpacked under extractedPath into a folder named after it without the
        // .spd suffix, so first.spd goes into out/first, while the data location is extractedPath
        // itself.
        assertEquals(dir.resolve("out"), source.dataLocation());
        assertEquals("one", Files.readString(dir.resolve("out/first/lib/one.txt")));
        assertEquals("{}", Files.readString(dir.resolve("out/second/metadata.json")));
    }

    @Test
    void failsOnBrokenSpdArchive() throws Exception {
        // A plain text file with the .spd suffix cannot be read as a zip.
        Path broken = write(dir.resolve("broken.spd"), "not a zip");
        // These settings are built directly in code and leave numberOfExtractors unset.
        org.li.addressing.configuration.model.SpdDataSource settings = new org.li.addressing.configuration.model.SpdDataSource();
        settings.setSpdPaths(List.of(broken.toString()));
        settings.setExtractedPath(dir.resolve("out").toString());

        // Construction and initialize both run inside the lambda, and the unreadable archive makes
        // one of them fail with INVALID_CONFIGURATION.
        AddressingException e = assertThrows(AddressingException.class, () -> new SpdDataSource(settings).initialize(Map.of()));
        assertEquals(Status.INVALID_CONFIGURATION, e.getStatus());
    }
}
