package net.garvolor.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import net.garvolor.entity.jpa.WorkCalendar;
import net.garvolor.log.aop.AuditLogAdvisor2;
import net.garvolor.model.Person;
import net.garvolor.y9.Y9ThreadLocalHolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.repository.CrudRepository;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The jobs of the library, through the example application that only has @EnableY9Log and y9PublicDS.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE)
class AuditLogTest {
	@Autowired
	private ItemService service;
	@Autowired
	private ItemRepository repository;
	@Autowired
	private TicketRepository ticketRepository;
	@Autowired
	@Qualifier("y9PublicDS")
	private DataSource y9PublicDS;
	private JdbcTemplate jdbcTemplate;

	@BeforeEach
	void bindPersonAndRequest() {
		jdbcTemplate = new JdbcTemplate(y9PublicDS);
		// The embedded database lives as long as the cached context, so without this rows from
		// earlier tests would remain and the row counts would be wrong.
		jdbcTemplate.update("delete from RS_COMMON_AUDIT_LOG");
		Y9ThreadLocalHolder.setPerson(new Person("u-1", "Alice", "t-1", "Tenant One"));
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setRemoteAddr("192.0.2.10");
		// The rows' USERHOSTIP comes from this binding, as
		// callWithoutRequestOrPersonRecordsNeither shows.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
	}

	@AfterEach
	void unbind() {
		RequestContextHolder.resetRequestAttributes();
		Y9ThreadLocalHolder.setPerson(null);
	}

	private List<Map<String, Object>> rows() {
		// Ordering by entityId makes the list deterministic, and a row with a null id sorts first,
		// as the expected list in annotatedCallWritesOneRowWithCallerAndEntity relies on.
		return jdbcTemplate.queryForList("select * from RS_COMMON_AUDIT_LOG order by entityId");
	}

	@Test
	void enableY9LogAdvisesAnnotatedBeansAndRepositories() {
		assertTrue(AopUtils.isAopProxy(service));
		// Repositories are already proxies, so the check looks among that proxy's advisors for
		// AuditLogAdvisor2.
		assertTrue(Arrays.stream(((Advised) repository).getAdvisors()).anyMatch(a -> a instanceof AuditLogAdvisor2));
	}

	@Test
	void annotatedCallWritesOneRowWithCallerAndEntity() throws Exception {
		assertEquals("item-1: first", service.describe(new Item("item-1", "first")));

		List<Map<String, Object>> rows = rows();
		assertEquals(1, rows.size());
		Map<String, Object> row = rows.get(0);
		// Only the length of the generated id is fixed; its value differs on every run.
		assertEquals(32, row.get("ID").toString().length());
		assertTrue(row.get("SAVETIME") != null);
		// SERVERIP is the address of the machine running the code, not anything taken from the
		// request.
		assertEquals(InetAddress.getLocalHost().getHostAddress(), row.get("SERVERIP"));
		assertEquals("192.0.2.10", row.get("USERHOSTIP"));
		assertEquals(List.of("u-1", "Alice", "t-1", "Tenant One"),
				List.of(row.get("USERID"), row.get("USERNAME"), row.get("TENANTID"), row.get("TENANTNAME")));
		assertEquals(Item.class.getName(), row.get("ENTITYCLASS"));
		// ENTITYID below is read from the id property of this JSON, as named by the annotation's
		// entityId.
		assertEquals("{\"id\":\"item-1\",\"name\":\"first\"}", row.get("ENTITYJSON"));
		assertEquals("item-1", row.get("ENTITYID"));

		// A Ticket with id 7 is stored as the text "7". An Item with a null id still writes a row,
		// with a null ENTITYID.
		service.open(new Ticket(7L));
		service.describe(new Item(null, "no id"));
		assertEquals(Arrays.asList(null, "7", "item-1"), rows().stream().map(r -> r.get("ENTITYID")).collect(Collectors.toList()));
	}

