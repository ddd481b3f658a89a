/*
 * Kinds of change an audit event records: creation, modification and removal.
 */
package com.tellanor.honeycomb.hibernate.audit;

public enum AuditAction {
	insert, update, delete
}
