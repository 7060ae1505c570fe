/*
 * Gives the tests one audited method for each case: a plain call, a throwing call, a call with no
 * entity parameter, a non-Item entity, and logging switched off. Each body returns or throws at
 * once, so only the row it writes matters.
 */
package net.garvolor.example;

import net.garvolor.log.annotation.RiseAuditLog;

import org.springframework.stereotype.Service;

/**
 * The example's service, with audited methods.
 */
@Service
public class ItemService {

	@RiseAuditLog(enable = "true", entityClass = Item.class, entityId = "id")
	public String describe(Item item) {
		return item.getId() + ": " + item.getName();
	}

	@RiseAuditLog(enable = "true", entityClass = Item.class, entityId = "id")
	public void reject(Item item) {
		throw new IllegalStateException("rejected " + item.getId());
	}

	/**
	 * No parameter is an Item, so the row gets no JSON and no id.
	 */
	@RiseAuditLog(enable = "true", entityClass = Item.class, entityId = "id")
	public String lookUp(String id) {
		return id;
	}

	@RiseAuditLog(enable = "true", entityClass = Ticket.class, entityId = "id")
	public Long open(Ticket ticket) {
		return ticket.getId();
	}

	@RiseAuditLog(enable = "false", entityClass = Item.class, entityId = "id")
	public String describeQuietly(Item item) {
		return item.getName();
	}
}
