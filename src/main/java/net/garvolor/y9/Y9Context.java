package net.garvolor.y9;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Gives static access to the running application context; registered as a bean by Y9LogConfiguration.
 *
 */
public class Y9Context implements ApplicationContextAware {
	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) {
		applicationContext = context;
	}

	public static Object getBean(String name) {
		return applicationContext.getBean(name);
	}

	/**
	 * The client address of the request: the first address of X-Forwarded-For where a proxy set it, else the
	 * remote address.
	 */
	public static String getIpAddr(HttpServletRequest request) {
		String forwarded = request.getHeader("X-Forwarded-For");
		if (forwarded == null || forwarded.isEmpty()) {
			return request.getRemoteAddr();
		}
		return forwarded.split(",")[0].trim();
	}
}
