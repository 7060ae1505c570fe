package net.garvolor.log.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 审计日志注解: a call of a bean method marked with it writes one audit log, read by AuditLogAdvice.
 *
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RiseAuditLog {

	/** Only "true" writes a log. */
	String enable();

	/** The class of the audited entity; the first parameter declared as this class is stored as JSON. */
	Class<?> entityClass();

	/** The JSON property of the entity that holds its id. */
	String entityId();
}
