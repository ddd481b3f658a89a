/*
 * Test entity implementing AuditableWithAuditProps, used by the tests to check auditing, commits
 * and rollbacks; its text column is wide enough to hold texts longer than an audit description.
 */
package com.tellanor.honeycomb;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Version;

import com.tellanor.honeycomb.hibernate.audit.AuditEvent;
import com.tellanor.honeycomb.hibernate.audit.AuditableWithAuditProps;

/**
 * Audited test entity.
 */
@Entity
public class Note implements AuditableWithAuditProps {

	@Id @GeneratedValue(strategy = GenerationType.SEQUENCE)
	private long id;
	/**
	 * Twice MAX_DESC_LENGTH, so the MAX_DESC_LENGTH + 200 characters of longTextsAreCut fit in the
	 * table while the audit description must still be cut.
	 */
	@Column(length = 2 * AuditEvent.MAX_DESC_LENGTH)
	private String text;
	private String letzterAenderer;
	/**
	 * Starts at 0 and becomes 1 after the first update, as the delete event in
	 * AuditInterceptorTest lists version=1.
	 */
	@Version
	private int version;

	public Note() {
	}

	public Note(final String text) {
		this.text = text;
	}

	public long getId() {
		return this.id;
	}

	public String getText() {
		return this.text;
	}

	public void setText(final String text) {
		this.text = text;
	}

	public String getLetzterAenderer() {
		return this.letzterAenderer;
	}

	/**
	 * After an update, AuditInterceptorTest finds this holding the current principal's name, or
	 * the JVM user name when no principal is set.
	 */
	public void setLetzterAenderer(final String letzterAenderer) {
		this.letzterAenderer = letzterAenderer;
	}

	/**
	 * Not mapped here.
	 */
	public void setLetzteAenderung(final Date letzteAenderung) {
	}

}
