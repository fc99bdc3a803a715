/*
 * Implements the Addresser operations by borrowing an instance from a commons-pool2
 * GenericObjectPool for each call and delegating the call to it. The pool is built once in the
 * constructor on top of PooledAddressFactory, with size limits read from the configuration map.
 * Every operation follows the same cycle: borrow, delegate, then hand the instance back in a
 * finally block. Failures whose status marks the instance as broken invalidate it instead, so the
 * pool destroys it, closing it through PooledAddressFactory, and later calls get a fresh one.
 * close shuts the whole pool down.
 */
package org.li.addressing.context.pool;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.li.addressing.common.Feature;
import org.li.addressing.configuration.AddressingConfiguration;
import org.li.addressing.v1.Addressing;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * {@link Addresser} API
 * {@link PooledObjectFactory}
 * 
 * @see  PooledAddressFactory
 * 
 * 
 * 
 *
 */
public class PooledAddresser implements Addresser {

	private static final Logger logger = LoggerFactory.getLogger(PooledAddresser.class);
	/**
	 * Shared by all calls and threads. The pool owns the instances, and each borrowed instance
	 * must be either returned or invalidated, never both.
	 */
	private GenericObjectPool<Addressing> genericObjectPool;

	
	/**
	 * Takes 
	 * {@link AddressingConfiguration} configuration
	 * {@link AddressFactory} addressFactory
	 * 
	 * 
	 * @param configuration AddressingConfiguration
	 * @param addressFactory  AddressFactory
	 */
	public PooledAddresser(AddressingConfiguration configuration, AddressFactory addressFactory) {
		Objects.requireNonNull(configuration, "configuration must not be null");
		Objects.requireNonNull(addressFactory, "addressFactory must not be null");
		GenericObjectPoolConfig config = getPoolConfig(configuration);
		// Instances are created through PooledAddressFactory.create when a borrow finds no idle
		// one, and each is built from the same configuration.
		this.genericObjectPool = new GenericObjectPool(new PooledAddressFactory(configuration, addressFactory), config);
	}

	/**
	 * Starts from GenericObjectPoolConfig defaults and overrides only the keys present in the
	 * configuration map, in the order max total, max idle, min idle. A null map keeps every
	 * default.
	 */
	private GenericObjectPoolConfig getPoolConfig(AddressingConfiguration configuration) {
	
		GenericObjectPoolConfig config = new GenericObjectPoolConfig();
		try {
			Map<String, String> defaultConfig = configuration.getConfiguration();
			if(defaultConfig!=null) {
				final String POOL_MAX_ACTIVE = "POOL_MAX_ACTIVE";
				final String POOL_MAX_IDLE = "POOL_MAX_IDLE";
				final String POOL_MIN_IDLE = "POOL_MIN_IDLE";
				// POOL_MAX_ACTIVE maps onto the pool's max total, the cap on instances borrowed
				// plus idle.
				if(defaultConfig.containsKey(POOL_MAX_ACTIVE)) {
					config.setMaxTotal(Integer.parseInt(defaultConfig.get(POOL_MAX_ACTIVE)));
				}
				if(defaultConfig.containsKey(POOL_MAX_IDLE)) {
					config.setMaxIdle(Integer.parseInt(defaultConfig.get(POOL_MAX_IDLE)));					
				}
				if(defaultConfig.containsKey(POOL_MIN_IDLE)) {
					config.setMinIdle(Integer.parseInt(defaultConfig.get(POOL_MIN_IDLE)));					
				}
			}
		}catch(Exception e) {
			// A value that is not an integer, or is null, throws NumberFormatException and stops
			// parsing. Settings applied before it stay, later ones are skipped, and the failure is
			// logged only at debug level. For example, POOL_MAX_ACTIVE=8, POOL_MAX_IDLE=abc and
			// POOL_MIN_IDLE=2 give max total 8 but default max idle and min idle.
			logger.debug(e.getMessage(), e);
		}
		return config;
	}

