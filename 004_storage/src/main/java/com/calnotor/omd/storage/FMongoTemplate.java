/*
 * Wraps a Spring MongoTemplate for document reads and writes and a GridFsTemplate for file
 * storage; the factory constructors build both from one database factory and converter. Document
 * calls go to MongoTemplate. Some return raw maps with _id removed, and write results are reduced
 * to int counts, with -1 when no result comes back. File saves put the uid, an expiry time and
 * flags into GridFS metadata, and each save starts a thread that deletes auto-delete files whose
 * expiry has passed. Listing reads that metadata back into FileObject values and can also open
 * each file's content stream.
 */
package com.calnotor.omd.storage;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.gridfs.GridFSFindIterable;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoClientDatabaseFactory;
import org.springframework.data.mongodb.core.WriteResultChecking;
import org.springframework.data.mongodb.core.convert.DbRefResolver;
import org.springframework.data.mongodb.core.convert.DefaultDbRefResolver;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;
import org.springframework.data.mongodb.core.convert.MongoConverter;
import org.springframework.data.mongodb.core.mapping.MongoMappingContext;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.mongodb.gridfs.GridFsResource;
import org.springframework.data.mongodb.gridfs.GridFsTemplate;

public class FMongoTemplate extends FTemplate  implements FStorageOperations
{
	/**
	 * Used only by the findOne and find methods, which log select queries before running them.
	 */
	private FStorageLogger logger = new FStorageLogger();
	/**
	 * Target of every document operation; each constructor sets it except the protected
	 * no-argument one.
	 */
	private MongoTemplate mongoTemplate = null;
	
	/**
	 * Target of the file methods; the MongoClient constructor leaves it null, so file methods need
	 * an instance built from a MongoDatabaseFactory.
	 */
	private GridFsTemplate gridFsTemplate = null;
	
	public FMongoTemplate(MongoClient mongoClient, String databaseName)
	{
		// Passing a null converter lets MongoTemplate build its own default converter.
		mongoTemplate = new MongoTemplate(new SimpleMongoClientDatabaseFactory(mongoClient, databaseName), null);
	}
	
	/**
	 * Creates an instance with both templates left null.
	 */
	@SuppressWarnings("unused")
	protected FMongoTemplate()
	{
		
	}
	
	public FMongoTemplate(MongoDatabaseFactory mongoDbFactory)
	{
        // Both templates share one converter built from this factory.
        MongoConverter mongoConverter = getDefaultMongoConverter(mongoDbFactory);
		mongoTemplate = new MongoTemplate(mongoDbFactory,mongoConverter);
		gridFsTemplate = new GridFsTemplate(mongoDbFactory,mongoConverter);
	}
	

	public FMongoTemplate(MongoDatabaseFactory mongoDbFactory, MongoConverter mongoConverter)
	{
		mongoTemplate = new MongoTemplate(mongoDbFactory,mongoConverter);
		gridFsTemplate = new GridFsTemplate(mongoDbFactory,mongoConverter);
	}
	
	/**
	 * A null converter is replaced by the default one; bucket names the GridFS bucket that the
	 * file methods use.
	 */
	public FMongoTemplate(MongoDatabaseFactory mongoDbFactory, MongoConverter mongoConverter, String bucket)
	{
		if(mongoConverter==null)
			mongoConverter = getDefaultMongoConverter(mongoDbFactory);
		mongoTemplate = new MongoTemplate(mongoDbFactory, mongoConverter);
		gridFsTemplate = new GridFsTemplate(mongoDbFactory,mongoConverter,bucket);
	}
	
	/**
	 * Builds a mapping converter that resolves DBRefs through the factory; afterPropertiesSet is
	 * called by hand because no Spring container manages this converter.
	 */
	private MongoConverter getDefaultMongoConverter(MongoDatabaseFactory factory)
	{
		DbRefResolver dbRefResolver = new DefaultDbRefResolver(factory);
		MappingMongoConverter converter = new MappingMongoConverter(dbRefResolver, new MongoMappingContext());
		converter.afterPropertiesSet();
		return converter;
	}
	
