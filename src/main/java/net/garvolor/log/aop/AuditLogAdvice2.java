/*
 * Writes an audit row for every intercepted call, with no annotation check, from a finally block,
 * so it runs whether the target returned or threw, and a throwable still propagates afterwards.
 * The audited entity is always the first argument, named by its runtime class and serialized to
 * JSON, with its id read from an "id" key. save inserts the row through a JdbcTemplate built
 * lazily from the y9PublicDS bean on the first invoke, but returns early for a fixed set of entity
 * class names. Errors in gathering or saving are printed and do not alter the result.
 */
package net.garvolor.log.aop;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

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
public class AuditLogAdvice2 implements MethodInterceptor {
	private String serverIp = "";
	private DataSource y9PublicDS;
	private JdbcTemplate jdbcTemplate;

	/**
	 * 构造函数,主要是对ip地址进行存储。
	 */
	public AuditLogAdvice2() {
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
			if (jdbcTemplate == null) {
				y9PublicDS = (DataSource) Y9Context.getBean("y9PublicDS");
				jdbcTemplate = new JdbcTemplate(y9PublicDS);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failed bean lookup stops the call before the target runs.
			throw e;
		}
		Object ret = null;
		String hostIp = "";

		try {
			// If this throws, ret stays null and the throwable continues after the finally block
			// writes the row.
			ret = invocation.proceed();
		} finally {// 生成审计日志
			try {
				ServletRequestAttributes sra = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
				HttpServletRequest request = sra.getRequest();
				hostIp = Y9Context.getIpAddr(request);
			} catch (Exception e) {
				e.printStackTrace();
			}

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

				try {
					Object[] args = invocation.getArguments();
					// With no arguments or a null first argument, the catch below leaves class,
					// JSON and id unset.
					Object entity = args[0];

					// Uses the runtime class, so a subclass is recorded under its own name rather
					// than the declared parameter type.
					String entityClassName = entity.getClass().getName();
					log.setEntityClass(entityClassName);
					String str = Y9JacksonUtil.writeValueAsString(entity);
					log.setEntityJson(str);

					String json = str.toLowerCase();
					// Always keys on "id", case-insensitively. The value is cut out the same way
					// as in AuditLogAdvice: {"id":"Ab1"} gives Ab1, {"id":12} gives 12.
					String tag = "\"id\":";
					if (json.contains(tag)) {
						int i = json.indexOf(tag) + tag.length();
						str = str.charAt(i) == '"' ? str.substring(i + 1, str.indexOf("\"", i + 1))
								: str.substring(i).split("[,}]")[0];
						if (!str.equals("null")) {
							log.setEntityId(str);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				save(log);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	private boolean save(AuditLog log) {
		boolean ret = true;

		try {
			// Rows for these entity classes are never inserted, yet save still reports true for
			// them.
			if (log.getEntityClass().equals("net.garvolor.entity.mongo.UserOnlineMongo")
					|| log.getEntityClass().equals("net.garvolor.y9public.entity.AppPublishShowLog")
					|| log.getEntityClass().equals("net.garvolor.y9public.entity.ORGUser")
					|| log.getEntityClass().equals("net.garvolor.y9public.entity.UserOnlineCountHistory")
					|| log.getEntityClass().equals("net.garvolor.y9public.entity.NetWorkTerminal")
					|| log.getEntityClass().equals("net.garvolor.entity.jpa.WorkCalendar")) {
				return true;
			}
			// Binds the eleven values in the same order as the column list; any failure is printed
			// and makes save return false.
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
	 * Runs save on a separate thread, so the caller does not wait for the insert.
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
