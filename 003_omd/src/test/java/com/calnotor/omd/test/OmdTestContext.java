/*
 * Base of the database tests. Before each class it binds an in-memory MongoServer on a free port,
 * publishes its URI as the mongo.uri system property, and only then loads omd-test.xml, since the
 * URI exists only after bind. After the class, the context closes before the server shuts down.
 * storage() and session() give subclasses the storage bean and a session for a chosen enterprise.
 */
package com.calnotor.omd.test;

import com.calnotor.omd.common.entity.ServiceSession;
import com.calnotor.omd.storage.FStorageOperations;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts mongo-java-server and the test Spring context (omd-test.xml) once per test class.
 */
public abstract class OmdTestContext {
	protected static MongoServer server;
	protected static ClassPathXmlApplicationContext context;

	@BeforeClass
	public static void startContext() {
		server = new MongoServer(new MemoryBackend());
		System.setProperty("mongo.uri", "mongodb://127.0.0.1:" + server.bind().getPort() + "/omd");
		context = new ClassPathXmlApplicationContext("omd-test.xml");
	}

	@AfterClass
	public static void stopContext() {
		context.close();
		server.shutdownNow();
	}

	protected static FStorageOperations storage() {
		return (FStorageOperations) context.getBean("StorageOperation");
	}

	/**
	 * Only ent_id varies between sessions; user id, user name and locale are fixed.
	 */
	protected static ServiceSession session(long entId) {
		ServiceSession session = new ServiceSession();
		session.setEnt_id(entId);
		session.setUser_id(9);
		session.setUser_name("tester");
		session.setLocale("zh_CN");
		return session;
	}
}
