/*
 * Creates an addresser whose implementation classes load from jar directories outside the
 * application class path. It gathers URLs from the configured runtime library location and from a
 * lib folder found by walking the data source locations. It builds a URLClassLoader over them,
 * with this class's loader as parent, and asks a DefaultAddressFactory loaded through it for an
 * addresser. The result is wrapped in ClassLoaderProxyAddresser so later calls run under the same
 * loader, and the caller's context loader is restored before getAddresser returns or throws.
 */
package org.li.addressing.context.classloader;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.li.addressing.configuration.AddressingConfiguration;
import org.li.addressing.configuration.AddressingConfigurationBuilder;
import org.li.addressing.configuration.DataSource;
import org.li.addressing.v1.AddressingException;
import org.li.addressing.v1.factory.AddressFactory;
import org.li.addressing.v1.factory.Addresser;
import org.li.addressing.v1.model.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplitClassLoaderFactory implements AddressFactory {
    private static final Logger logger = LoggerFactory.getLogger(SplitClassLoaderFactory.class);
    /**
     * A bundle counts as valid when a file ending in this name sits next to a lib directory
     * holding at least one jar.
     */
    private static final String METADATA_FILE = "metadata.json";
    /**
     * A file ending in this name counts when the directory two levels up from it holds a valid
     * metadata file.
     */
    private static final String DICTIONARY_DESC = "dictionarydesc.properties";
    /**
     * Passed to DefaultAddressFactory as its caller-supplied factories; the no-argument
     * constructor uses an empty list.
     */
    List<AddressFactory> addressFactories;

    public SplitClassLoaderFactory(List<AddressFactory> addressFactories) {
        this.addressFactories = addressFactories;
    }

    public SplitClassLoaderFactory() {
        addressFactories = Collections.emptyList();
    }

    @Override
    public String label() {
        return "split_class_loader";
    }

    @Override
    public Addresser getAddresser(AddressingConfiguration configuration) throws AddressingException {
        ClassLoader threadContextLoader = Thread.currentThread().getContextClassLoader();
        try {
            ClassLoader classLoader = getClassLoader(configuration);
            // Set before DefaultAddressFactory runs, so its ServiceLoader lookup searches the new
            // loader's jars as well as its parent.
            Thread.currentThread().setContextClassLoader(classLoader);
            // URLClassLoader delegates to its parent first, and the parent is this class's own
            // loader, so DefaultAddressFactory comes from the parent. The split loader's effect is
            // on the context loader its service lookup uses.
            Class defaultFactory = classLoader.loadClass(DefaultAddressFactory.class.getCanonicalName());
            // A missing List constructor raises NoSuchMethodException, which reaches the generic
            // Exception branch.
            AddressFactory factory = (AddressFactory) defaultFactory.getDeclaredConstructor(List.class).newInstance(addressFactories);
            Addresser addressing = factory.getAddresser(configuration);
            if (addressing == null) {
                throw new AddressingException(Status.INVALID_CONFIGURATION, "Invalid addressing context, Required libraries invalid");
            }
            return new ClassLoaderProxyAddresser(addressFactories, addressing, classLoader);
        } catch (AddressingException e) {
            throw e;
        } catch (NoClassDefFoundError | InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            logger.debug(e.getMessage(), e);
            e.printStackTrace();
            throw new AddressingException(Status.INVALID_CONFIGURATION, "Invalid addressing context, Required libraries invalid", e);
        } catch (Exception e) {
            throw new AddressingException(Status.INVALID_CONFIGURATION, "Invalid addressing context, Required libraries invalid", e);
        } finally {
            // Runs on success and on failure, so the thread leaves with its original context
            // loader while the returned proxy carries the split loader.
            Thread.currentThread().setContextClassLoader(threadContextLoader);
        }
    }

    /**
     * Example: with RUNTIME_LIB_LOCATION set to runtime and a data source holding
     * bundle/metadata.json beside bundle/lib/a.jar, the URLs are every entry of runtime followed
     * by every entry of bundle/lib. Only the first lib directory found is used, so jars in later
     * bundles are not added. Without a configuration map no URLs are added, and the loader only
     * delegates to its parent.
     */
    protected ClassLoader getClassLoader(AddressingConfiguration configuration) throws AddressingException {
        List<URL> urlList = new ArrayList<>();
        if (configuration != null && configuration.getConfiguration() != null) {
            String path = configuration.getConfiguration().get(AddressingConfigurationBuilder.RUNTIME_LIB_LOCATION);
            if (StringUtils.isNotEmpty(path)) {
                urlList.addAll(getListOfFiles(Paths.get(path)));
            }
            List<Path> pathList = getLibPaths(configuration);
            if (pathList.size() > 0) {
                urlList.addAll(getListOfFiles(pathList.get(0)));
            }
        }
        URL[] urls = urlList.toArray(new URL[]{});
        return URLClassLoader.newInstance(urls, getClass().getClassLoader());
    }

    /**
     * Walks every existing data location and collects lib directories in discovery order without
     * duplicates; an I/O failure during the walk becomes INVALID_CONFIGURATION.
     */
    private List<Path> getLibPaths(AddressingConfiguration configuration) throws AddressingException {
        List<Path> libPaths = new ArrayList<>();
        if (configuration != null && configuration.getDataSources() != null) {
            for (DataSource dataSource : configuration.getDataSources()) {
                if (dataSource != null) {
                    Path path = dataSource.dataLocation();
                    if (path != null && Files.exists(path)) {
                        try {
                            scanDataDir(path, libPaths);
                        } catch (IOException e) {
                            throw new AddressingException(Status.INVALID_CONFIGURATION, e.getMessage(), e);
                        }
                    }
                }
            }
        }
        return libPaths;
    }

    /**
     * Files.walkFileTree recurses without following symbolic links and hands each non-directory
     * entry to handleFile. The walk never stops early, but an entry that cannot be read makes
     * SimpleFileVisitor rethrow its IOException.
     */
    public void scanDataDir(Path path, List<Path> libPaths) throws IOException {
        FileVisitor<Path> fv = new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                handleFile(file, path, libPaths);
                return FileVisitResult.CONTINUE;
            }
        };
        Files.walkFileTree(path, fv);
    }

    /**
     * A metadata file adds its sibling lib directory. A dictionary description file adds the lib
     * directory two levels up: bundle/x/dictionarydesc.properties adds bundle/lib when
     * bundle/metadata.json qualifies. The contains checks keep a lib directory reached through
     * both kinds of file from appearing twice.
     */
    private void handleFile(Path path, Path rootDir, List<Path> libPaths) {
        if (isValidLibMetaData(path)) {
            Path libPath = path.getParent().resolve("lib");
            if (!libPaths.contains(libPath)) {
                libPaths.add(libPath);
            }
        } else if (isValidLibDictionaryDesc(path)) {
            Path libPath = path.getParent().getParent().resolve("lib");
            if (!libPaths.contains(libPath)) {
                libPaths.add(libPath);
            }
        }
    }

    /**
     * The name check uses endsWith, so any file name ending in the suffix qualifies. When the path
     * is too close to the root for a grandparent, getParent returns null and the resulting
     * exception becomes false.
     */
    private boolean isValidLibDictionaryDesc(Path path) {
        if (path.getFileName().toString().endsWith(DICTIONARY_DESC)) {
            try {
                Path bundle = path.getParent().getParent().resolve(METADATA_FILE);
                if (bundle == null || !isValidLibMetaData(bundle)) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Lower-casing first means a.JAR counts as well as a.jar.
     */
    public static FilenameFilter javaFilenameFilter = (dir, name) -> {
        String lower = name.toLowerCase();
        return (lower.endsWith(".jar"));
    };

    /**
     * Requires a lib directory beside the metadata file with at least one .jar. listFiles returns
     * null when lib is not a readable directory, and the resulting exception also yields false.
     * The metadata content itself is never read.
     */
    private boolean isValidLibMetaData(Path path) {
        if (path.getFileName().toString().endsWith(METADATA_FILE)) {
            try {
                Path libPath = path.getParent().resolve("lib");
                if (!Files.exists(libPath)) {
                    return false;
                }
                File[] files = libPath.toFile().listFiles(javaFilenameFilter);
                if (files.length <= 0) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns a URL for every entry directly inside libPath, not only jars, in directory-stream
     * order. Subdirectories become directory URLs rather than being searched. An IOException keeps
     * whatever was collected before it.
     */
    protected List<URL> getListOfFiles(Path libPath) {
        List<URL> urlList = new ArrayList<>();
        if (libPath != null && Files.exists(libPath)) {
            try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(libPath)) {
                for (Path path : directoryStream) {
                    logger.debug(String.format("external lib: %s", path.toString()));
                    urlList.add(path.toUri().toURL());
                }
            } catch (IOException e) {
                // an unreadable lib directory contributes no URLs
            }
        }
        return urlList;
    }

    @Override
    public int priority() {
        return 1000;
    }
}
