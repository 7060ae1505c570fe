/*
 * Carries the eleven values of one audit record: when it was saved, who called (user id and name,
 * client address, tenant id and name), which server handled it, and which entity was involved
 * (class name, id and JSON). It is a plain mutable bean with no checks, so every field starts null
 * and every setter accepts null.
 */
package net.garvolor.model;

import java.util.Date;

/**
 * 审计日志: one row of the table RS_COMMON_AUDIT_LOG.
 *
 */
public class AuditLog {
	/**
	 * The tests expect a 32-character value in the ID column.
	 */
	private String id;
	private Date saveTime;
	private String userId;
	private String userName;
	/**
	 * The tests find an empty string here, not null, when no request is bound to the thread.
	 */
	private String userHostIP;
	private String tenantId;
	private String tenantName;
	private String serverIp;
	private String entityClass;
	/**
	 * Held as text even for numeric ids, so a Ticket with id 7 gives "7". It is null when the
	 * entity or its id is absent.
	 */
	private String entityId;
	/**
	 * Compact JSON of the entity, for example {"id":"item-1","name":"first"}.
	 */
	private String entityJson;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getSaveTime() {
		return saveTime;
	}

	public void setSaveTime(Date saveTime) {
		this.saveTime = saveTime;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserHostIP() {
		return userHostIP;
	}

	public void setUserHostIP(String userHostIP) {
		this.userHostIP = userHostIP;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getTenantName() {
		return tenantName;
	}

	public void setTenantName(String tenantName) {
		this.tenantName = tenantName;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public String getEntityClass() {
		return entityClass;
	}

	public void setEntityClass(String entityClass) {
		this.entityClass = entityClass;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getEntityJson() {
		return entityJson;
	}

	public void setEntityJson(String entityJson) {
		this.entityJson = entityJson;
	}
}
