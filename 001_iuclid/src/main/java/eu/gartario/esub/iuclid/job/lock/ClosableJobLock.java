/*
 * Wraps a Lock the caller already holds so that try-with-resources releases it. The constructor
 * only logs, and close unlocks, logging any failure instead of rethrowing it.
 */
package eu.gartario.esub.iuclid.job.lock;

import java.io.Closeable;
import java.util.concurrent.locks.Lock;

import org.jboss.logging.Logger;

public class ClosableJobLock implements Closeable{
	
	private static final Logger LOGGER = Logger.getLogger(ClosableJobLock.class);
	
	private final Lock lock;
	private String lockName;
	
	
	public ClosableJobLock(final Lock lock, final String lockName) {
		this.lock = lock;
		this.lockName = lockName;
		LOGGER.debug("Lock aquired " + lock.toString());
	}

	@Override
	public void close() {
		try {
			// Any exception from unlock, such as unlocking a lock this thread does not hold, is
			// caught here, so close never throws.
			lock.unlock();
		}catch(final Exception e) {
			LOGGER.error("Exception during job lock <" + lockName + "> unlock: " + e.getMessage(), e);
		}
	}
}
