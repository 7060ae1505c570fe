/*
 * A JPA entity with a string id and name. Its getters supply the JSON properties that the audit
 * rows store.
 */
package net.garvolor.example;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * The example's JPA entity.
 */
@Entity
public class Item {
	@Id
	private String id;
	private String name;

	protected Item() {
	}

	public Item(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
