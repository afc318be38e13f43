package com.calnotor.omd.storage;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Base of the storage templates: reads the table (collection) name that an entity class declares.
 */
public abstract class FTemplate
{
	/**
	 * The collection named by the class's @Document annotation, or null when the class has none.
	 */
	protected String fetchAnnotationTableName(Class<?> entityClass)
	{
		Document document = entityClass.getAnnotation(Document.class);
		if(document==null) return null;
		return document.collection();
	}
}
