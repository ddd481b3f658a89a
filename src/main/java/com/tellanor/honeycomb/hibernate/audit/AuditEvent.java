/*
 * Persisted record of one change to an audited entity: the entity's type name and id, the kind of
 * change, when it was created, who made it, and text snapshots of property values before and
 * after. AuditInterceptor builds one per change through the public constructor and fills the texts
 * and user id before saving it.
 */
package com.tellanor.honeycomb.hibernate.audit;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class AuditEvent {

	/**
	 * Stays zero until the persistence layer assigns a sequence-generated value when the event is
	 * saved.
	 */
	private long id=0;
	private AuditAction action;
	private Date time;
	private String after;
	private long targetEntityId;
	private String targetEntityName;
	private String before;
	private String userId;
	/**
	 * Column length of before and after; AuditInterceptor cuts longer texts to this many
	 * characters so they fit.
	 */
	public static final int MAX_DESC_LENGTH=1000;

	/**
	 * Stamps the creation moment; the persistence layer also uses this constructor for loaded
	 * rows, and then overwrites time from the stored value.
	 */
	protected AuditEvent() {		
		this.time=new Date();
	}
	
	public AuditEvent(final String targetEntityName,final long targetEntityId,final AuditAction action) {
		this();
		this.targetEntityName = targetEntityName;
		this.targetEntityId = targetEntityId;
		this.action = action;
	}
	
	@Id @GeneratedValue(strategy=GenerationType.SEQUENCE)
	public long getId() {
		return id;
	}

	public AuditAction getAction() {
		return action;
	}

	protected void setAction(final AuditAction action) {
		this.action = action;
	}

	@Column(length=MAX_DESC_LENGTH)
	public String getAfter() {
		return after;
	}

	public void setAfter(final String after) {
		this.after = after;
	}

	@Column(length=MAX_DESC_LENGTH)
	public String getBefore() {
		return before;
	}

	public void setBefore(final String before) {
		this.before = before;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(final Date time) {
		this.time = time;
	}
	
	@Column(length=30)
	public String getUserId() {
		return userId;
	}

	public void setUserId(final String userId) {
		this.userId = userId;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public long getTargetEntityId() {
		return targetEntityId;
	}

	/**
	 * Protected setters let the persistence layer fill these properties while other code sets the
	 * target only through the constructor.
	 */
	protected void setTargetEntityId(final long targetEntityId) {
		this.targetEntityId = targetEntityId;
	}

	public String getTargetEntityName() {
		return targetEntityName;
	}

	protected void setTargetEntityName(final String targetEntityName) {
		this.targetEntityName = targetEntityName;
	}

}
