package kd.bos.openapi.base.queue;

import kd.bos.openapi.base.queue.impl.db.OpenDbQueueImpl;

public class OpenQueueFactory {
	/**
	 * get queue producer
	 *
	 * @param queue queue name
	 * @return OpenQueue
	 */
	public static OpenQueue getQueue(String queue) {
		// Builds a new database-backed instance on every call, with no caching.
		return new OpenDbQueueImpl(queue);
	}
}
