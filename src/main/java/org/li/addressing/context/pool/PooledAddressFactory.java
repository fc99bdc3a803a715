/*
 * Supplies Addresser instances to a commons-pool2 pool. Each new instance comes from the
 * AddressFactory using the stored configuration and is wrapped in a DefaultPooledObject. It is
 * closed when the pool destroys it.
 */
package org.li.addressing.context.pool;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.li.addressing.configuration.AddressingConfiguration;
import org.li.addressing.v1.factory.AddressFactory;
import org.li.addressing.v1.factory.Addresser;

/**
 * {@link PooledObjectFactory} {@link Addressing} Addresser
 * 
 *
 */
public class PooledAddressFactory extends BasePooledObjectFactory<Addresser> {

	AddressingConfiguration configuration;
	AddressFactory factory;

	public PooledAddressFactory(AddressingConfiguration configuration, AddressFactory factory) {
		this.configuration = configuration;
		this.factory = factory;
	}

	@Override
	public Addresser create() throws Exception {
		return factory.getAddresser(configuration);
	}

	@Override
	public PooledObject<Addresser> wrap(Addresser api) {
		return new DefaultPooledObject<Addresser>(api);
	}
	
	//close
	@Override
	public void destroyObject(PooledObject<Addresser> p) throws Exception {
	    try {
	    	Addresser api = p.getObject();
	    	if(api!=null) {
	    		api.close();	
	    	}
	    }
	    finally {
	        // The base destroy step runs even when close throws, so pool cleanup still happens
	        // while the close error still reaches the pool.
	        super.destroyObject(p);
	    }
	}
}
