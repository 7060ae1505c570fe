/*
 * Records an audit row for each call to a method annotated with RiseAuditLog whose enable is
 * "true", after the call returns or throws; a thrown exception is rethrown once the row is
 * written. The row holds the save time, this server's address (resolved once in the constructor),
 * the client address from the request bound to the thread, the person from Y9ThreadLocalHolder,
 * and the JSON and id of the argument whose declared type matches the annotation's entityClass.
 * save inserts it through a JdbcTemplate that invoke builds on first use. Errors while gathering
 * or saving are printed and never change the call's result.
 */
package net.garvolor.log.aop;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import net.garvolor.log.annotation.RiseAuditLog;
import net.garvolor.model.AuditLog;
import net.garvolor.model.Person;
import net.garvolor.y9.Y9Context;
import net.garvolor.y9.Y9ThreadLocalHolder;
import net.garvolor.y9.json.Y9JacksonUtil;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 审计日志处理类,spring的Interceptor实现本处理类。
 *
 */
public class AuditLogAdvice implements MethodInterceptor {
	/**
	 * Stays "" when the local host lookup fails, and that empty value is then written into every
	 * row.
	 */
	private String serverIp = "";
	private DataSource y9PublicDS;
	/**
	 * Built on the first invoke from the y9PublicDS bean, so save depends on invoke having run
	 * first.
	 */
	private JdbcTemplate jdbcTemplate;

