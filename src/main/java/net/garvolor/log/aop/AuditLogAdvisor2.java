/*
 * Spring advisor whose pointcut matches methods by name alone: saveAndFlush on JpaRepository and
 * save or saveAll on CrudRepository, so every overload with those names matches.
 */
package net.garvolor.log.aop;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;
import org.springframework.util.ClassUtils;

/**
 * 审计日志控制类
 *
 */
public class AuditLogAdvisor2 extends StaticMethodMatcherPointcutAdvisor {

	private static final long serialVersionUID = -3373169665682250208L;

	private static final Logger log = LoggerFactory.getLogger(AuditLogAdvisor2.class);

	public AuditLogAdvisor2() {
		super();
		log.debug("AuditLogAdvisor2 init...............");
	}

	@Override
	public boolean matches(Method method, Class<?> targetClass) {
		// The name comes from the method's declaring class, not targetClass; for example, save
		// declared on CrudRepository gives org.springframework.data.repository.CrudRepository.save
		// for any repository it is called on.
		String fullName = ClassUtils.getQualifiedMethodName(method, method.getDeclaringClass());
		if ("org.springframework.data.jpa.repository.JpaRepository.saveAndFlush".equals(fullName)
				|| "org.springframework.data.repository.CrudRepository.saveAll".equals(fullName)
				|| "org.springframework.data.repository.CrudRepository.save".equals(fullName)) {
			return true;
		}
		return false;
	}

}