	/**
	 * Matching ignores case. "None" and "Log" both set NONE, and "Exception" makes failed writes
	 * throw. Any other value, null included, leaves the current mode as it is.
	 */
	public void setWriteResultMode(String writeResultMode)
	{
		if("None".equalsIgnoreCase(writeResultMode)) 
   	 	{
			mongoTemplate.setWriteResultChecking(WriteResultChecking.NONE);
   	 	}
   	 	else
   	 	if("Exception".equalsIgnoreCase(writeResultMode))
   	 	{
   	 		mongoTemplate.setWriteResultChecking(WriteResultChecking.EXCEPTION);
   	 	}
   	 	else if("Log".equalsIgnoreCase(writeResultMode))
   	 	{
   	 		mongoTemplate.setWriteResultChecking(WriteResultChecking.NONE);
   	 	}
	}
	
    /**
     * The MongoTemplate that the document calls go to.
     */
    public MongoTemplate getMongoTemplate()
    {
    	return mongoTemplate;
    }

    /**
     * Empty; nothing is released here.
     */
    public void destroy()
	{
	}
      
    public <T> T selectOne(Query query, Class<T> entityClass)
    {
        return mongoTemplate.findOne(query, entityClass);
    }

    /**
     * Goes straight to MongoTemplate, so unlike selectOne by table name it is not logged.
     */
    public <T> T selectOne(Query query, Class<T> entityClass,String tableName)
    {
        return mongoTemplate.findOne(query, entityClass,tableName);
    }
    
    /**
     * Reads a raw Document, which is a Map, through the logged findOne and drops _id; any _class
     * field is kept, unlike in the list form. Returns null when nothing matches.
     */
    public Map<String, Object> selectOne(Query query,String tableName)
    {
    	Document obj = findOne(query, Document.class, tableName);
    	if(obj==null) return null; 
    	obj.remove("_id");
    	return obj;
    }
    
    public <T> List<T> select(Query query, Class<T> entityClass)
    {
        return mongoTemplate.find(query, entityClass);
    }
    
    /**
     * Delegates to the logging find with an explicit collection.
     */
    public <T> List<T> select(Query query, Class<T> entityClass,String tableName)
    {
        return find(query, entityClass,tableName);
    }
    
	/**
	 * Each matched Document loses _id and _class before it is returned as a map; the query is not
	 * logged, and no match gives an empty list.
	 */
	public List<Map<String, Object>> select(Query query,String tableName)
    {
		List<Document> lst = mongoTemplate.find(query, Document.class, tableName);
		if(lst==null) return null;
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		for(Document obj:lst)
		{
			obj.remove("_id");
			obj.remove("_class");
			list.add(obj);
		}
		return list;
    }
    
    public long count(Query query, Class<?> entityClass)
    {
        // Spring Data 3.x applies skip and limit to count, so they are taken off to count every match.
        return mongoTemplate.count(Query.of(query).skip(0).limit(0), entityClass);
    }
    
    public long count(Query query,String tableName)
    {
        return mongoTemplate.count(Query.of(query).skip(0).limit(0), tableName);
    }
    
    public void insert(Object objectToSave)
    {
    	mongoTemplate.insert(objectToSave);
    }
    
    /**
     * The inserts and insertss forms return what MongoTemplate.insert returns, the saved objects
     * with their ids set; the insert forms drop that value.
     */
    public <T> T inserts(T objectToSave)
    {
    	return mongoTemplate.insert(objectToSave);
    }
    
    public void insert(Object objectToSave,String tableName)
    {
    	mongoTemplate.insert(objectToSave, tableName);
    }
    
    public <T> T inserts(T objectToSave,String tableName)
    {
    	return mongoTemplate.insert(objectToSave, tableName);
    }
    
    public void insert(Collection<? extends Object> batchToSave,
            Class<?> entityClass)
    {
    	mongoTemplate.insert(batchToSave, entityClass);
    }
    
    public <T> Collection<T> inserts(Collection<? extends T> batchToSave,
            Class<?> entityClass)
    {
    	return mongoTemplate.insert(batchToSave, entityClass);
    }
    
    public void insert(Collection<? extends Object> batchToSave,String tableName) 
    {
    	mongoTemplate.insert(batchToSave, tableName);
    }
    
    public <T> Collection<T> insertss(Collection<? extends T> batchToSave,String tableName) 
    {
    	return mongoTemplate.insert(batchToSave, tableName);
    }
    
    /**
     * MongoTemplate.insertAll picks each object's collection from its type, so one mixed batch can
     * write to several collections.
     */
    public void insertAll(Collection<? extends Object> objectsToSave)
    {
    	mongoTemplate.insertAll(objectsToSave);
    }
    