	/**
	 * 构造函数,主要是对ip地址进行存储。
	 */
	public AuditLogAdvice() {
		// 当前运行的服务器的ip地址
		try {
			serverIp = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 配置后,方法执行后拦截本方法。
	 */
	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		try {
			// If the bean lookup fails, the exception is rethrown before proceed, so the
			// intercepted method itself does not run.
			if (jdbcTemplate == null) {
				y9PublicDS = (DataSource) Y9Context.getBean("y9PublicDS");
				jdbcTemplate = new JdbcTemplate(y9PublicDS);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		Object ret = null;
		String hostIp = "";

		try {
			// Anything thrown by the target is handled by the catch path below, which writes the
			// row and then rethrows the same throwable.
			ret = invocation.proceed();
		} catch (Throwable e) {
			try {
				ServletRequestAttributes sra = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
				HttpServletRequest request = sra.getRequest();
				// If no request is bound to the thread, the error is swallowed and hostIp stays empty.
				hostIp = Y9Context.getIpAddr(request);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			Method method = invocation.getMethod();
			RiseAuditLog annotation = method.getAnnotation(RiseAuditLog.class);
			// The string must be exactly "true": a value such as "TRUE" or "yes" writes no row.
			if (annotation != null && annotation.enable().equals("true")) { // 审计日志注解有标注，且需要生成审计日志
				AuditLog log = new AuditLog();

				// 生成UUID
				log.setId(UUID.randomUUID().toString().replaceAll("-", ""));

				try {
					log.setSaveTime(new Date());

					// 获取服务器端ip地址
					log.setServerIp(serverIp);
					// 获取用户端ip地址
					log.setUserHostIP(hostIp);

					// With no person on the thread, the user and tenant columns are saved without
					// values.
					Person person = Y9ThreadLocalHolder.getPerson();
					if (null != person) {
						log.setUserId(person.getID());
						log.setUserName(person.getName());
						log.setTenantId(person.getTenantID());
						log.setTenantName(person.getTenantName());
					}

					Class entityClass = annotation.entityClass();
					String entityClassName = entityClass.getName();
					log.setEntityClass(entityClassName);

					// Parameters are matched by the exact name of their declared type, and the
					// first match wins; a parameter declared as a supertype or interface does not
					// match even if the argument is an instance of entityClass.
					if (entityClass != null) {
						int entityArg = -1;
						Class[] clz = method.getParameterTypes();
						for (int i = 0; i < clz.length; i++) {
							if (clz[i].getName().equals(entityClassName)) {
								entityArg = i;
								break;
							}
						}

						if (entityArg > -1) {
							try {
								Object[] args = invocation.getArguments();
								Object entity = args[entityArg];

								// The whole serialized argument is stored, and the id is then
								// looked up in this same text.
								String str = Y9JacksonUtil.writeValueAsString(entity);
								log.setEntityJson(str);

								// Lowercasing both sides makes the key match regardless of case:
								// entityId "ID" builds the tag "id": in quotes, which finds "Id":5
								// as well as "id":5.
								String entityId = annotation.entityId().toLowerCase();
								String json = str.toLowerCase();
								String tag = "\"" + entityId + "\":";
								if (json.contains(tag)) {
									int i = json.indexOf(tag) + tag.length();
									// A quoted value is cut out between its quotes: for {"id":"Ab1"}
									// with entityId "id" the result is Ab1. Any other value runs to
									// the next comma or brace, so {"id":12} gives 12 and {"id":null}
									// sets no id. Matching ignores case, but the value keeps its case.
									str = str.charAt(i) == '"' ? str.substring(i + 1, str.indexOf("\"", i + 1))
											: str.substring(i).split("[,}]")[0];
									if (!str.equals("null")) {
										log.setEntityId(str);
									}
								}
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
					}

					// The boolean result is ignored; save prints its own errors.
					save(log);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

			// Rethrows the original throwable, so callers see the target's failure unchanged by
			// auditing.
			throw e;
		}

		// The success path repeats the same gathering steps as the catch path, with the returned
		// value left untouched.
		try {
			ServletRequestAttributes sra = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
			HttpServletRequest request = sra.getRequest();
			hostIp = Y9Context.getIpAddr(request);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Method method = invocation.getMethod();
		RiseAuditLog annotation = method.getAnnotation(RiseAuditLog.class);
		if (annotation != null && annotation.enable().equals("true")) { // 审计日志注解有标注，且需要生成审计日志
			AuditLog log = new AuditLog();

			// 生成UUID
			log.setId(UUID.randomUUID().toString().replaceAll("-", ""));

			try {
				log.setSaveTime(new Date());

				// 获取服务器端ip地址
				log.setServerIp(serverIp);
				// 获取用户端ip地址
				log.setUserHostIP(hostIp);

				Person person = Y9ThreadLocalHolder.getPerson();
				if (null != person) {
					log.setUserId(person.getID());
					log.setUserName(person.getName());
					log.setTenantId(person.getTenantID());
					log.setTenantName(person.getTenantName());
				}

				Class entityClass = annotation.entityClass();
				String entityClassName = entityClass.getName();
				log.setEntityClass(entityClassName);

				if (entityClass != null) {
					int entityArg = -1;
					Class[] clz = method.getParameterTypes();
					for (int i = 0; i < clz.length; i++) {
						if (clz[i].getName().equals(entityClassName)) {
							entityArg = i;
							break;
						}
					}

					if (entityArg > -1) {
						try {
							Object[] args = invocation.getArguments();
							Object entity = args[entityArg];

							String str = Y9JacksonUtil.writeValueAsString(entity);
							log.setEntityJson(str);

							String entityId = annotation.entityId().toLowerCase();
							String json = str.toLowerCase();
							String tag = "\"" + entityId + "\":";
							if (json.contains(tag)) {
								int i = json.indexOf(tag) + tag.length();
								str = str.charAt(i) == '"' ? str.substring(i + 1, str.indexOf("\"", i + 1))
										: str.substring(i).split("[,}]")[0];
								if (!str.equals("null")) {
									log.setEntityId(str);
								}
							}
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				}

				save(log);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return ret;
	}

	/**
	 * Returns false when the insert fails and true otherwise; the eleven values are bound in the
	 * order of the column list.
	 */
	private boolean save(AuditLog log) {
		boolean ret = true;

		try {
			jdbcTemplate.update(
					"insert into RS_COMMON_AUDIT_LOG"
							+ "(id,saveTime,userId,userName,userHostIP,tenantId,tenantName,serverIp,entityClass,entityId,entityJson) "
							+ "values(?,?,?,?,?,?,?,?,?,?,?)",
					new Object[] { log.getId(), log.getSaveTime(), log.getUserId(), log.getUserName(),
							log.getUserHostIP(), log.getTenantId(), log.getTenantName(), log.getServerIp(),
							log.getEntityClass(), log.getEntityId(), log.getEntityJson() });
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}

		return ret;
	}

	/**
	 * Runs save on a new thread each time, so the caller does not wait for the insert.
	 */
	private void asyncSave(final AuditLog log) {
		Thread thread = new Thread() {
			public void run() {
				try {
					save(log);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		thread.start();
	}

}
