/*
 * Sends real HTTP requests through the security chain, using rules inserted into the requestmap
 * table and one in-memory user holding ROLE_USER, and checks allow, deny and reload behaviour.
 */
package info.evrenia.plugin.springsecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import info.evrenia.plugin.springsecurity.web.access.intercept.RequestmapFilterInvocationDefinition;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = { "spring.datasource.url=jdbc:h2:mem:security",
		"spring.security.user.name=user", "spring.security.user.password=pw", "spring.security.user.roles=USER" })
class RequestmapSecurityTest {

	@Autowired
	TestRestTemplate anonymous;

	@Autowired
	JdbcTemplate jdbc;

	@Autowired
	RequestmapFilterInvocationDefinition definition;

	void rule(String url, String configAttribute, String httpMethod) {
		jdbc.update("insert into requestmap (url, config_attribute, http_method) values (?, ?, ?)", url, configAttribute, httpMethod);
	}

	int status(TestRestTemplate rest, HttpMethod method, String path) {
		// A status of 404 means the request passed the security check and found no handler.
		return rest.exchange(path, method, null, String.class).getStatusCode().value();
	}

	@Test
	void rulesAllowDenyByRoleAndMethodAndRejectUnmatched() {
		rule("/websocket/**", "IS_AUTHENTICATED_ANONYMOUSLY", null);
		rule("/admin/**", "ROLE_ADMIN", null);
		// The space after the comma is trimmed when the attributes are split, so ROLE_USER still
		// matches.
		rule("/user/**", "ROLE_ADMIN, ROLE_USER", null);
		rule("/get/**", "IS_AUTHENTICATED_ANONYMOUSLY", "GET");
		// Rules inserted through JDBC take effect only after reset reloads them.
		definition.reset();
		TestRestTemplate user = anonymous.withBasicAuth("user", "pw");
		assertEquals(200, status(anonymous, HttpMethod.GET, "/websocket/info"));
		assertEquals(404, status(anonymous, HttpMethod.GET, "/websocket/missing"));
		// An anonymous caller who is denied gets a 401 challenge, while an authenticated caller
		// who lacks the role gets 403.
		assertEquals(401, status(anonymous, HttpMethod.GET, "/admin/x"));
		assertEquals(403, status(user, HttpMethod.GET, "/admin/x"));
		assertEquals(401, status(anonymous, HttpMethod.GET, "/user/x"));
		assertEquals(404, status(user, HttpMethod.GET, "/user/x"));
		assertEquals(404, status(anonymous, HttpMethod.GET, "/get/x"));
		// HEAD does not match the GET-only rule and no other rule covers the path, so the deny
		// default applies.
		assertEquals(401, status(anonymous, HttpMethod.HEAD, "/get/x"));
		// No rule matches this path, so even an authenticated user is refused.
		assertEquals(403, status(user, HttpMethod.GET, "/elsewhere"));
	}

	@Test
	void resetLoadsChangedRules() {
		// No rule covers /later yet, so access is refused.
		assertEquals(401, status(anonymous, HttpMethod.GET, "/later/x"));
		rule("/later/**", "IS_AUTHENTICATED_ANONYMOUSLY", null);
		// The new row is not seen until reset reloads the rules.
		assertEquals(401, status(anonymous, HttpMethod.GET, "/later/x"));
		definition.reset();
		assertEquals(404, status(anonymous, HttpMethod.GET, "/later/x"));
	}

}