    public <T> Collection<T> insertAlls(Collection<? extends T> objectsToSave)
    {
    	return mongoTemplate.insertAll(objectsToSave);
    }
    
    /**
     * Returns the modified count, not the matched or upserted count. An upsert that inserts a new
     * document returns 0, and so does one that matches a document already holding the new values.
     * The long count is narrowed to int, and -1 stands for a null result.
     */
    public int updateOrInsert(Query query, Update update, Class<?> entityClass)
    {
    	UpdateResult wr = mongoTemplate.upsert(query, update, entityClass);
    	if(wr==null) return -1;
    	return (int)wr.getModifiedCount();
    }
    
    public int updateOrInsert(Query query, Update update,String tableName)
    {
    	UpdateResult wr = mongoTemplate.upsert(query, update, tableName);
    	if(wr==null) return -1;
    	return (int)wr.getModifiedCount();
    }
    
    public int updateOrInsert(Query query, Update update, Class<?> entityClass,String tableName)
    {
    	UpdateResult wr = mongoTemplate.upsert(query, update, entityClass, tableName);
    	if(wr==null) return -1;
    	return (int)wr.getModifiedCount();
    }

    /**
     * Updates every matching document and returns the matched count, so documents that matched but
     * needed no change still count: three matches with one already up to date return 3.
     */
    public int update(Query query, Update update, Class<?> entityClass)
    {
    	UpdateResult wr = mongoTemplate.updateMulti(query, update, entityClass);
    	if(wr==null) return -1;
    	return (int)wr.getMatchedCount();
    }
    
    public int update(Query query, Update update,String tableName)
    {
    	UpdateResult wr = mongoTemplate.updateMulti(query, update, tableName);
    	if(wr==null) return -1;
    	return (int)wr.getMatchedCount();
    }
    
    public int update(Query query, Update update,Class<?> entityClass,String tableName)
    {
    	UpdateResult wr = mongoTemplate.updateMulti(query, update, entityClass, tableName);
    	if(wr==null) return -1;
    	return (int)wr.getMatchedCount();
    }
    
    /**
     * Returns the deleted count narrowed to int, for example 0 when no document has the object's
     * id.
     */
    public int delete(Object object)
    {
    	DeleteResult rs = mongoTemplate.remove(object);
    	return (int)rs.getDeletedCount();
    }
    
    public int delete(Object object,String tableName)
    {
    	DeleteResult rs = mongoTemplate.remove(object,tableName);
    	return (int)rs.getDeletedCount();
    }
    
    public int delete(Query query, Class<?> entityClass)
    {
    	DeleteResult rs = mongoTemplate.remove(query, entityClass);
    	return (int)rs.getDeletedCount();
    }
    
    public int delete(Query query, Class<?> entityClass, String tableName)
    {
    	DeleteResult rs = mongoTemplate.remove(query, entityClass, tableName);
    	return (int)rs.getDeletedCount();
    }
    
    public int delete(Query query, String tableName)
    {
    	DeleteResult rs = mongoTemplate.remove(query, tableName);
    	return (int)rs.getDeletedCount();
    }
    
    /**
     * Logs the query with its collection name before running it; selectOne by table name and
     * select with a class and table name both come through here.
     */
    public <T> T findOne(Query query, Class<T> entityClass,
            String collectionName)
    {  
    	logger.logSelectQuery(collectionName, query);
    	return mongoTemplate.findOne(query, entityClass, collectionName);
    }
    
    public <T> List<T> find(Query query, Class<T> entityClass,
            String collectionName)
    {
    	logger.logSelectQuery(collectionName, query);
    	return mongoTemplate.find(query, entityClass, collectionName); 
    }

    /**
     * The collection name comes from fetchAnnotationTableName, inherited from FTemplate, instead
     * of from MongoTemplate's own mapping; select(Query, Class) does not route through here.
     */
    public <T> List<T> find(Query query, Class<T> entityClass)
    {
    	String collectionName = fetchAnnotationTableName(entityClass);
    	logger.logSelectQuery(collectionName, query);
    	return mongoTemplate.find(query, entityClass, collectionName); 
    }
    
    /**
     * Unpacks a FileObject into the full fileSave and passes its stream on as it is.
     */
    public String fileSave(FileObject fo)
    {
    	return fileSave(fo.getFilename(),fo.getUid(),fo.isUnique(),fo.getContentType(),fo.isAutodel(),fo.getTtl_seconds(),fo.getType(),fo.getStream());
    }
    