	/**
	 * Serves as the template for the operations below. The result comes straight from the borrowed
	 * instance, and the catch blocks only decide whether that instance goes back to the pool or is
	 * discarded.
	 */
	@Override
	public Response verify(RequestAddress address, Preferences preferences) throws AddressingException {
		Addressing addressing = null;
		try {
			// Either reuses an idle instance or creates one through the factory. When max total
			// instances are all in use, the pool's default settings make this call wait for one to
			// come back.
			addressing = genericObjectPool.borrowObject();
			return addressing.verify(address, preferences);
		} catch (AddressingException e) {
			// Remote, fatal and configuration failures are taken to mean this instance can no
			// longer be used. Any other status leaves the instance in service.
			if (Status.REMOTE_EXCEPTION.equals(e.getStatus()) || Status.FATAL_EXCEPTION.equals(e.getStatus())
					|| Status.INVALID_CONFIGURATION.equals(e.getStatus())) {
				logger.error("failure while processing address {} preferences {}", address, preferences);
				try {
					genericObjectPool.invalidateObject(addressing);
					addressing = null;
				}catch(Exception ex) {
				  // If invalidation fails, the caller gets the invalidation error under the
				  // original status, with the original exception suppressed in its cause.
				  ex.addSuppressed(e);
				  throw new AddressingException(e.getStatus(), ex.getMessage(), ex);
				}
				// This is thrown from inside the catch block, so the later catch (Exception)
				// clause does not intercept it. The caller gets the original status, with the
				// original exception as cause.
				throw new AddressingException(e.getStatus(), "invalid addressing context", e);
			} else {
				// The instance is still usable, so the finally block returns it to the pool and
				// the exception passes through unchanged.
				throw e;
			}
		} catch (Exception e) {
			// Anything else becomes INVALID_CONFIGURATION, for example a borrow that fails or a
			// runtime exception from the delegate. An instance that was borrowed is returned to
			// the pool rather than invalidated.
			throw new AddressingException(Status.INVALID_CONFIGURATION, e.getMessage(), e);
		} finally {
			// This runs on every exit. It does nothing if the borrow never produced an instance
			// or the instance was invalidated.
			returnObject(addressing);
		}
	}

	/**
	 * Follows the same borrow, invalidate-or-return cycle as verify, delegating to geocode.
	 */
	@Override
	public Response geocode(RequestAddress address, Preferences preferences) throws AddressingException {
		Addressing addressing = null;
		try {
			addressing = genericObjectPool.borrowObject();
			return addressing.geocode(address, preferences);
		} catch (AddressingException e) {
			if (Status.REMOTE_EXCEPTION.equals(e.getStatus()) || Status.FATAL_EXCEPTION.equals(e.getStatus())
					|| Status.INVALID_CONFIGURATION.equals(e.getStatus())) {
				logger.error("failure while processing address {} preferences {}", address, preferences);
				try {
					genericObjectPool.invalidateObject(addressing);
					addressing = null;
				}catch(Exception ex) {
				  ex.addSuppressed(e);
				  throw new AddressingException(e.getStatus(), ex.getMessage(), ex);
				}
				throw new AddressingException(e.getStatus(), "invalid addressing context", e);
			} else {
				throw e;
			}
		} catch (Exception e) {
			throw new AddressingException(Status.INVALID_CONFIGURATION, e.getMessage(), e);
		} finally {
			returnObject(addressing);
		}
	}

