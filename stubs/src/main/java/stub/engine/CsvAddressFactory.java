/*
 * Initializes every configured data source with the default settings and gathers the rows of its
 * file into one addresser; folders without the file are skipped, rows without five fields are
 * dropped, and unreadable files or bad coordinates fail with INVALID_CONFIGURATION.
 */
package stub.engine;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.li.addressing.configuration.AddressingConfiguration;
import org.li.addressing.configuration.DataSource;
import org.li.addressing.v1.AddressingException;
import org.li.addressing.v1.factory.AddressFactory;
import org.li.addressing.v1.factory.Addresser;
import org.li.addressing.v1.model.Status;

/**
 * Stand-in for an outside address engine, which cannot be had here. It prepares each configured
 * data source and reads the address records of the addresses.csv file in its folder: one record a
 * line, "id,country,address lines joined by |,latitude,longitude", after a header line.
 */
public class CsvAddressFactory implements AddressFactory {

    static final String LABEL = "csv";
    private static final String DATA_FILE = "addresses.csv";

    @Override
    public String label() {
        return LABEL;
    }

    @Override
    public int priority() {
        return 100;
    }

    @Override
    public Addresser getAddresser(AddressingConfiguration configuration) throws AddressingException {
        List<CsvAddresser.Record> records = new ArrayList<>();
        for (DataSource dataSource : configuration.getDataSources()) {
            dataSource.initialize(configuration.getConfiguration());
            Path file = dataSource.dataLocation().resolve(DATA_FILE);
            if (Files.exists(file)) {
                try {
                    List<String> lines = Files.readAllLines(file);
                    for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
                        String[] fields = line.split(",");
                        if (fields.length == 5) {
                            records.add(new CsvAddresser.Record(fields[0].trim(), fields[1].trim(), Arrays.asList(fields[2].split("\\|")),
                                    Double.parseDouble(fields[3]), Double.parseDouble(fields[4])));
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    throw new AddressingException(Status.INVALID_CONFIGURATION, "Unreadable address data " + file, e);
                }
            }
        }
        return new CsvAddresser(records);
    }
}