    /**
     * Stores a GridFS file with metadata and returns its id as a string. The stored ttl_seconds is
     * an absolute expiry in epoch milliseconds: with ttl_seconds 60 and autodel true it becomes
     * now plus 60000.
     */
    public String fileSave(String fname, String uid, boolean unique, String contentType,
    		           boolean autodel, long ttl_seconds, int type, InputStream inputStream)
    {
    	Document document = new Document();
    	// Only an auto-delete file with no positive ttl gets the 86400000 ms default. Every other
    	// call scales seconds to milliseconds, so resourceSave's -1 becomes -1000 and its expiry
    	// falls just before now; the cleaner ignores this because resources are not autodel.
    	if(autodel && ttl_seconds<=0)
    	{
    		ttl_seconds = 86400000;//默认24小时后自动删除
    	}else
    	{
    		ttl_seconds = 1000*ttl_seconds;
    	}

    	document.put("filename",fname);
    	document.put("autodel", autodel);
    	document.put("type", type);
    	document.put("uid", uid);
    	document.put("contentType", contentType);
    	document.put("addtime", System.currentTimeMillis());
    	document.put("ttl_seconds", System.currentTimeMillis()+ttl_seconds);
    	document.put("unique", unique);
    	
    	// Deletes every existing file with this uid before storing, so earlier files under the uid
    	// are gone before the new one is written.
    	if(unique) //强制唯一文件
    	{
    		Criteria criteria = Criteria.where("metadata.uid").is(uid);
			Query query  =  new Query(criteria);
			gridFsTemplate.delete(query);
    	}
    	
    	// store returns the new ObjectId, and String.valueOf turns it into its hex string.
    	String id = String.valueOf(gridFsTemplate.store(inputStream, fname, contentType, document));
    	
        // removes expired auto-delete files in the background
        class ExpiredFileCleaner implements Runnable {
    		
            private GridFsTemplate gridFsTemplate;

            public ExpiredFileCleaner(GridFsTemplate gridFsTemplate) {
                this.gridFsTemplate = gridFsTemplate;
            }

            /**
             * Deletes autodel files whose stored expiry is earlier than the moment the thread
             * runs, the same sweep cleanExpired does.
             */
            @Override
            public void run() {
            	long ttl = System.currentTimeMillis();
    			Criteria criteria = Criteria.where("metadata.autodel").is(true).and("metadata.ttl_seconds").lt(ttl);
    			Query query  =  new Query(criteria);
                gridFsTemplate.delete(query);
            }

        }
        
        // Each save gets its own thread for the sweep, so fileSave returns without waiting and no
        // error from the sweep reaches the caller.
        new Thread(new ExpiredFileCleaner(gridFsTemplate)).start();
        
    	return id;
    }
 
    /**
     * Runs the same sweep on the calling thread: it deletes autodel files whose
     * metadata.ttl_seconds is below the current time in milliseconds.
     */
    public void cleanExpired()
    {
		long ttl = System.currentTimeMillis();
		Criteria criteria = Criteria.where("metadata.autodel").is(true).and("metadata.ttl_seconds").lt(ttl);
		Query query  =  new Query(criteria);
        gridFsTemplate.delete(query);
    }
    
    /**
     * Resource files are unique per uid, are never auto-deleted and have type 1.
     */
    public String resourceSave(String fname,String uid, String contentType, InputStream inputStream)
    {
    	return fileSave(fname,uid,true,contentType,false,-1,1,inputStream);
    }
    
    /**
     * Temporary files are autodel with type 0, and without a ttl they expire after the 24-hour
     * default. Forms without a uid draw a random UUID and skip the unique delete, while forms with
     * a uid replace earlier files under it.
     */
    public String tempfileSave(String fname,String contentType, InputStream inputStream)
    {
    	String uid = java.util.UUID.randomUUID().toString();
    	return fileSave(fname,uid,false,contentType,true,-1,0,inputStream);
    }
    
    public String tempfileSave(String fname,String uid, String contentType, InputStream inputStream)
    {
    	return fileSave(fname,uid,true,contentType,true,-1,0,inputStream);
    }
    
