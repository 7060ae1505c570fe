package net.garvolor.model;

/**
 * 人员: the person on whose behalf the current thread works, see Y9ThreadLocalHolder.
 *
 */
public class Person {
	private final String ID;
	private final String name;
	private final String tenantID;
	private final String tenantName;

	public Person(String ID, String name, String tenantID, String tenantName) {
		this.ID = ID;
		this.name = name;
		this.tenantID = tenantID;
		this.tenantName = tenantName;
	}

	public String getID() {
		return ID;
	}

	public String getName() {
		return name;
	}

	public String getTenantID() {
		return tenantID;
	}

	public String getTenantName() {
		return tenantName;
	}
}
