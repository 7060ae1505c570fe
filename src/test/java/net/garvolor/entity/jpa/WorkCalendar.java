package net.garvolor.entity.jpa;

/**
 * Test class named as one of the classes whose saves AuditLogAdvice2 does not log.
 */
public class WorkCalendar {
}
