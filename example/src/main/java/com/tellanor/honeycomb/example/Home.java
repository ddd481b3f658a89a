package com.tellanor.honeycomb.example;

import java.util.List;

import org.apache.tapestry.html.BasePage;
import org.hibernate.LockMode;
import org.hibernate.Session;

/**
 * Adds, renames and deletes items, and lists them with the audit trail.
 */
public abstract class Home extends BasePage {

	public abstract Session getSession();

	public abstract String getName();

	public List<?> getItems() {
		return getSession().createQuery("from Item order by id").list();
	}

	public List<?> getEvents() {
		return getSession().createQuery("from AuditEvent order by id").list();
	}

	public void add() {
		getSession().save(new Item(getName()));
	}

	/**
	 * Appends a prime to the name of the item in the version that the link carries, so that an
	 * outdated link is a version conflict at commit.
	 */
	public void rename(final long id, final int version) {
		final Item item = (Item) getSession().get(Item.class, id);
		getSession().evict(item);
		item.setVersion(version);
		getSession().lock(item, LockMode.NONE);
		item.setName(item.getName() + "'");
	}

	public void delete(final long id) {
		getSession().delete(getSession().get(Item.class, id));
	}

}
