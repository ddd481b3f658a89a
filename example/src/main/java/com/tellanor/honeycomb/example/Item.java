/*
 * Persistent item with a sequence-generated id, a name, a letzterAenderer column and an
 * optimistic-lock version; Home creates, renames and deletes it, and it implements Auditable.
 */
package com.tellanor.honeycomb.example;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Version;

import com.tellanor.honeycomb.hibernate.audit.Auditable;

/**
 * Audited item, named by the user.
 */
@Entity
public class Item implements Auditable {

	@Id @GeneratedValue(strategy = GenerationType.SEQUENCE)
	private long id;
	private String name;
	private String letzterAenderer;
	/**
	 * Home.rename overwrites this with the version its link carried before reattaching the item,
	 * so Hibernate compares that number at flush and an outdated link fails as a version conflict.
	 */
	@Version
	private int version;

	public Item() {
	}

	public Item(final String name) {
		this.name = name;
	}

	public long getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getLetzterAenderer() {
		return this.letzterAenderer;
	}

	public int getVersion() {
		return this.version;
	}

	public void setVersion(final int version) {
		this.version = version;
	}

}
