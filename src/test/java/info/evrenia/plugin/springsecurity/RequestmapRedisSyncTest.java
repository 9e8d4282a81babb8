/*
 * Runs two application nodes that have separate in-memory databases but share one Redis. Rules
 * stored on node a must be published to Redis as JSON with an MD5 digest and enforced by node b,
 * whose own table stays empty, both at first and after a changes its rules and resets.
 */
package info.evrenia.plugin.springsecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.evrenia.Application;
import info.evrenia.plugin.springsecurity.web.access.intercept.RequestmapFilterInvocationDefinition;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.web.FilterInvocation;
import org.springframework.util.DigestUtils;

class RequestmapRedisSyncTest {

	static final String JSON = "base:springsecurity:compiledJson";
	static final String MD5 = "base:springsecurity:compiledJsonMd5";

	/**
	 * A random port and a named H2 database keep the two nodes apart, while both use the same
	 * Redis.
	 */
	ConfigurableApplicationContext node(String database) {
		return new SpringApplicationBuilder(Application.class).run("--server.port=0", "--spring.datasource.url=jdbc:h2:mem:" + database,
				"--base.springsecurity.requestmapGatherToRedis=true");
	}

	String attributes(ConfigurableApplicationContext node, String method, String path) {
		// The context path is empty, so the path is matched as given.
		return String.valueOf(node.getBean(RequestmapFilterInvocationDefinition.class).getAttributes(new FilterInvocation("", path, method)));
	}

	@Test
	void nodeWithoutRulesEnforcesPublishedAndChangedRules() {
		try (ConfigurableApplicationContext b = node("b")) {
			StringRedisTemplate redis = b.getBean(StringRedisTemplate.class);
			// Clears rules left in Redis by earlier runs, so b starts with nothing to enforce and
			// refuses every path.
			redis.delete(List.of(JSON, MD5));
			assertEquals("[_DENY_]", attributes(b, "GET", "/admin/x"));
			try (ConfigurableApplicationContext a = node("a")) {
				JdbcTemplate jdbc = a.getBean(JdbcTemplate.class);
				String insert = "insert into requestmap (url, config_attribute, http_method) values (?, ?, ?)";
				jdbc.update(insert, "/admin/**", "ROLE_ADMIN,ROLE_ROOT", null);
				jdbc.update(insert, "/get/**", "IS_AUTHENTICATED_ANONYMOUSLY", "GET");
				// Node a answers its first lookup after the inserts with the new rows.
				assertEquals("[ROLE_ADMIN, ROLE_ROOT]", attributes(a, "GET", "/admin/x"));
				String json = redis.opsForValue().get(JSON);
				// The attribute string is stored as written, commas included, and a missing method
				// is written as JSON null.
				assertTrue(json.contains("\"pattern\":\"/admin/**\"") && json.contains("\"configAttributes\":\"ROLE_ADMIN,ROLE_ROOT\"")
						&& json.contains("\"httpMethod\":null") && json.contains("\"httpMethod\":\"GET\""), json);
				assertEquals(DigestUtils.md5DigestAsHex(json.getBytes()), redis.opsForValue().get(MD5));

				assertEquals("[ROLE_ADMIN, ROLE_ROOT]", attributes(b, "GET", "/admin/x"));
				assertEquals("[IS_AUTHENTICATED_ANONYMOUSLY]", attributes(b, "GET", "/get/x"));
				assertEquals("[_DENY_]", attributes(b, "POST", "/get/x"));

				jdbc.update("update requestmap set config_attribute = ? where url = ?", "ROLE_USER", "/admin/**");
				jdbc.update("delete from requestmap where url = ?", "/get/**");
				a.getBean(RequestmapFilterInvocationDefinition.class).reset();
				assertEquals("[ROLE_USER]", attributes(b, "GET", "/admin/x"));
				assertEquals("[_DENY_]", attributes(b, "GET", "/get/x"));
			}
		}
	}

}
