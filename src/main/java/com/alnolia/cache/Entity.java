/*
 * Row model for the entities table, holding the database id, owning account, server and client
 * keys of the row and its parent, type tag, deleted flag and payload. Comparison orders entities
 * by the payload's getOrder, treating a missing payload or a null other entity as order 0.
 */
package com.alnolia.cache;

import com.alnolia.services.ICVServiceTask;

public class Entity implements Comparable<Entity>{

	public interface ServerEntity extends ICVServiceTask.Payload{
		long getId();
		void setId(long id);
		void setParentEntityVersion(long version);
		long getParentEntityVersion();
		void setEntityVersion(long version);
		long getEntityVersion();
		void upgradeEntityVersion();
		long getOrder();
		void setOrder(long order);
	}
	
	public long id;
	public long accountId;
	public long serverKey;
	public long serverParentKey;
	public String clientKey;
	public String clientParentKey;
	public String type;
	public boolean isDeleted;
	public ServerEntity value;

    @Override
    public int compareTo(Entity another) {
        Long order = value == null?0:value.getOrder();
        Long anotherOrder = another == null || another.value == null? 0:another.value.getOrder(); 
        return order.compareTo(anotherOrder);
    }
}
