/*
 * Assembles an AddressingConfiguration from values set through the fluent with-methods, then
 * layers packaged and on-disk YAML over them. build() puts the builder values under the "default"
 * key of a ConfigurationHolder. It then overlays the classpath addressing.yaml and
 * resources/config/addressing.yaml through ConfigurationFactory.copyOverLay, checks that the
 * resources location exists, and fills in native-binary and runtime-lib paths derived from it. The
 * native-binary subdirectory depends on the running platform, as reported by OperatingSystemInfo.
 * A second, static path reads one configuration file located through properties, which system
 * properties may override, and back-fills that file's default settings from those properties.
 */
package org.li.addressing.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.li.addressing.configuration.model.Configuration;
import org.li.addressing.configuration.model.ConfigurationHolder;
import org.li.addressing.v1.AddressingException;
import org.li.addressing.v1.Preferences;
import org.li.addressing.v1.model.DefaultPreferences;
import org.li.addressing.v1.model.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddressingConfigurationBuilder {

	public static final String RESOURCES_LOCATION = "resourcesLocation";
	public static final String CONFIGURATION_LOCATION = "configLocation";
	public static final String NATIVE_BINARIES_LOCATION = "nativeBinariesLocation";
	public static final String RUNTIME_LIB_LOCATION = "runtimeLibLocation";
	public static final String CONFIGURATION_NAME = "config.name";
	public static final String CLASSPATH_FILE = "classpath.file";
	public static final String DEFAULT_CLASSPATH_FILE = "application.properties";
	public static final String DEFAULT_CONFIGURATION_FILE = "addressing.yaml";

	private static final Logger logger = LoggerFactory.getLogger(AddressingConfigurationBuilder.class);

	/**
	 * Only these keys may be taken from system properties when overrides are allowed; any other
	 * system property is ignored.
	 */
	private static final Collection<String> SEARCH_PROPERTIES = Collections.unmodifiableList(
        	Arrays.asList(
			RESOURCES_LOCATION,
                	CONFIGURATION_LOCATION,
                	NATIVE_BINARIES_LOCATION,
                	RUNTIME_LIB_LOCATION,
                	CONFIGURATION_NAME
        	)
	);

	private Properties builderProperties = new Properties();

    /**
     * The with-methods only store their argument and return the builder, so they may be called in
     * any order and a later call replaces an earlier value; nothing is checked until build().
     */
    DataSource[] data;
    Path resources;
    Preferences preferences;
    Path runtimeLib;

    public AddressingConfigurationBuilder withPreferences(Preferences preferences) {
        this.preferences = preferences;
        return this;
    }

    public AddressingConfigurationBuilder withResources(Path resources) {
        this.resources = resources;
        return this;
    }

    public AddressingConfigurationBuilder withRuntimeLib(Path runtimeLib) {
        this.runtimeLib = runtimeLib;
        return this;
    }

    /**
     * Keeps the varargs array as given; calling with no arguments gives an empty array, which
     * build() treats the same as null.
     */
    public AddressingConfigurationBuilder withData(DataSource ...data) {
        this.data = data;
        return this;
    }

    /**
     * The builder's own values form the base layer. In each later overlay, a YAML file's property
     * replaces a builder property with the same key, while builder preference fields that are set
     * are kept. Throws INVALID_CONFIGURATION when the result has no existing resources location,
     * or when a native path must be derived on an unsupported platform.
     */
    public AddressingConfiguration build() throws AddressingException {
        ConfigurationHolder holder = new ConfigurationHolder();
        // Empty lists and an empty map, so the overlays and the loop below never meet null.
        holder.setDataSources(new ArrayList<>());
        holder.setDataSourcesResolved(new ArrayList<>());
        holder.setConfig(new HashMap<>());

        Configuration configuration = new Configuration();
        configuration.setProperties(new HashMap<>());
        if (resources != null) {
            configuration.getProperties().put(RESOURCES_LOCATION, resources.toAbsolutePath().toString());
            // E.g. resources /opt/addr on Linux gives nativeBinariesLocation
            // /opt/addr/bin/linux64; getBinaryPath throws on an unsupported platform, so
            // withResources fails right here there.
            configuration.getProperties().put(NATIVE_BINARIES_LOCATION, resources.resolve(getBinaryPath()).toAbsolutePath().toString());
        }
        if (runtimeLib != null) {
            configuration.getProperties().put(RUNTIME_LIB_LOCATION, runtimeLib.toAbsolutePath().toString());
        }

        if (preferences != null) {
            configuration.setPreferences(preferences);
        } else {
            // A preferences object is always present under "default", where copyOverlay uses it as
            // the overriding side.
            configuration.setPreferences(new DefaultPreferences());
        }

        // Every later read of properties goes through the "default" entry; copyOverLay keeps
        // config names found only on the from side, so this entry survives both overlays.
        holder.getConfig().put("default", configuration);

        // Given data sources go straight into the resolved list, which getDataSources of the built
        // configuration reads; the holder clone in copyOverLay copies this list, so the entries
        // survive the overlays.
        if (data != null && data.length > 0) {
            for (int i = 0; i <= data.length - 1; i++) {
                holder.getDataSourcesResolved().add(data[i]);
            }
        }
        // A YAML file on the classpath, if there is one, is overlaid here; for a key in both, its
        // property value replaces the builder's, so it can even replace resourcesLocation.
        ConfigurationHolder classpath = getClasspathConfiguration();
        if (classpath != null) {
            holder = ConfigurationFactory.copyOverLay(holder, classpath);
        }

        // Read after the classpath overlay, so a location that comes only from the packaged file
        // is accepted; the path must exist on disk.
        String resourcesPath = holder.getConfig().get("default").getProperties().get(RESOURCES_LOCATION);
        if (StringUtils.isEmpty(resourcesPath) || !Files.exists(Paths.get(resourcesPath))) {
            throw new AddressingException(Status.INVALID_CONFIGURATION, "Invalid resourcesLocation = " + resourcesPath);
        }

        Path resolvedResources = Paths.get(resourcesPath);

        // The resources folder may carry its own config/addressing.yaml; it is overlaid the same
        // way, so its properties win over every earlier layer.
        if (Files.exists(resolvedResources.resolve("config").resolve(DEFAULT_CONFIGURATION_FILE))) {
            ConfigurationHolder configurationHolder = ConfigurationFactory.configurationHolder(resolvedResources.resolve("config").resolve(DEFAULT_CONFIGURATION_FILE));

            holder = ConfigurationFactory.copyOverLay(holder, configurationHolder);
        }

		// Defaults are filled only when still empty: native binaries go under the platform
		// subdirectory of resources and the runtime lib under resources/lib; a value set by the
		// builder or by a YAML layer is kept.
		String nativeBinaries = holder.getConfig().get("default").getProperties().get(NATIVE_BINARIES_LOCATION);
		if (StringUtils.isEmpty(nativeBinaries)) {
			holder.getConfig().get("default").getProperties().put(NATIVE_BINARIES_LOCATION, resolvedResources.resolve(getBinaryPath()).toAbsolutePath().toString());
		}
		String runtimeLibLocation = holder.getConfig().get("default").getProperties().get(RUNTIME_LIB_LOCATION);
		if (StringUtils.isEmpty(runtimeLibLocation)) {
			holder.getConfig().get("default").getProperties().put(RUNTIME_LIB_LOCATION, resolvedResources.resolve("lib").toAbsolutePath().toString());
		}

		return new AddressingConfigurationImpl(holder);
	}

	/**
	 * Build an AddressingConfiguration object
	 *
	 * The configuration is read from the file found through the config location and name,
	 * or through the resources location.
	 *
	 * @param builderProps values used in the search and to fill in missing values at the end
	 * @param allowOverrides if true, use System properties as overrides also
	 * @return instance of AddressingConfiguration
	 * @throws AddressingException
	 */
	private static AddressingConfiguration build(Properties builderProps, boolean allowOverrides) throws AddressingException {
		try {
			// override passed in properties with system props
			if (allowOverrides) {
				// Only the keys in SEARCH_PROPERTIES with non-empty values replace the passed-in
				// ones, and builderProps is changed in place.
				getPropertyOverrides(System.getProperties(), builderProps);
			}

			// Let's first see if they gave us where resources are located...
			Path resourcesDir = null;
			Path configDir = null;
			// Validate we have addressing resources configuration so that we can default config, nativeBinaries and runtimeLib,
			// unless we have a config location explicitly.
			if (builderProps.containsKey(RESOURCES_LOCATION) || !builderProps.containsKey(CONFIGURATION_LOCATION)) {
				resourcesDir = getRequiredPath(RESOURCES_LOCATION, builderProps);
				if (!builderProps.containsKey(CONFIGURATION_LOCATION)) {
					// presume ./config
					configDir = resourcesDir.resolve("config");
					if (!Files.isDirectory(configDir)) {
						throw new AddressingException(
							Status.INVALID_CONFIGURATION,
							String.format(
								"Unable to find 'config' directory in '%s' (%s)",
								RESOURCES_LOCATION,
								resourcesDir.toAbsolutePath().toString()
							)
						);
					}
				}
			}

			// get configuration path, which may be directory or file
			if (null == configDir) {
				// Reached only when configLocation was given; getRequiredPath checks just that the
				// path exists, so it may be a file or a directory.
				configDir = getRequiredPath(CONFIGURATION_LOCATION, builderProps);
			}

			Path configFile;
			if (Files.isDirectory(configDir)) {
				// path is directory
				// get name and set location and name propties
				String configFileName = StringUtils.defaultString(builderProps.getProperty(CONFIGURATION_NAME), DEFAULT_CONFIGURATION_FILE);
				configFile = configDir.resolve(configFileName);
				if (!Files.isRegularFile(configFile)) {
					throw new AddressingException(
						Status.INVALID_CONFIGURATION,
						String.format(
							"Invalid configuration location: %s = %s , %s = %s , %s = %s",
							RESOURCES_LOCATION, builderProps.getProperty(RESOURCES_LOCATION),
							CONFIGURATION_LOCATION, builderProps.getProperty(CONFIGURATION_LOCATION),
							CONFIGURATION_NAME, configFileName
						)
					);
				}
			} else {
				// otherwise is file name that still needs to be resolved and default configuration will be in local dir
				// set the path to the config file and go up a level to get to the directory
				configFile = configDir;

				configDir = configFile.getParent();
			}

			// The resolved directory and file name are written back, so the fill-in step below
			// carries them into the configuration map.
			builderProps.setProperty(CONFIGURATION_LOCATION, configDir.toAbsolutePath().toString());
			builderProps.setProperty(CONFIGURATION_NAME, configFile.getFileName().toString());

			// if we didn't get resourcesDir from the properties, default it relative to the configuration directory we found - i.e. "parent"
			if (resourcesDir == null) {
				resourcesDir = configDir.getParent();

				addMissingPath(RESOURCES_LOCATION, resourcesDir, builderProps);
			}

			// Only set default value for nativeBinaries and runtimeLib if they were not specified
			addMissingPath(NATIVE_BINARIES_LOCATION, resourcesDir.resolve(getBinaryPath()), builderProps);
			addMissingPath(RUNTIME_LIB_LOCATION, resourcesDir.resolve("lib"), builderProps);

			// Unlike the instance build(), this reads only this one file, with no classpath
			// overlay.
			AddressingConfiguration config = ConfigurationFactory.fromFile(configFile);
			// configMap holds the default properties of the loaded file; each builder property,
			// not only the search keys, is copied in only where the file left it null or empty.
			Map<String, String> configMap = config.getConfiguration();
			// at the end fill in values missing from the configuration with builderProps
			builderProps.keySet().forEach(propertyName -> addMissingProperty((String) propertyName, builderProps, configMap));

			return config;
		} catch (Exception e) {
			// Every failure, including the AddressingExceptions thrown above, is rethrown as
			// INVALID_CONFIGURATION with its message and the original as cause.
			throw new AddressingException(Status.INVALID_CONFIGURATION, e.getMessage(), e);
		}
	}

	/**
	 * Get configuration packaged with this library, or null if not there.
	 *
	 * @return instance of ConfigurationHolder that represents the classpath
	 * packaged configuration, or null if not found.
	 */
	private static ConfigurationHolder getClasspathConfiguration() throws AddressingException {
		ConfigurationHolder holder = null;

		ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
		// The resource is looked up by name through the class loader of AddressingConfiguration;
		// try-with-resources closes the stream and tolerates a null one.
		try (
				InputStream inputStream = AddressingConfiguration.class.getClassLoader().getResourceAsStream(DEFAULT_CONFIGURATION_FILE);
				) {

			if (inputStream != null) { // no exception if not found
				holder = mapper.readValue(inputStream, ConfigurationHolder.class);
			}
		} catch (IOException e) {
			throw new AddressingException(Status.INVALID_CONFIGURATION, e.getMessage(), e);
		}

		return holder;
	}

	/**
	 * Returns the path named by the property. Throws INVALID_CONFIGURATION when the value is null
	 * or empty, or when it names nothing on disk; a file passes as well as a directory.
	 */
	private static Path getRequiredPath(String propertyName, Properties props) throws AddressingException {
		String propertyValue = props.getProperty(propertyName);
		if (StringUtils.isEmpty(propertyValue)) {
			throw new AddressingException(
				Status.INVALID_CONFIGURATION,
				String.format(
					"Required path was not provided: %s",
					propertyName
				)
			);
		}

		Path path = Paths.get(propertyValue);
		if (!Files.exists(path)) {
			throw new AddressingException(
				Status.INVALID_CONFIGURATION,
				String.format(
					"Required path does not exist: %s = %s",
					propertyName,
					propertyValue
				)
			);
		}

		return path;
	}

	/**
	 * Copies into builderProps: for each search key, a non-empty value in searchProps replaces any
	 * existing one.
	 */
	private static void getPropertyOverrides(Properties searchProps, Properties builderProps) {
		SEARCH_PROPERTIES.forEach(
			(propertyName) -> {
				String propertyValue = searchProps.getProperty(propertyName);
				if (StringUtils.isNotEmpty(propertyValue)) {
					builderProps.setProperty(propertyName, propertyValue);
				}
			}
		);
	}

	/**
	 * A present key is left alone even if its value is empty, since only containsKey is checked; a
	 * stored path is made absolute.
	 */
	private static void addMissingPath(String propertyName, Path path, Properties destProps) {
		if (!destProps.containsKey(propertyName)) {
			destProps.setProperty(
				propertyName,
				path.toAbsolutePath().toString()
			);
		}
	}

	/**
	 * Copies a value only when the destination's is null or an empty string and the source's is
	 * not; raw maps let both Properties and Map<String,String> fit.
	 */
	@SuppressWarnings("unchecked")
	private static void addMissingProperty(String propertyName, Map sourceMap, Map destMap) {
		if (isEmpty(destMap.get(propertyName)) && !isEmpty(sourceMap.get(propertyName))) {
			destMap.put(propertyName, sourceMap.get(propertyName));
		}
	}

	/**
	 * True for null or an empty String; any other object, including a non-String, counts as
	 * non-empty.
	 */
	private static boolean isEmpty(Object o) {
		return o == null || o instanceof String && StringUtils.isEmpty((String) o);
	}

	/**
	 * Returns the platform subdirectory under resources that holds the native binaries. E.g.
	 * Solaris reporting version 5.11 gives bin/solaris64/2.11.
	 */
	private static String getBinaryPath() throws AddressingException {
		String res;
		OperatingSystemInfo.OS os = OperatingSystemInfo.getOs();
		switch (os) {
			case WINDOWS:
				res = "bin/win64";
				break;
			case UNIX:
				res = "bin/linux64";
				break;
			case AIX:
				res = "bin/aix64";
				break;
			case HP_UX:
				res = "bin/hpux64/"+getVersion(os);
				break;
			case SOLARIS:
				res = "bin/solaris64/"+getVersion(os);
				break;
			default:
				throw new AddressingException(Status.INVALID_CONFIGURATION, "Unsupported platform:" + os.name() + " : " + os.getVersion());
		}
		return res;
	}

	private static String getVersion(OperatingSystemInfo.OS os) throws AddressingException {
		// Compares enum names. HP-UX and Solaris are the only platforms given a version
		// subdirectory, and any version not matched below is rejected. 11.23 is tested before
		// 11.31, so a string containing both gives 11.23.
		if (OperatingSystemInfo.OS.HP_UX.name().equals(os.name())) {
			// 11.31 and 11.23
			if ((os.getVersion() != null) && os.getVersion().contains("11.23")) {
				return "11.23";
			} else if ((os.getVersion() != null) && os.getVersion().contains("11.31")) {
				return "11.31";
			} else {
				throw new AddressingException(Status.INVALID_CONFIGURATION, "Unsupported platform:" + os.name() + " : " + os.getVersion());
			}
		} else if (OperatingSystemInfo.OS.SOLARIS.name().equals(os.name())) {
			// 11 and 10
			if ((os.getVersion() != null) && (os.getVersion().contains("2.10") || os.getVersion().contains("5.10"))) {
				return "2.10";
			} else if ((os.getVersion() != null) && (os.getVersion().contains("2.11") || os.getVersion().contains("5.11"))) {
				return "2.11";
			} else {
				throw new AddressingException(Status.INVALID_CONFIGURATION, "Unsupported platform:" + os.name() + " : " + os.getVersion());
			}
		} else {
			throw new AddressingException(Status.INVALID_CONFIGURATION, "Unsupported platform:" + os.name() + " : " + os.getVersion());
		}
	}

}
