/*
 * Tests FMongoTemplate against an in-memory MongoDB server that is started once for the class on a
 * free port and shared by both tests through one static template. The first test covers typed and
 * map-based inserts, queries, counts, updates, upserts and deletes, and checks that map results
 * carry no _id or _class keys. The second covers stored files: reading back content and metadata,
 * a later save with the same unique uid making the earlier file unreadable, removal by id and by
 * uid, and cleanup of expired temporary files.
 */
package com.calnotor.omd.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.mongodb.core.SimpleMongoClientDatabaseFactory;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class FMongoTemplateTest
{
	/**
	 * Typed documents of this class are stored in the "person" collection, so they are counted
	 * apart from the map rows in "rows".
	 */
	@Document(collection = "person")
	public static class Person
	{
		public long pid;
		public String name;
	}

	private static MongoServer server;
	private static FMongoTemplate template;

	@BeforeClass
	public static void start()
	{
		server = new MongoServer(new MemoryBackend());
		// The port the server was bound to is read back and put into the connection string.
		InetSocketAddress address = server.bind();
		template = new FMongoTemplate(new SimpleMongoClientDatabaseFactory(
				"mongodb://127.0.0.1:" + address.getPort() + "/storage"));
	}

	@AfterClass
	public static void stop()
	{
		server.shutdownNow();
	}

	/**
	 * Builds one map row; qty is boxed as an Integer.
	 */
	private static Map<String, Object> row(String code, int qty)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("code", code);
		map.put("qty", qty);
		return map;
	}

	/**
	 * Reads the file's whole stream and decodes it as UTF-8.
	 */
	private static String read(FileObject fo) throws Exception
	{
		return new String(fo.getStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void documentsAreStoredQueriedCountedUpdatedAndDeleted()
	{
		Person person = new Person();
		person.pid = 7;
		person.name = "ann";
		template.insert(person);
		assertEquals("ann", template.selectOne(new Query(Criteria.where("pid").is(7)), Person.class).name);
		assertEquals(1, template.find(new Query(), Person.class).size());

		template.insert(row("a", 1), "rows");
		template.insert(row("b", 2), "rows");
		template.insert(row("c", 3), "rows");
		// The person document has no code or qty, so the qty conditions below never match it, but
		// the final unfiltered count still includes it.
		template.insert(person, "rows");
		Map<String, Object> one = template.selectOne(new Query(Criteria.where("code").is("b")), "rows");
		// Passes only if qty comes back as an Integer, the type it was inserted with.
		assertEquals(2, one.get("qty"));
		assertFalse(one.containsKey("_id"));
		for (Map<String, Object> map : template.select(new Query(), "rows"))
		{
			assertFalse(map.containsKey("_id"));
			assertFalse(map.containsKey("_class"));
		}

		// A paged query still counts every match.
		assertEquals(3, template.count(new Query(Criteria.where("qty").gte(1)).limit(1), "rows"));

		// qty >= 2 matches b and c, so 2 documents are updated.
		assertEquals(2, template.update(new Query(Criteria.where("qty").gte(2)), Update.update("done", true), "rows"));
		// No row has code "d" yet, so the upsert inserts one and reports 0 matched; the next call
		// finds it and reports 1.
		assertEquals(0, template.updateOrInsert(new Query(Criteria.where("code").is("d")), Update.update("qty", 4), "rows"));
		assertEquals(1, template.updateOrInsert(new Query(Criteria.where("code").is("d")), Update.update("qty", 5), "rows"));
		assertEquals(5, template.selectOne(new Query(Criteria.where("code").is("d")), "rows").get("qty"));
		// An update that leaves the values as they were still counts the matched document.
		assertEquals(1, template.update(new Query(Criteria.where("code").is("d")), Update.update("qty", 5), "rows"));

		// At this point b (2), c (3) and d (5) match, so 3 are deleted; a and the person document
		// are left, giving the count of 2.
		assertEquals(3, template.delete(new Query(Criteria.where("qty").gte(2)), "rows"));
		assertEquals(2, template.count(new Query(), "rows"));
	}

	@Test
	public void filesAreSavedReadReplacedRemovedAndExpired() throws Exception
	{
		FileObject fo = new FileObject();
		fo.setFilename("a.txt");
		fo.setUid("u1");
		fo.setUnique(true);
		fo.setContentType("text/plain");
		fo.setTtl_seconds(-1);
		fo.setType(1);
		fo.setStream(new ByteArrayInputStream("first".getBytes(StandardCharsets.UTF_8)));
		String id = template.fileSave(fo);

		FileObject back = template.fileBrower(id);
		assertEquals("first", read(back));
		assertEquals("a.txt", back.getFilename());
		assertEquals("u1", back.getUid());
		assertEquals("text/plain", back.getContentType());
		assertEquals(1, back.getType());
		// The five bytes of "first".
		assertEquals(5, back.getSize());
		assertTrue(back.isUnique());

		String second = template.fileSave("b.txt", "u1", true, "text/plain", false, -1, 1,
				new ByteArrayInputStream("second".getBytes(StandardCharsets.UTF_8)));
		// The second save reuses uid "u1" with unique set, after which the first id no longer
		// reads back.
		assertNull(template.fileBrower(id));
		assertEquals("second", read(template.fileBrowerByUid("u1")));

		template.fileRemove(second);
		assertNull(template.fileBrowerByUid("u1"));

		template.fileSave("c.txt", "u2", true, "text/plain", false, -1, 1, new ByteArrayInputStream(new byte[] { 1 }));
		template.fileRemoveByUid("u2");
		assertNull(template.fileBrowerByUid("u2"));

		String temp = template.tempfileSave("t.txt", "text/plain", 1, new ByteArrayInputStream(new byte[] { 2 }));
		String kept = template.tempfileSave("k.txt", "text/plain", 3600, new ByteArrayInputStream(new byte[] { 3 }));
		String resource = template.resourceSave("r.txt", "r1", "text/plain", new ByteArrayInputStream(new byte[] { 4 }));
		assertNotNull(template.fileBrower(temp));
		// 1100 ms is past the 1-second ttl of the temp file but far short of the 3600 seconds of
		// the kept one.
		Thread.sleep(1100);
		template.cleanExpired();
		assertNull(template.fileBrower(temp));
		assertNotNull(template.fileBrower(kept));
		// The resource was saved without a ttl and survives the cleanup.
		assertNotNull(template.fileBrower(resource));
	}
}
