/*
 * Supplies an Addresser whose work runs in a separate JVM. getAddresser gets or creates a registry
 * in this JVM through RemoteServerManager and launches a child java process running RMIServer with
 * the registry's actual port and a random name. It then polls the registry until the child binds
 * its stub, initializes the stub with the configuration, and wraps the stub and process in a
 * RemoteProxy. The child's class path comes from the runtime lib directory when it is configured,
 * otherwise from the context class loader's URLs.
 */
package org.li.addressing.context.rmi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.li.addressing.configuration.AddressingConfiguration;
import org.li.addressing.configuration.AddressingConfigurationBuilder;
import org.li.addressing.v1.AddressingException;
import org.li.addressing.v1.factory.AddressFactory;
import org.li.addressing.v1.factory.Addresser;
import org.li.addressing.v1.model.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteAddressFactory implements AddressFactory {

    private static final Logger logger = LoggerFactory.getLogger(RemoteAddressFactory.class);

    private static final String KEY_REMOTE = "REMOTE";
    private static final String KEY_REMOTE_PORT = "REMOTE_PORT";
    private static final String KEY_REMOTE_JVM_OPTS = "REMOTE_JVM_OPTS";
    private static final String KEY_REMOTE_RMI_LEASE_VALUE = "REMOTE_RMI_LEASE_VALUE";
    private static final String KEY_REMOTE_RMI_CHECK_INTERVAL = "REMOTE_RMI_CHECK_INTERVAL";
    private static final String KEY_REMOTE_LOGGING_CONFIG = "REMOTE_LOGGING_CONFIG";

    @Override
    public String label() {
        return "remote_address";
    }

    @Override
    public Addresser getAddresser(AddressingConfiguration configuration) throws AddressingException {

        // A null configuration fails here, before any registry is created or process started.
        Objects.requireNonNull(configuration, "configuration must not be null");

        // This UUID is both the name the child binds and the name getClient looks up, so
        // concurrent calls that share one registry never collide.
        String name = UUID.randomUUID().toString();

        try {
            Map<String,String> configurationProperties = configuration.getConfiguration();
            String remote = configurationProperties.getOrDefault(KEY_REMOTE, "true");
            String port = configurationProperties.get(KEY_REMOTE_PORT);
            ServerInfo serverInfo;
            // A set port selects a registry on that exact port. A missing or empty port passes 0,
            // which RemoteServerManager treats as a request for an ephemeral port. A non-numeric
            // value throws NumberFormatException, which the catch below turns into
            // INVALID_CONFIGURATION.
            if (StringUtils.isNotEmpty(port)) {
                int portInUse = Integer.parseInt(port);
                serverInfo = RemoteServerManager.getOrCreate(portInUse);
            } else {
                serverInfo = RemoteServerManager.getOrCreate(0);
            }
            Registry registry = serverInfo.getRegistry();
            if (registry == null) {
                logger.info("CLIENT-pre {} Registry not created", name);
            } else {
                logger.info("CLIENT-pre {} Registry found with apps {}", name, Arrays.asList(registry.list()));
            }
            logger.info("CLIENT-pre {} start server", name);
            // serverInfo.getPort() is the port actually listened on, so for an ephemeral registry
            // the child gets the resolved port rather than 0.
            Process process = start(name, serverInfo.getPort(), configurationProperties, buildCommandsFromConfig(configuration));
            return getClient(name, serverInfo.getPort(), configuration, process);
        } catch (AddressingException e) {
            throw e;
        } catch(Exception e){
            throw new AddressingException(Status.INVALID_CONFIGURATION, e.getMessage(), e);
        }
    }

    /**
     * Decodes percent escapes in the URL's file part, so "/opt/my%20libs/a.jar" becomes "/opt/my
     * libs/a.jar". The empty string returned after a caught exception is removed by the caller's
     * filter.
     */
    private static String toFilePath(URL u){
        try {
            return URLDecoder.decode(u.getFile(),"UTF-8");
        }catch(UnsupportedEncodingException e){

        }
        return "";
    }

    private List<String> buildCommandsFromConfig(AddressingConfiguration configuration) throws AddressingException {

        List<String> commands = new ArrayList<>();

        try {
            StringBuilder path = new StringBuilder();



            String lib = configuration.getConfiguration().get(AddressingConfigurationBuilder.RUNTIME_LIB_LOCATION);
            if (StringUtils.isNotEmpty(lib)) {
                Path libPath = Paths.get(lib).toAbsolutePath();
                path.append(libPath.toString()).append(File.separator).append("*");
                String loggingConfig = configuration.getConfiguration().get(KEY_REMOTE_LOGGING_CONFIG);
                if (StringUtils.isNotEmpty(loggingConfig)) {
                    commands.add("-Dlog4j.configurationFile=" + "file://" + loggingConfig);
                } else {
                    Path logFile = libPath.resolve("log4j2.xml");
                    if (Files.exists(logFile)) {
                        commands.add("-Dlog4j.configurationFile=" + "file://" + logFile.toAbsolutePath().toString());
                    }
                }
            }
            // path is non-empty only when lib was set, so the context-class-loader fallback below
            // runs only when no lib directory is configured.
            if (path.length() > 0) {
                commands.add("-classpath");
                commands.add(path.toString());
                return commands;
            }
        }catch (Exception e){
            throw new AddressingException(Status.INVALID_CONFIGURATION, e.getMessage(), e);
        }
        // Joins the decoded URL paths with the platform path separator. This cast sits outside the
        // try, so a non-URLClassLoader context loader throws ClassCastException up to
        // getAddresser, which wraps it as INVALID_CONFIGURATION.
        String classpath = Arrays.stream(((URLClassLoader) Thread.currentThread().getContextClassLoader()).getURLs())
            .map(RemoteAddressFactory::toFilePath)
            .filter(res->StringUtils.isNotEmpty(res))
            .collect(Collectors.joining(File.pathSeparator));
        commands.add("-classpath");
        commands.add(classpath);
        return commands;
    }

    /**
     * Assembles the command in a fixed order: the java binary, the DGC lease and check interval
     * (defaults 60000 and 20000 ms), the class path and logging options, the optional JVM options,
     * then the RMIServer class name, port and name. The last three must stay last because
     * RMIServer reads them as its arguments.
     */
    private Process start(String name, int port, Map<String, String> configurationProperties, List<String> extCommands) throws IOException, InterruptedException {

        String java = System.getProperty("java.home") + "/bin/java";

        List<String> commands = new ArrayList<>(Arrays.asList(new String[]{
                java,
                "-Djava.rmi.dgc.leaseValue=" + configurationProperties.getOrDefault(KEY_REMOTE_RMI_LEASE_VALUE, "60000"),
                "-Dsun.rmi.dgc.checkInterval=" + configurationProperties.getOrDefault(KEY_REMOTE_RMI_CHECK_INTERVAL, "20000")
        }));
        commands.addAll(extCommands);
        if (configurationProperties.containsKey(KEY_REMOTE_JVM_OPTS)) {
            // The whole value goes in as one argument, so several options in one string are not
            // split into separate arguments.
            commands.add(configurationProperties.get(KEY_REMOTE_JVM_OPTS));
        }
        commands.addAll(Arrays.asList(new String[]{
                RMIServer.class.getName(),
                String.valueOf(port),
                name
        }));

        logger.info("CLIENT-pre {} start server with params {}", name, Arrays.asList(commands));

        // inheritIO sends the child's standard output and error to this process's own streams.
        Process process = new ProcessBuilder()
                .inheritIO()
                .command(commands)
                .start();

        // Destroys the child when this JVM exits, even if the returned proxy is never closed.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));

        try (InputStream error = process.getErrorStream()) {
            if (error != null) {
                for (int i = 0; i < error.available(); i++) {
                    logger.error("REMOTE {} - {}", name, error.read());
                }
            }
        }

        return process;
    }

    /**
     * Polls the registry up to 1000 times, 100 ms apart (about 100 s in all), until the child has
     * bound its stub. If it never does, or the calling thread is interrupted, or initialize fails,
     * the child is ended and the call fails.
     */
    private Addresser getClient(String name, int port, AddressingConfiguration configuration, Process process) throws RemoteException, AddressingException {


        logger.info("CLIENT {} lookup started on port {}", name, port);
        Registry registry = LocateRegistry.getRegistry(port);
        RemoteAddresser base = null;
        // The monitor on this is required to call this.wait. wait(100) acts as a 100 ms pause and
        // releases the lock while waiting. counter is incremented before each lookup, so the first
        // failed attempt logs "Attempt 2".
        synchronized (this) {
            int counter = 1;
            boolean waiting = true;
            while (waiting && counter <= 1000) {
                counter += 1;
                try {
                    base = (RemoteAddresser) registry.lookup(name);
                    waiting = false;
                } catch (NotBoundException e) {
                    logger.debug("Attempt {}, {} Waiting for RMI remote process to be initialized", counter, name);
                    try {
                        this.wait(100);
                    } catch (InterruptedException e1) {
                        logger.debug(e1.getMessage(), e1);
                        // Restores the interrupt flag for the caller. The loop then exits with
                        // base still null, which leads to the destroy-and-fail branch below.
                        Thread.currentThread().interrupt();
                        waiting = false;
                    }
                }
            }
        }
        logger.info("CLIENT {} apps available on server {}", name, Arrays.asList(registry.list()));
        if (base == null) {
            process.destroy();
            throw new AddressingException(Status.REMOTE_EXCEPTION, "RMI remote process " + name + " was not bound on port " + port);
        }

        try {
            // Runs in the child, which builds its engines there. On failure the child is destroyed
            // and the same exception is rethrown, either AddressingException or RemoteException.
            base.initialize(configuration);
        } catch(Exception e){
            logger.error(e.getMessage(), e);
            process.destroy();
            throw e;
        }
        logger.info("CLIENT {} app client created", name);

        // From here the proxy owns the process, and closing the proxy ends the child.
        return new RemoteProxy(base, process);
    }

    /**
     * Serializes any object to JSON with a new ObjectMapper created on each call.
     */
    public String toString(Object o) throws JsonProcessingException {

        ObjectMapper mapper = new ObjectMapper();

        return mapper.writeValueAsString(o);
    }

    @Override
    public int priority() {
        return 1000;
    }
}