	/**
	 * Follows the same cycle as verify, delegating to parse with the address and preferences
	 * unchanged.
	 */
	@Override
	public Response parse(RequestAddress address, Preferences preferences) throws AddressingException {
		Addressing addressing = null;
		try {
			addressing = genericObjectPool.borrowObject();
			return addressing.parse(address, preferences);
		} catch (AddressingException e) {
			if (Status.REMOTE_EXCEPTION.equals(e.getStatus()) || Status.FATAL_EXCEPTION.equals(e.getStatus())
					|| Status.INVALID_CONFIGURATION.equals(e.getStatus())) {
				logger.error("failure while processing address {} preferences {}", address, preferences);
				try {
					genericObjectPool.invalidateObject(addressing);
					addressing = null;
				}catch(Exception ex) {
				  ex.addSuppressed(e);
				  throw new AddressingException(e.getStatus(), ex.getMessage(), ex);
				}
				throw new AddressingException(e.getStatus(), "invalid addressing context", e);
			} else {
				throw e;
			}
		} catch (Exception e) {
			throw new AddressingException(Status.INVALID_CONFIGURATION, e.getMessage(), e);
		} finally {
			returnObject(addressing);
		}
	}

	/**
	 * Follows the same cycle as verify, delegating to interactive.
	 */
	@Override
	public Response interactive(RequestAddress address, Preferences preferences) throws AddressingException {
		Addressing addressing = null;
		try {
			addressing = genericObjectPool.borrowObject();
			return addressing.interactive(address, preferences);
		} catch (AddressingException e) {
			if (Status.REMOTE_EXCEPTION.equals(e.getStatus()) || Status.FATAL_EXCEPTION.equals(e.getStatus())
					|| Status.INVALID_CONFIGURATION.equals(e.getStatus())) {
				logger.error("failure while processing address {} preferences {}", address, preferences);
				try {
					genericObjectPool.invalidateObject(addressing);
					addressing = null;
				}catch(Exception ex) {
				  ex.addSuppressed(e);
				  throw new AddressingException(e.getStatus(), ex.getMessage(), ex);
				}
				throw new AddressingException(e.getStatus(), "invalid addressing context", e);
			} else {
				throw e;
			}
		} catch (Exception e) {
			throw new AddressingException(Status.INVALID_CONFIGURATION, e.getMessage(), e);
		} finally {
			returnObject(addressing);
		}
	}

	/**
	 * Follows the same cycle as verify, but the error log records the lookup type, preferences and
	 * key instead of an address.
	 */
	@Override
	public Response lookup(LookupType type, Preferences preferences, KeyValue key) throws AddressingException {
		Addressing addressing = null;
		try {
			addressing = genericObjectPool.borrowObject();
			return addressing.lookup(type, preferences, key);
		} catch (AddressingException e) {
			if (Status.REMOTE_EXCEPTION.equals(e.getStatus()) || Status.FATAL_EXCEPTION.equals(e.getStatus())
					|| Status.INVALID_CONFIGURATION.equals(e.getStatus())) {
				logger.error("failure while processing type {} preferences {}, key {}", type, preferences, key);
				try {
					genericObjectPool.invalidateObject(addressing);
					addressing = null;
				}catch(Exception ex) {
				  ex.addSuppressed(e);
				  throw new AddressingException(e.getStatus(), ex.getMessage(), ex);
				}
				throw new AddressingException(e.getStatus(), "invalid addressing context", e);
			} else {
				throw e;
			}
		} catch (Exception e) {
			throw new AddressingException(Status.INVALID_CONFIGURATION, e.getMessage(), e);
		} finally {
			returnObject(addressing);
		}
	}

	/**
	 * Follows the same cycle as verify, passing the coordinates through unchanged and logging x
	 * and y on a discarding failure.
	 */
	@Override
	public Response reverseGeocode(Double x, Double y, Preferences preferences) throws AddressingException {
		Addressing addressing = null;
		try {
			addressing = genericObjectPool.borrowObject();
			return addressing.reverseGeocode(x, y, preferences);
		} catch (AddressingException e) {
			if (Status.REMOTE_EXCEPTION.equals(e.getStatus()) || Status.FATAL_EXCEPTION.equals(e.getStatus())
					|| Status.INVALID_CONFIGURATION.equals(e.getStatus())) {
				logger.error("failure while processing x {} y {} preferences {}", x, y, preferences);
				try {
					genericObjectPool.invalidateObject(addressing);
					addressing = null;
				}catch(Exception ex) {
				  ex.addSuppressed(e);
				  throw new AddressingException(e.getStatus(), ex.getMessage(), ex);
				}
				throw new AddressingException(e.getStatus(), "invalid addressing context", e);
			} else {
				throw e;
			}
		} catch (Exception e) {
			throw new AddressingException(Status.INVALID_CONFIGURATION, e.getMessage(), e);
		} finally {
			returnObject(addressing);
		}
	}

