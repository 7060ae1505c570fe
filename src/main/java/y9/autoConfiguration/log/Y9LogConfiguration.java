/*
 * Adds bean definitions to the registry while the importing configuration is processed, before any
 * bean is created. An auto proxy creator comes first, then the context holder and two advisors.
 * Each of these three is built by its supplier rather than by reflection. The shared register
 * helper gives each definition a fixed name and the infrastructure role.
 */
package y9.autoConfiguration.log;

import java.util.function.Supplier;

import net.garvolor.log.annotation.RiseAuditLog;
import net.garvolor.log.aop.AuditLogAdvice;
import net.garvolor.log.aop.AuditLogAdvice2;
import net.garvolor.log.aop.AuditLogAdvisor2;
import net.garvolor.y9.Y9Context;

import org.springframework.aop.Advisor;
import org.springframework.aop.config.AopConfigUtils;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;

/**
 * 审计日志配置, imported by EnableY9Log: registers Y9Context, AuditLogAdvice for methods marked with
 * RiseAuditLog, AuditLogAdvisor2 with AuditLogAdvice2, and an auto proxy creator where the application has none.
 * The advisors are infrastructure beans, so any of Spring's auto proxy creators applies them.
 *
 */
public class Y9LogConfiguration implements ImportBeanDefinitionRegistrar {

	@Override
	public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
		// Adds Spring's infrastructure-only auto proxy creator unless a creator of at least its
		// priority is already registered. Without a creator the advisors below would never wrap a
		// bean.
		AopConfigUtils.registerAutoProxyCreatorIfNecessary(registry);
		register(registry, "y9Context", Y9Context.class, Y9Context::new);
		// Matches any method, in any bean, that itself carries RiseAuditLog. One AuditLogAdvice
		// instance serves all of them.
		register(registry, "y9AuditLogAdvisor", Advisor.class, () -> new DefaultPointcutAdvisor(
				AnnotationMatchingPointcut.forMethodAnnotation(RiseAuditLog.class), new AuditLogAdvice()));
		register(registry, "y9AuditLogAdvisor2", AuditLogAdvisor2.class, () -> {
			AuditLogAdvisor2 advisor = new AuditLogAdvisor2();
			advisor.setAdvice(new AuditLogAdvice2());
			return advisor;
		});
	}

	private static <T> void register(BeanDefinitionRegistry registry, String name, Class<T> type,
			Supplier<T> supplier) {
		RootBeanDefinition definition = new RootBeanDefinition(type, supplier);
		// Needed because the creator added above only considers advisors of infrastructure role.
		definition.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
		// Importing twice registers the same names again. Whether that replaces the definition or
		// fails depends on the registry's overriding setting.
		registry.registerBeanDefinition(name, definition);
	}
}
