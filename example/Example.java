import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.li.addressing.AddressingBuilder;
import org.li.addressing.configuration.AddressingConfiguration;
import org.li.addressing.configuration.AddressingConfigurationBuilder;
import org.li.addressing.context.pool.PooledAddresser;
import org.li.addressing.context.rmi.RemoteAddressFactory;
import org.li.addressing.v1.Addressing;
import org.li.addressing.v1.model.Candidate;
import org.li.addressing.v1.model.RequestAddress;

/**
 * Geocodes two addresses with the engines found in the lib folder of a resources folder, first
 * through the split class loader, then through a pool of engines that run in a child JVM.
 * Usage: java Example.java RESOURCES_FOLDER (example/run.sh lays the folder out and runs it).
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Path resources = Paths.get(args[0]);
        AddressingConfiguration configuration = new AddressingConfigurationBuilder().withResources(resources).build();

        Addressing addressing = new AddressingBuilder().withConfiguration(configuration).build();
        try {
            geocode("split class loader", addressing);
        } finally {
            ((AutoCloseable) addressing).close();
        }

        // The child JVM runs on the jars of lib/ and finds the engine there.
        PooledAddresser pooled = new PooledAddresser(configuration, new RemoteAddressFactory());
        try {
            geocode("child JVM", pooled);
        } finally {
            pooled.close();
        }
    }

    private static void geocode(String through, Addressing addressing) throws Exception {
        List<RequestAddress> requests = List.of(
                address("US", "350  maple ave", "Springfield IL 62701"),
                address("CA", "200 King St W", "toronto ON M5H 3T4"));
        for (RequestAddress request : requests) {
            for (Candidate candidate : addressing.geocode(request, null).getCandidates()) {
                System.out.printf("%s: %s -> %s (%s) at %.4f, %.4f%n", through, request.getAddressLines(),
                        candidate.getAddress().getAddressLines(), candidate.getAddress().getCountry(),
                        candidate.getLatitude(), candidate.getLongitude());
            }
        }
    }

    private static RequestAddress address(String country, String... lines) {
        RequestAddress address = new RequestAddress();
        address.setCountry(country);
        address.setAddressLines(List.of(lines));
        return address;
    }
}
