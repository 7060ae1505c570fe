/*
 * Starts a non-web context of the example and binds a person and a mock request to the main
 * thread, as a host application would for each request. It then makes four audited calls and
 * prints the rows they wrote. The y9PublicDS bean is where both main and the tests read the audit
 * table, which its script creates. Try-with-resources closes the context when main ends.
 */
package net.garvolor.example;

import javax.sql.DataSource;

import net.garvolor.model.Person;
import net.garvolor.y9.Y9ThreadLocalHolder;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import y9.autoConfiguration.log.EnableY9Log;

/**
 * The example host application: @EnableY9Log and a y9PublicDS bean on in-memory H2, made from the shipped
 * script. Its main makes audited calls and prints the rows of RS_COMMON_AUDIT_LOG.
 */
@SpringBootApplication
@EnableY9Log
public class ExampleApplication {

	@Bean
	public DataSource y9PublicDS() {
		// generateUniqueName gives each context its own database, so two contexts in one JVM do
		// not share rows.
		return new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2).generateUniqueName(true)
				.addScript("classpath:sql/RS_COMMON_AUDIT_LOG.sql").build();
	}

	public static void main(String[] args) {
		try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class)
				.web(WebApplicationType.NONE).run(args)) {
			// The person and the request are held per thread, so they must be bound before the
			// calls and on the same thread.
			Y9ThreadLocalHolder.setPerson(new Person("u-1", "Alice", "t-1", "Example Tenant"));
			MockHttpServletRequest request = new MockHttpServletRequest();
			request.setRemoteAddr("192.0.2.10");
			RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));

			ItemService service = context.getBean(ItemService.class);
			System.out.println(service.describe(new Item("item-1", "first")));
			try {
				// reject always throws, and its row is still written, so catching here lets main
				// go on to the repository calls.
				service.reject(new Item("item-2", "second"));
			} catch (IllegalStateException e) {
				System.out.println("thrown: " + e.getMessage());
			}
			ItemRepository repository = context.getBean(ItemRepository.class);
			repository.save(new Item("item-3", "third"));
			repository.saveAndFlush(new Item("item-4", "fourth"));

			JdbcTemplate jdbcTemplate = new JdbcTemplate(context.getBean("y9PublicDS", DataSource.class));
			// saveTime puts the rows in call order, and entityId breaks ties between rows saved in
			// the same instant.
			jdbcTemplate.queryForList("select * from RS_COMMON_AUDIT_LOG order by saveTime, entityId")
					.forEach(System.out::println);
		}
	}
}
