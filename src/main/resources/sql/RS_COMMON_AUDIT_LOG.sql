-- The audit log table that AuditLogAdvice and AuditLogAdvice2 insert into (H2, MariaDB, PostgreSQL).
CREATE TABLE RS_COMMON_AUDIT_LOG (
	id VARCHAR(50) NOT NULL PRIMARY KEY,
	saveTime TIMESTAMP NULL,
	userId VARCHAR(50),
	userName VARCHAR(255),
	userHostIP VARCHAR(50),
	tenantId VARCHAR(50),
	tenantName VARCHAR(255),
	serverIp VARCHAR(50),
	entityClass VARCHAR(255),
	entityId VARCHAR(255),
	entityJson TEXT
);