	/**
	 * Follows the same cycle as verify, passing the feature list through to the delegate
	 * untouched.
	 */
	@Override
	public Response address(List<Feature> feature, RequestAddress address, Preferences preferences)
			throws AddressingException {
		Addressing addressing = null;
		try {
			addressing = genericObjectPool.borrowObject();
			return addressing.address(feature, address, preferences);
		} catch (AddressingException e) {
			if (Status.REMOTE_EXCEPTION.equals(e.getStatus()) || Status.FATAL_EXCEPTION.equals(e.getStatus())
					|| Status.INVALID_CONFIGURATION.equals(e.getStatus())) {
				logger.error("failure while processing address {} preferences {}", address, preferences);
				try {
					genericObjectPool.invalidateObject(addressing);
					addressing = null;
				}catch(Exception ex) {
				  ex.addSuppressed(e);
				  throw new AddressingException(e.getStatus(), ex.getMessage(), ex);
				}
				throw new AddressingException(e.getStatus(), "invalid addressing context", e);
			} else {
				throw e;
			}
		} catch (Exception e) {
			throw new AddressingException(Status.INVALID_CONFIGURATION, e.getMessage(), e);
		} finally {
			returnObject(addressing);
		}
	}

	/**
	 * Follows the same cycle as verify, except that a discarded instance is invalidated without an
	 * error log entry first.
	 */
	@Override
	public Capabilities capabilities() throws AddressingException {
		Addressing addressing = null;
		try {
			addressing = genericObjectPool.borrowObject();
			return addressing.capabilities();
		} catch (AddressingException e) {
			if (Status.REMOTE_EXCEPTION.equals(e.getStatus()) || Status.FATAL_EXCEPTION.equals(e.getStatus())
					|| Status.INVALID_CONFIGURATION.equals(e.getStatus())) {
				try {
					genericObjectPool.invalidateObject(addressing);
					addressing = null;
				}catch(Exception ex) {
				  ex.addSuppressed(e);
				  throw new AddressingException(e.getStatus(), ex.getMessage(), ex);
				}
				throw new AddressingException(e.getStatus(), "invalid addressing context", e);
			} else {
				throw e;
			}
		} catch (Exception e) {
			throw new AddressingException(Status.INVALID_CONFIGURATION, e.getMessage(), e);
		} finally {
			returnObject(addressing);
		}
	}

	/**
	 * Return failures are logged, not thrown, so a finally block never replaces an operation's
	 * result or exception with a pool error. A null argument means the borrow failed or the
	 * instance was invalidated, so nothing is returned.
	 */
	private void returnObject(Addressing api) {
		try {
			if (api != null) {
				genericObjectPool.returnObject(api);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Closes the pool when the garbage collector finalizes this object, whether or not close was
	 * already called. super.finalize still runs if close throws.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			close();
		}finally {
			super.finalize();
		}
	}
	
	/**
	 * Closing the pool destroys its idle instances, each closed through
	 * PooledAddressFactory.destroyObject. After that, borrows fail, and the operations report that
	 * failure as INVALID_CONFIGURATION.
	 */
	@Override
	public void close() throws Exception {
		if(genericObjectPool!=null) {
			genericObjectPool.close();
		}
	}

	@Override
	public List<Feature> features() {
		return null;
	}
}
