/*
 * Exercises the pooled addresser, and the remote factory that runs an engine in a child JVM over
 * RMI, using fake engines from the Engines helper whose answers can be read back with answeredBy.
 * Each test writes one YAML file whose default properties set the pool or remote options, then
 * builds the configuration from it. The remote test finds the child JVM in the process tree by the
 * RMIServer class name on its command line. It then checks that closing the remote addresser, or a
 * failed start, leaves that process ended.
 */
package org.li.addressing.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.li.addressing.Engines.address;
import static org.li.addressing.Engines.answeredBy;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.li.addressing.Engines;
import org.li.addressing.common.Features;
import org.li.addressing.configuration.AddressingConfiguration;
import org.li.addressing.configuration.ConfigurationFactory;
import org.li.addressing.context.pool.PooledAddresser;
import org.li.addressing.context.rmi.RMIServer;
import org.li.addressing.context.rmi.RemoteAddressFactory;
import org.li.addressing.v1.AddressingException;
import org.li.addressing.v1.factory.Addresser;
import org.li.addressing.v1.model.KeyValue;
import org.li.addressing.v1.model.LookupTypes;
import org.li.addressing.v1.model.Status;

class PooledRemoteTest {

    @TempDir
    Path dir;

    /**
     * Inserts the given YAML flow map as the default properties, so "{POOL_MAX_ACTIVE: '1'}" gives
     * config: {default: {properties: {POOL_MAX_ACTIVE: '1'}}}; each call overwrites the same file,
     * which is read at once.
     */
    private AddressingConfiguration configuration(String properties) throws Exception {
        Path file = Files.writeString(dir.resolve("addressing.yaml"), "config: {default: {properties: " + properties + "}}");
        return ConfigurationFactory.fromFile(file);
    }

    @Test
    void poolReplacesInstancesThatFailed() throws Exception {
        Engines.Factory factory = new Engines.Factory("pooled", 1, Features.GEOCODE);
        // With at most one active and one idle instance, every call goes through the same engine
        // until it is dropped, so factory.created counts the replacements directly.
        PooledAddresser pooled = new PooledAddresser(configuration("{POOL_MAX_ACTIVE: '1', POOL_MAX_IDLE: '1'}"), factory);

        assertEquals("pooled geocode a", answeredBy(pooled.geocode(address("a"), null)));
        // An address named after a status makes the fake engine fail with that status, and an
        // INVALID_REQUEST failure leaves the instance in the pool, as the count of 1 shows.
        assertEquals(Status.INVALID_REQUEST, assertThrows(AddressingException.class,
                () -> pooled.geocode(address("INVALID_REQUEST"), null)).getStatus());
        assertEquals(1, factory.created.size());
        // A FATAL_EXCEPTION gets the failed instance closed, and the next call creates a second
        // one.
        assertEquals(Status.FATAL_EXCEPTION, assertThrows(AddressingException.class,
                () -> pooled.geocode(address("FATAL_EXCEPTION"), null)).getStatus());
        assertTrue(factory.created.get(0).closed);
        assertEquals("pooled geocode b", answeredBy(pooled.geocode(address("b"), null)));
        assertEquals(2, factory.created.size());

        // Closing the pool closes the instance it still holds.
        pooled.close();
        assertTrue(factory.created.get(1).closed);
    }

    @Test
    void remoteRoundTripThroughChildJvm() throws Exception {
        int freePort;
        // Binding port 0 lets the system pick a free port, and the socket is closed at once so
        // that the remote registry can bind that port later.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        // An ephemeral registry port first, then an explicit one.
        for (String port : new String[] {"", ", REMOTE_PORT: '" + freePort + "'"}) {
            // The first pass gives no REMOTE_PORT and the second appends one, giving for example
            // "{REMOTE_JVM_OPTS: -Djava.rmi.server.hostname=localhost, REMOTE_PORT: '50123'}".
            roundTrip(configuration("{REMOTE_JVM_OPTS: -Djava.rmi.server.hostname=localhost" + port + "}"));
        }
        // An engine that fails to start in the child fails getAddresser, and the child is ended.
        AddressingException refused = assertThrows(AddressingException.class, () -> startRemote(
                configuration("{REMOTE_JVM_OPTS: -Djava.rmi.server.hostname=localhost, ENGINE_REFUSES: FATAL_EXCEPTION}")));
        assertEquals(Status.FATAL_EXCEPTION, refused.getStatus());
        // The child may already be gone, so it is optional; otherwise completeOnTimeout ends the
        // wait after 20 seconds at the latest, and the assertion then checks that the process
        // exited.
        child().ifPresent(p -> assertFalse(p.onExit().completeOnTimeout(p, 20, TimeUnit.SECONDS).join().isAlive()));
    }

    /**
     * Matches on the full command line, which is empty when the system reports none, and takes the
     * first match, which relies on the tests ending each child before starting the next.
     */
    private static Optional<ProcessHandle> child() {
        return ProcessHandle.current().children()
                .filter(p -> p.info().commandLine().orElse("").contains(RMIServer.class.getName())).findFirst();
    }

    private void roundTrip(AddressingConfiguration configuration) throws Exception {
        Addresser remote = startRemote(configuration);
        // The handle is taken before any request so that the same process can be checked after
        // close.
        ProcessHandle child = child().orElseThrow();

        try {
            // Answers prefixed with runtime come from the RuntimeLibFactory engine that the extra
            // jar registers, reached in the child through RMI.
            assertEquals("runtime geocode 1 Main St", answeredBy(remote.geocode(address("1 Main St"), null)));
            assertEquals("runtime lookup PB_KEY=7", answeredBy(remote.lookup(LookupTypes.PB_KEY, null, new KeyValue("7"))));
        } finally {
            // Closing in finally ends the child even when an assertion fails, and the check after
            // it expects the process gone as soon as close returns.
            remote.close();
        }
        assertFalse(child.isAlive());
    }

    private Addresser startRemote(AddressingConfiguration configuration) throws Exception {
        // Without runtimeLibLocation the child JVM runs on the class path of the context class
        // loader: this one's, and a jar that registers the tests' engine.
        List<URL> classPath = new ArrayList<>();
        // Every entry of this JVM's class path becomes a URL of the new loader.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.add(Paths.get(entry).toUri().toURL());
        }
        classPath.add(Engines.servicesJar(dir.resolve("engine.jar"), Engines.RuntimeLibFactory.class).toUri().toURL());
        // The previous context loader is restored in finally, so later code on this thread does
        // not keep the temporary loader, which is closed when the try block ends.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try (URLClassLoader loader = new URLClassLoader(classPath.toArray(new URL[0]), previous)) {
            Thread.currentThread().setContextClassLoader(loader);
            return new RemoteAddressFactory().getAddresser(configuration);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }
}
