package com.calnotor.omd.storage;

import org.apache.log4j.Logger;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Logs the queries that the storage runs, at debug level.
 */
public class FStorageLogger
{
	private Logger logger = Logger.getLogger(FStorageLogger.class);

	/**
	 * Logs the collection and the query of a select.
	 */
	public void logSelectQuery(String collectionName, Query query)
	{
		if(logger.isDebugEnabled())
			logger.debug(String.format("Select collection:[%1$s] query:[%2$s]", collectionName, query));
	}
}
