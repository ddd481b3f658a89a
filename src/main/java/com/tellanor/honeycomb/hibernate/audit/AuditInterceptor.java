/*
 * Hibernate interceptor that writes an AuditEvent for each insert, change and delete of an
 * Auditable entity, through a child session that shares the intercepted session's connection and
 * transaction. onSave, onFlushDirty and onDelete render property values as name=value text, and
 * the record methods build the event, stamp the current principal's name and save it. Pending
 * events are flushed in beforeTransactionCompletion, and afterTransactionCompletion logs
 * per-transaction counts and then resets them together with the set of deleted entities. setLog
 * must be called before any callback, since log is used without a null check.
 */
package com.tellanor.honeycomb.hibernate.audit;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.hibernate.EmptyInterceptor;
import org.hibernate.EntityMode;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.type.Type;

public class AuditInterceptor extends EmptyInterceptor {
	
	private Log log;
	
	private Session session;
	/**
	 * Created lazily and cleared after each flush, so every transaction gets a fresh child
	 * session.
	 */
	private Session auditSession;
	/**
	 * Keys in the class-name!id form of entities deleted in the current transaction; later updates
	 * to them are not recorded.
	 */
	private Set<String> deletedEntities = new HashSet<String>();
	private CurrentPrincipalAccessor principalAccessor;
	/**
	 * Per-transaction counters, used only for the debug line after a commit.
	 */
	private int updates;
	private int creates;
	private int deletes;
	private int loads=0;

	public AuditInterceptor(final Session session,final CurrentPrincipalAccessor principalAccessor) {
		this.session=session;
		this.principalAccessor = principalAccessor;
	}

	/**
	 * @param log the log to set
	 */
	public void setLog(final Log log) {
		this.log = log;
	}

	/* (non-Javadoc)
	 * @see org.hibernate.EmptyInterceptor#onDelete(java.lang.Object, java.io.Serializable, java.lang.Object[], java.lang.String[], org.hibernate.type.Type[])
	 */
	@Override
	public void onDelete(final Object entity, final Serializable id, final Object[] state, final String[] propertyNames,	
			final Type[] types) {

		if (entity instanceof Auditable) {

			this.deletes++;

			final StringBuffer auditMsg = new StringBuffer();
			
			// A deletion lists every property with its value at delete time, e.g. "name=a; age=3;
			// ".
			for ( int i=0; i<propertyNames.length; i++ ) {
				auditMsg.append(propertyNames[i]+"="+state[i]+"; ");
			}

			recordDeletion((Auditable)entity,auditMsg);
		}
	}

    /* (non-Javadoc)
	 * @see org.hibernate.EmptyInterceptor#onFlushDirty(java.lang.Object, java.io.Serializable, java.lang.Object[], java.lang.Object[], java.lang.String[], org.hibernate.type.Type[])
	 */
	@Override
	public boolean onFlushDirty(final Object entity, 	final Serializable id, 
			final Object[] currentState, final Object[] previousState, final String[] propertyNames, 
			final Type[] types) {

    	boolean touched = false;

		if (entity instanceof Auditable) {

			updates++;

			final StringBuffer auditMsgBefore = new StringBuffer();
			final StringBuffer auditMsgAfter = new StringBuffer();

			for ( int i=0; i<propertyNames.length; i++ ) {

				// The property named letzterAenderer is overwritten in the state array with the
				// current principal's name.
				if (propertyNames[i].equals("letzterAenderer")) {
					currentState[i] = this.principalAccessor.getCurrentPrincipal().getName();
					touched = true;
				}

				// Only changed properties are listed, so before and after name the same properties
				// in the same order. Example: name changing from a to b gives before "name=a; "
				// and after "name=b; ". A reattached detached entity has no previous state, so all
				// its properties are listed as after.
				if (previousState == null) {
					auditMsgAfter.append(propertyNames[i]+"="+currentState[i]+"; ");
				} else if (!equal(previousState[i],currentState[i])) {
					auditMsgBefore.append(propertyNames[i]+"="+previousState[i]+"; ");
					auditMsgAfter.append(propertyNames[i]+"="+currentState[i]+"; ");
				}

			}

			recordUpdate((Auditable)entity,auditMsgBefore,auditMsgAfter);

		}
		
		// True only when letzterAenderer was set, which makes Hibernate write the modified
		// currentState instead of the original.
		return touched;
	}
	
    /* (non-Javadoc)
	 * @see org.hibernate.EmptyInterceptor#onLoad(java.lang.Object, java.io.Serializable, java.lang.Object[], java.lang.String[], org.hibernate.type.Type[])
	 */
	@Override
	public boolean onLoad(final Object entity, final Serializable id, 
			final Object[] state, final String[] propertyNames, 
			final Type[] types) {
		
		if (entity instanceof Auditable) {
			loads++;
		}
		
		// Loading only counts; false tells Hibernate the loaded state was not changed.
		return false;
	}
	
