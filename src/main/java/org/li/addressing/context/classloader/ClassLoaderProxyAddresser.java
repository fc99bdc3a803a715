/*
 * Wraps an Addresser so that each call runs with a chosen class loader installed as the thread's
 * context class loader. A finally block restores the previous loader, even when the call throws.
 * Every operation first checks that the wrapped instance is still present, so calls after close
 * fail with INVALID_CONFIGURATION instead of a NullPointerException. close releases the wrapped
 * addresser and, when the loader is a URLClassLoader, closes that too; finalize calls close.
 */
package org.li.addressing.context.classloader;

import java.net.URLClassLoader;
import java.util.List;

import org.li.addressing.common.Feature;
import org.li.addressing.v1.AddressingException;
import org.li.addressing.v1.Capabilities;
import org.li.addressing.v1.LookupType;
import org.li.addressing.v1.Preferences;
import org.li.addressing.v1.factory.AddressFactory;
import org.li.addressing.v1.factory.Addresser;
import org.li.addressing.v1.model.KeyValue;
import org.li.addressing.v1.model.RequestAddress;
import org.li.addressing.v1.model.Response;
import org.li.addressing.v1.model.Status;

public class ClassLoaderProxyAddresser implements Addresser {
    /**
     * The loader installed around each delegated call and closed with this proxy;
     * SplitClassLoaderFactory passes in the URLClassLoader it built.
     */
    ClassLoader classLoader;
    /**
     * close sets this to null, which is the state validateInstance looks for.
     */
    Addresser addressing;
    List<AddressFactory> addressFactories;

    public ClassLoaderProxyAddresser(List<AddressFactory> addressFactories, Addresser addressing, ClassLoader classLoader) {
        this.classLoader = classLoader;
        this.addressing = addressing;
        this.addressFactories = addressFactories;
    }

    @Override
    public Response verify(RequestAddress address, Preferences preferences) throws AddressingException {
        // Checked before the loader swap, so a closed proxy throws without touching the thread's
        // context loader.
        validateInstance();
        // Saved so the finally block can put back whatever loader the caller had, which keeps the
        // swap from leaking outside this call.
        ClassLoader current = Thread.currentThread().getContextClassLoader();
        try {
            // While the call runs, code that looks up classes or services through the context
            // loader, such as ServiceLoader.load(Class), sees this loader's libraries. Every other
            // method here repeats the same save, swap and restore steps.
            Thread.currentThread().setContextClassLoader(classLoader);
            return addressing.verify(address, preferences);
        } finally {
            Thread.currentThread().setContextClassLoader(current);
        }
    }

    @Override
    public Response geocode(RequestAddress address, Preferences preferences) throws AddressingException {
        validateInstance();
        ClassLoader current = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(classLoader);
            return addressing.geocode(address, preferences);
        } finally {
            Thread.currentThread().setContextClassLoader(current);
        }
    }

    @Override
    public Response parse(RequestAddress address, Preferences preferences) throws AddressingException {
        validateInstance();
        ClassLoader current = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(classLoader);
            return addressing.parse(address, preferences);
        } finally {
            Thread.currentThread().setContextClassLoader(current);
        }
    }

    @Override
    public Response interactive(RequestAddress address, Preferences preferences) throws AddressingException {
        validateInstance();
        ClassLoader current = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(classLoader);
            return addressing.interactive(address, preferences);
        } finally {
            Thread.currentThread().setContextClassLoader(current);
        }
    }

    @Override
    public Response lookup(LookupType type, Preferences preferences, KeyValue key) throws AddressingException {
        validateInstance();
        ClassLoader current = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(classLoader);
            return addressing.lookup(type, preferences, key);
        } finally {
            Thread.currentThread().setContextClassLoader(current);
        }
    }

    @Override
    public Response reverseGeocode(Double x, Double y, Preferences preferences) throws AddressingException {
        validateInstance();
        ClassLoader current = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(classLoader);
            return addressing.reverseGeocode(x, y, preferences);
        } finally {
            Thread.currentThread().setContextClassLoader(current);
        }
    }

    @Override
    public Response address(List<Feature> feature, RequestAddress address, Preferences preferences) throws AddressingException {
        validateInstance();
        ClassLoader current = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(classLoader);
            return addressing.address(feature, address, preferences);
        } finally {
            Thread.currentThread().setContextClassLoader(current);
        }
    }

    @Override
    public Capabilities capabilities() throws AddressingException {
        validateInstance();
        ClassLoader current = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(classLoader);
            return addressing.capabilities();
        } finally {
            Thread.currentThread().setContextClassLoader(current);
        }
    }

    /**
     * Throws INVALID_CONFIGURATION when the delegate is null, which happens after close has run or
     * when the proxy was built with a null addresser.
     */
    private void validateInstance() throws AddressingException {
        if (addressing == null) {
            throw new AddressingException(Status.INVALID_CONFIGURATION, "Invalid addressing api context, instance may have been terminated");
        }
    }

    /**
     * Closes the proxy if it is still open when the garbage collector reaches it. After an
     * explicit close this only closes the loader again, because the delegate is already null.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    @Override
    public void close() throws Exception {
        if (addressing != null) {
            // The delegate is closed before the field is nulled, so if its close throws, the field
            // stays set and a later close tries again.
            addressing.close();
            addressing = null;
        }
        // Closing a URLClassLoader releases the jar files it opened, after which it cannot load
        // new classes or resources.
        if (classLoader != null && classLoader instanceof URLClassLoader) {
            ((URLClassLoader) classLoader).close();
        }
    }

    @Override
    public List<Feature> features() {
        return null;
    }
}