    /**
     * A ttl_seconds of 0 or less falls back to the 24-hour default inside fileSave.
     */
    public String tempfileSave(String fname,String contentType, long ttl_seconds, InputStream inputStream)
    {
    	String uid = java.util.UUID.randomUUID().toString();
    	return fileSave(fname,uid,false,contentType,true,ttl_seconds,0,inputStream);
    }
    
    public String tempfileSave(String fname,String uid, String contentType, long ttl_seconds, InputStream inputStream)
    {
    	return fileSave(fname,uid,true,contentType,true,ttl_seconds,0,inputStream);
    }
    
    /**
     * A null or empty id returns without touching storage.
     */
    public void fileRemove(String id)
    {
    	if(id==null || id.equals("")) return;
    	Criteria criteria = Criteria.where("_id").is(id);
		Query query  =  new Query(criteria);
    	gridFsTemplate.delete(query);
    }
    
    public void fileRemoveByUid(String uid)
    {
    	if(uid==null || uid.equals("")) return;
    	Criteria criteria = Criteria.where("metadata.uid").is(uid);
		Query query  =  new Query(criteria);
    	gridFsTemplate.delete(query);
    }
    
    /**
     * Looks up one file by its GridFS id with detail on, so the result carries an open content
     * stream; a null, empty or unmatched id gives null.
     */
    public FileObject fileBrower(String uuid)
    {
    	if(uuid==null || uuid.equals("")) return null;
    	Criteria criteria = Criteria.where("_id").is(uuid);
		Query query  =  new Query(criteria);
		List<FileObject> list = fileBrower(query,true);
		if(list.isEmpty()==false)
			return list.get(0);
		return null;
    }
    
    /**
     * Returns the first file under this uid with its stream opened; a null uid is not checked and
     * goes into the query as it is.
     */
    public FileObject fileBrowerByUid(String uid)
    {
    	Criteria ca = Criteria.where("metadata.uid").is(uid);
		Query qa  =  new Query(ca);
		qa.limit(1);
		List<FileObject> list = fileBrower(qa,true);
		if(list.isEmpty()==false)
			return list.get(0);
		return null;
    }
    
    /**
     * Lists every file in the bucket; with detail true, each file's content stream is opened.
     */
    public List<FileObject> fileBrower(boolean detail)
    {
    	Query query = new Query();
    	return fileBrower(query,detail);
    }
    
    /**
     * Maps each GridFS file to a FileObject from its metadata. A missing uid becomes the string
     * "null" through String.valueOf, missing autodel and unique become false, and a missing type
     * becomes 0. The upload date is formatted in the JVM's default time zone.
     */
    public List<FileObject> fileBrower(Query query,boolean detail)
    {
    	GridFSFindIterable gridFS = gridFsTemplate.find(query);
    	List<FileObject> list = new ArrayList<FileObject>();
    	for (MongoCursor<GridFSFile> cursor = gridFS.iterator(); cursor.hasNext();) 
    	{
    	     GridFSFile fs = cursor.next();
    		 SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		
    		 FileObject fo = new FileObject();
    		 fo.setFilename(fs.getFilename());
    		 fo.setSize(fs.getLength());
    		 fo.setUuid(fs.getObjectId().toString());
    		 fo.setUid(String.valueOf(fs.getMetadata().getString("uid")));
    		 fo.setAutodel(fs.getMetadata().getBoolean("autodel",false));
    		 fo.setContentType(fs.getMetadata().getString("contentType"));
    		 fo.setAddtime(fs.getMetadata().getLong("addtime"));
    		 fo.setTtl_seconds(fs.getMetadata().getLong("ttl_seconds"));
    		 fo.setUpload_date(fmt.format(fs.getUploadDate()));
    		 fo.setUnique(fs.getMetadata().getBoolean("unique",false));
    		 fo.setType(fs.getMetadata().getInteger("type",0));
    		 
    		 // Each stream opened here goes to the caller, who owns it and must close it; an empty
    		 // listing opens none.
    		 if(detail)
    		 {
    			 GridFsResource rs = gridFsTemplate.getResource(fs);
    			 try 
    			 {
    				fo.setLastmodified(rs.lastModified());
    			    fo.setStream(rs.getInputStream());
    			 } catch (Exception e) 
    			 {
    				// A file whose content cannot be opened is a failure, not a listing without a stream.
    				e.printStackTrace();
    				throw new IllegalStateException("GridFS file " + fs.getObjectId() + " cannot be read", e);
    			 } 
    		 }
    		 list.add(fo);
    	}
    	return list;
    }
    
}