	/* (non-Javadoc)
	 * @see org.hibernate.EmptyInterceptor#onSave(java.lang.Object, java.io.Serializable, java.lang.Object[], java.lang.String[], org.hibernate.type.Type[])
	 */
	@Override
	public boolean onSave(final Object entity, final Serializable id, final Object[] state, final String[] propertyNames,
			final Type[] types) {

		if (entity instanceof Auditable) {

			this.creates++;

			final StringBuffer auditMsg = new StringBuffer();
			
			// A creation lists every property with its value, e.g. "name=a; age=3; ".
			for ( int i=0; i<propertyNames.length; i++ ) {
				auditMsg.append(propertyNames[i]+"="+state[i]+"; ");
			}

			recordCreate((Auditable)entity,auditMsg);

		}

		// The saved state is never changed here, so the answer is always false.
		return false;
	}


    /* (non-Javadoc)
	 * @see org.hibernate.EmptyInterceptor#afterTransactionCompletion(org.hibernate.Transaction)
	 */
	@Override
	public void afterTransactionCompletion(final Transaction tx) {
		
		// Counts are logged only after a commit but reset after every completion, rollback
		// included.
		if (tx.wasCommitted()) {
			this.log.debug("Creations: " + creates + ", Updates: " + updates + ", Deletions: " + deletes + ", Loads: " + loads);
		}
		
		this.deletedEntities.clear();
		this.updates=0;
		this.creates=0;
		this.deletes=0;
		this.loads=0;
	}

	private Session getAuditSession() {
		
		if (this.auditSession==null) {
			// The child session inherits the connection and transaction, so audit rows commit or
			// roll back together with the audited changes.
			this.auditSession=this.session.getSession(EntityMode.POJO);
		}
		
		return this.auditSession;
	}

	/* (non-Javadoc)
	 * @see org.hibernate.EmptyInterceptor#beforeTransactionCompletion(org.hibernate.Transaction)
	 */
	@Override
	public void beforeTransactionCompletion(final Transaction tx) {
		
		// Flushing before the shared transaction completes writes the pending audit inserts inside
		// it; clearing the field makes the next call open a new child session.
		this.getAuditSession().flush();
		this.auditSession=null;
		this.log.debug("Audit-Session closed");
	}

	private void recordUpdate(final Auditable auditable, final StringBuffer auditMsgBefore, final StringBuffer auditMsgAfter)  {

		// An entity deleted earlier in this transaction gets no update event.
		if (this.deletedEntities.contains(uid(auditable))) {
			return;
		}

		final AuditEvent event=new AuditEvent(auditable.getClass().getSimpleName(),auditable.getId(),AuditAction.update);
		event.setBefore(truncate(auditMsgBefore.toString()));
		event.setAfter(truncate(auditMsgAfter.toString()));

		this.save(event);

	}
	
	private void recordDeletion(final Auditable auditable, final StringBuffer auditMsg)  {

		final AuditEvent event=new AuditEvent(auditable.getClass().getSimpleName(),auditable.getId(),AuditAction.delete);
		event.setBefore(truncate(auditMsg.toString()));

		this.save(event);
		
		// Marked only after its delete event is saved, so a later flush of the same entity in this
		// transaction is skipped by recordUpdate.
		this.deletedEntities.add(uid(auditable));
	}
	
	private void recordCreate(final Auditable auditable, final StringBuffer auditMsg)  {

		final AuditEvent event=new AuditEvent(auditable.getClass().getSimpleName(),auditable.getId(),AuditAction.insert);
		event.setAfter(truncate(auditMsg.toString()));

		this.save(event);
		
	}

	private void save(final AuditEvent event) {
		this.log.debug("Audit: recording " + event.getAction());
		// The user id is whatever the principal accessor returns at the moment of saving.
		event.setUserId(this.principalAccessor.getCurrentPrincipal().getName());
		this.getAuditSession().save(event);
	}
	
	private String truncate(final String msg) {

		// Example: a 1500-character text keeps its first 1000 characters; a text of 1000 or fewer
		// is returned unchanged.
		if (msg.length()>AuditEvent.MAX_DESC_LENGTH) {
			return msg.substring(0,AuditEvent.MAX_DESC_LENGTH);
		} else {
			return msg;
		}
	}

	private String uid(final Auditable auditable) {
		// Example: an entity of class Order with id 7 gives the key Order!7.
		return auditable.getClass().getSimpleName()+"!"+auditable.getId();
	}

	/**
	 * Null-aware equality: two nulls are equal, a single null is unequal, otherwise equals
	 * decides.
	 */
	private boolean equal(final Object o1,final Object o2) {
		if (o1==o2) {
			return true;
		} else if (o1==null || o2==null) {
			return false;
		} else {
			return o1.equals(o2);
		}
	}

}
