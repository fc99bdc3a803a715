/*
 * Gathers the .spd archives named by the settings, either directly or by scanning listed folders,
 * and unpacks each into its own folder under the extraction path. initialize first builds the
 * complete archive list, then submits one extract task per archive to a fixed pool and waits on
 * the tasks in submission order. A listing or extraction failure comes back as an
 * AddressingException with INVALID_CONFIGURATION. dataLocation is the extraction root, so the
 * unpacked data is read there after initialize returns.
 */
package org.li.addressing.configuration.datasources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.li.addressing.configuration.DataSource;
import org.li.addressing.v1.AddressingException;
import org.li.addressing.v1.model.Status;

/**
 * A data source shipped as .spd archives (zip files). initialize unpacks each archive into a folder
 * named after it under extractedPath, with numberOfExtractors extractors working side by side.
 */
public class SpdDataSource implements DataSource {

    private static final String SPD_EXTENSION = ".spd";

    private final org.li.addressing.configuration.model.SpdDataSource settings;

    public SpdDataSource(org.li.addressing.configuration.model.SpdDataSource settings) {
        this.settings = Objects.requireNonNull(settings, "spd data source settings must not be null");
    }

    @Override
    public void initialize(Map<String, String> configuration) throws AddressingException {
        List<Path> archives = new ArrayList<>();
        try {
            // With no path list there are no archives, and the pool is started and shut down
            // without work.
            if (settings.getSpdPaths() != null) {
                for (String spdPath : settings.getSpdPaths()) {
                    Path path = Paths.get(spdPath);
                    // A folder contributes only its direct entries matching *.spd, not those in
                    // subfolders; any other path is taken as an archive whatever its name.
                    if (Files.isDirectory(path)) {
                        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path, "*" + SPD_EXTENSION)) {
                            stream.forEach(archives::add);
                        }
                    } else {
                        archives.add(path);
                    }
                }
            }
        } catch (IOException e) {
            throw new AddressingException(Status.INVALID_CONFIGURATION, e.getMessage(), e);
        }
        // Keeps at least one thread, so a setting of 0 or below gives a single extractor that
        // works through all archives in turn.
        ExecutorService extractors = Executors.newFixedThreadPool(Math.max(1, settings.getNumberOfExtractors()));
        try {
            List<Future<Void>> extractions = new ArrayList<>();
            for (Path archive : archives) {
                extractions.add(extractors.submit(() -> extract(archive)));
            }
            // Waits for the tasks in order; the first failure throws, and the finally block then
            // interrupts running tasks and drops queued ones.
            for (Future<Void> extraction : extractions) {
                extraction.get();
            }
        } catch (ExecutionException e) {
            // Unwraps the executor's wrapper so that the message and cause are the IOException
            // raised inside extract.
            throw new AddressingException(Status.INVALID_CONFIGURATION, "Unable to extract data: " + e.getCause().getMessage(), e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to the checked exception, so callers
            // can still see the interruption.
            Thread.currentThread().interrupt();
            throw new AddressingException(Status.INVALID_CONFIGURATION, e.getMessage(), e);
        } finally {
            extractors.shutdownNow();
        }
    }

    private Void extract(Path archive) throws IOException {
        // Strips the extension without regard to case, so US.spd or US.SPD unpacks into a folder
        // named US under the extraction path.
        String name = archive.getFileName().toString();
        if (name.toLowerCase().endsWith(SPD_EXTENSION)) {
            name = name.substring(0, name.length() - SPD_EXTENSION.length());
        }
        Path target = dataLocation().resolve(name).normalize();
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                // Normalizes before the prefix test, so an entry such as ../x resolves outside
                // target and is refused with an IOException instead of being written.
                Path destination = target.resolve(entry.getName()).normalize();
                if (!destination.startsWith(target)) {
                    throw new IOException("Entry outside of the extraction folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(destination);
                } else {
                    // Parent folders are created for file entries as well, because a zip need not
                    // list directory entries before the files inside them.
                    Files.createDirectories(destination.getParent());
                    try (InputStream in = zip.getInputStream(entry)) {
                        // REPLACE_EXISTING lets a second run overwrite files left by an earlier
                        // extraction.
                        Files.copy(in, destination, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        // Returns null only to fit Callable<Void>, which lets submit capture thrown exceptions in
        // the Future.
        return null;
    }

    @Override
    public Path dataLocation() {
        // The extraction root; each archive's folder sits directly beneath it.
        return Paths.get(settings.getExtractedPath());
    }
}
