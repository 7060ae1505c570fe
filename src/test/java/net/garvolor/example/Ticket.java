package net.garvolor.example;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * An entity of the tests with a numeric id.
 */
@Entity
public class Ticket {
	@Id
	private Long id;

	protected Ticket() {
	}

	public Ticket(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}
}
