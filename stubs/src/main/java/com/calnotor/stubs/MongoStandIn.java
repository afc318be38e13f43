package com.calnotor.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * STAND-IN for MongoDB: starts mongo-java-server (in-memory backend, nothing is kept after it stops)
 * on 127.0.0.1, port 27017 unless the system property mongo.port sets another.
 */
public class MongoStandIn
{
	public static void main(String[] args) throws Exception
	{
		int port = Integer.parseInt(System.getProperty("mongo.port", "27017"));
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		System.out.println("MongoDB stand-in listening on mongodb://127.0.0.1:" + port);
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
		Thread.currentThread().join();
	}
}
