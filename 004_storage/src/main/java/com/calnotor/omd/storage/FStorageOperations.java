/*
 * Declares the storage contract that FMongoTemplate fulfils: lookups, counts, inserts, upserts,
 * multi-document updates and deletes, built from Spring Data Query and Update objects. Each one
 * addresses its data by entity class, by collection name, or both. Write methods report counts as
 * int.
 */
package com.calnotor.omd.storage;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public interface FStorageOperations 
{
     /**
      * FMongoTemplate's version has an empty body.
      */
     void destroy();

     <T> T selectOne(Query query, Class<T> entityClass);
     
     <T> T selectOne(Query query, Class<T> entityClass,String tableName);

     /**
      * Returns raw records as maps; FMongoTemplate drops _id from the single form and both _id and
      * _class from the list form.
      */
     Map<String,Object> selectOne(Query query,String tableName);
     
     <T> List<T> select(Query query, Class<T> entityClass);

     <T> List<T> select(Query query, Class<T> entityClass,String tableName);
     
     List<Map<String,Object>> select(Query query, String tableName);

     long count(Query query, Class<?> entityClass);
     
     long count(Query query,String tableName);

     void insert(Object objectToSave);
     
     void insert(Object objectToSave,String tableName);

     void insert(Collection<? extends Object> batchToSave,
                 Class<?> entityClass);
     
     void insert(Collection<? extends Object> batchToSave,String tableName);

     void insertAll(Collection<? extends Object> objectsToSave);

     /**
      * The upsert forms return FMongoTemplate's modified count, so an inserted document reports 0.
      */
     int updateOrInsert(Query query, Update update, Class<?> entityClass);
     
     int updateOrInsert(Query query, Update update,String tableName);
     
     int updateOrInsert(Query query, Update update, Class<?> entityClass,String tableName);

     int update(Query query, Update update, Class<?> entityClass);
     
     int update(Query query, Update update,String tableName);
     
     int update(Query query, Update update,Class<?> entityClass,String tableName);
     
     int delete(Object object);
     
     int delete(Object object,String tableName);

     int delete(Query query, Class<?> entityClass);

     int delete(Query query, Class<?> entityClass, String collectionName);
     
     int delete(Query query,String tableName);
}