	@Test
	void repositorySavesWriteOneRowEach() {
		repository.save(new Item("item-3", "third"));
		// saveAndFlush is logged just as save is, one row each. The Ticket save shows that a
		// second repository is advised too.
		repository.saveAndFlush(new Item("item-4", "fourth"));
		ticketRepository.save(new Ticket(7L));

		List<Map<String, Object>> rows = rows();
		assertEquals(List.of("7", "item-3", "item-4"), rows.stream().map(r -> r.get("ENTITYID")).collect(Collectors.toList()));
		assertEquals("{\"id\":\"item-4\",\"name\":\"fourth\"}", rows.get(2).get("ENTITYJSON"));
	}

	@Test
	void schemaScriptMakesTheTableWithTheElevenColumns() {
		// Sorted by name so the expected list is alphabetical, not the table's column order.
		List<String> columns = jdbcTemplate.queryForList("select column_name from "
				+ "information_schema.columns where table_name = 'RS_COMMON_AUDIT_LOG' order by column_name", String.class);
		assertEquals(List.of("ENTITYCLASS", "ENTITYID", "ENTITYJSON", "ID", "SAVETIME", "SERVERIP", "TENANTID",
				"TENANTNAME", "USERHOSTIP", "USERID", "USERNAME"), columns);
	}

	@Test
	void annotationDecidesWhetherAndWhatIsLogged() {
		// enable = "false" writes no row even though the method runs.
		service.describeQuietly(new Item("item-5", "quiet"));
		assertEquals(0, rows().size());

		// lookUp has no Item parameter, so the row keeps ENTITYCLASS from the annotation but has a
		// null JSON and a null id.
		assertEquals("item-6", service.lookUp("item-6"));
		Map<String, Object> row = rows().get(0);
		assertEquals(Item.class.getName(), row.get("ENTITYCLASS"));
		assertNull(row.get("ENTITYJSON"));
		assertNull(row.get("ENTITYID"));
	}

	@Test
	void throwingCallWritesItsRowAndRethrows() {
		// The exception reaches the caller with its message intact, and the row is still written.
		IllegalStateException e = assertThrows(IllegalStateException.class,
				() -> service.reject(new Item("item-2", "second")));
		assertEquals("rejected item-2", e.getMessage());
		assertEquals("item-2", rows().get(0).get("ENTITYID"));
		// The table is not cleared between the two calls, so get(0) is the null-id row, which
		// sorts before item-2.
		assertThrows(IllegalStateException.class, () -> service.reject(new Item(null, "no id")));
		assertNull(rows().get(0).get("ENTITYID"));
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void listedClassesAndOtherRepositoryMethodsWriteNothing() {
		// Reads, counts and deletes are expected to write nothing.
		repository.findAll();
		repository.count();
		repository.deleteAll();
		// The raw cast lets a WorkCalendar reach save. The call must throw, and still no row may
		// appear.
		assertThrows(RuntimeException.class, () -> ((CrudRepository) repository).save(new WorkCalendar()));
		assertEquals(0, rows().size());
	}

	@Test
	void callWithoutRequestOrPersonRecordsNeither() {
		service.describe(new Item("in-1", "inside"));
		repository.save(new Item("in-2", "inside"));
		// Clearing both mid-test leaves the last two calls with no request and no person.
		RequestContextHolder.resetRequestAttributes();
		Y9ThreadLocalHolder.setPerson(null);
		service.describe(new Item("out-1", "outside"));
		repository.save(new Item("out-2", "outside"));

		List<Map<String, Object>> rows = rows();
		// Rows sort as in-1, in-2, out-1, out-2. Without a request the address is an empty string,
		// while the user fields become null.
		assertEquals(List.of("192.0.2.10", "192.0.2.10", "", ""),
				rows.stream().map(r -> r.get("USERHOSTIP")).collect(Collectors.toList()));
		assertNull(rows.get(2).get("USERID"));
		assertNull(rows.get(3).get("USERID"));
	}
}
