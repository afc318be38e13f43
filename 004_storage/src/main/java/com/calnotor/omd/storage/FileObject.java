/*
 * Bean for a GridFS file: name and content type, the ids uid and uuid, the unique and autodel
 * flags, an expiry, size, timestamps and the data stream. It has only getters and setters, so
 * which fields are filled depends entirely on the caller.
 */
package com.calnotor.omd.storage;

import java.io.InputStream;

/**
 * A file kept in GridFS: what fileSave stores and what fileBrower reads back.
 */
public class FileObject
{
	private String filename;
	private String uid;
	private boolean unique;
	private String contentType;
	private boolean autodel;
	// For a stored file, the expiry time in epoch milliseconds (see FMongoTemplate.fileSave).
	private long ttl_seconds;
	private int type;
	/**
	 * The stream is held by reference; the bean neither opens nor closes it.
	 */
	private InputStream stream;
	private long size;
	private String uuid;
	private long addtime;
	/**
	 * upload_date is kept as text, while addtime and lastmodified are longs.
	 */
	private String upload_date;
	private long lastmodified;

	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public String getUid()
	{
		return uid;
	}

	public void setUid(String uid)
	{
		this.uid = uid;
	}

	public boolean isUnique()
	{
		return unique;
	}

	public void setUnique(boolean unique)
	{
		this.unique = unique;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public boolean isAutodel()
	{
		return autodel;
	}

	public void setAutodel(boolean autodel)
	{
		this.autodel = autodel;
	}

	public long getTtl_seconds()
	{
		return ttl_seconds;
	}

	public void setTtl_seconds(long ttl_seconds)
	{
		this.ttl_seconds = ttl_seconds;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public InputStream getStream()
	{
		return stream;
	}

	public void setStream(InputStream stream)
	{
		this.stream = stream;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public String getUuid()
	{
		return uuid;
	}

	public void setUuid(String uuid)
	{
		this.uuid = uuid;
	}

	public long getAddtime()
	{
		return addtime;
	}

	public void setAddtime(long addtime)
	{
		this.addtime = addtime;
	}

	public String getUpload_date()
	{
		return upload_date;
	}

	public void setUpload_date(String upload_date)
	{
		this.upload_date = upload_date;
	}

	public long getLastmodified()
	{
		return lastmodified;
	}

	public void setLastmodified(long lastmodified)
	{
		this.lastmodified = lastmodified;
	}
}
