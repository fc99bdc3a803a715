/*
 * Weighted, labelled source of `Addresser` instances; `getAddresser` builds one from an
 * `AddressingConfiguration` or throws `AddressingException`.
 */
package org.li.addressing.v1.factory;

import org.li.addressing.common.Weighted;
import org.li.addressing.configuration.AddressingConfiguration;
import org.li.addressing.v1.AddressingException;

public interface AddressFactory extends Weighted {
    String label();

    Addresser getAddresser(AddressingConfiguration configuration) throws AddressingException;
}
