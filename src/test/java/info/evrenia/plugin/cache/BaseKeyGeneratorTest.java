/*
 * Checks keys made by BaseKeyGenerator. A plain method is keyed by class, method name and ordered
 * arguments, while a method marked with TokenGeneratorHelper is also keyed by principal and
 * request data, so a change in any of these misses the cache.
 */
package info.evrenia.plugin.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import info.evrenia.plugin.cache.annotation.TokenGeneratorHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Bean;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@SpringBootTest(properties = "spring.datasource.url=jdbc:h2:mem:cache")
class BaseKeyGeneratorTest {

	@TestConfiguration
	static class Config {
		@Bean
		Finder finder() {
			return new Finder();
		}
	}

	/**
	 * Registered as a bean so that calls pass through the caching proxy. Both methods share calls,
	 * so each real invocation returns a new string, and getting a repeated value proves a cache
	 * hit.
	 */
	static class Finder {
		int calls;

		@Cacheable(cacheNames = "plain", keyGenerator = "BaseKeyGenerator")
		public String find(Integer a, Integer b) {
			return "found" + ++calls;
		}

		@Cacheable(cacheNames = "token", keyGenerator = "BaseKeyGenerator")
		@TokenGeneratorHelper(withPrincipal = true, withHeaderKeys = "X-Tenant", withAttributesKeys = "role", withRequestParameterKeys = "size")
		public String search(String query) {
			return "searched" + ++calls;
		}
	}

	@Autowired
	Finder finder;

	@Autowired
	CacheManager cacheManager;

	@BeforeEach
	void clear() {
		// The test context and its caches are shared between tests, so both caches are emptied
		// first.
		cacheManager.getCache("plain").clear();
		cacheManager.getCache("token").clear();
	}

	@Test
	void plainMethodIsCachedUnderClassMethodAndOrderedParams() {
		String found = finder.find(2, null);
		assertEquals(found, finder.find(2, null));
		// The key is the class simple name, the method name and each argument followed by an
		// underscore, with null written as null.
		assertEquals(found, cacheManager.getCache("plain").get("Finder_find_2_null_").get());
		// Swapping the arguments changes the key, so the method runs again.
		assertNotEquals(found, finder.find(null, 2));
	}

	@Test
	void annotatedMethodKeyFollowsRequestAndPrincipal() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// Binds the mock request to the current thread so that its headers and parameters reach
		// the key.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("alice", null));
		request.addHeader("X-Tenant", "t1");
		request.setParameter("page", "1");
		String searched = finder.search("q");
		assertEquals(searched, finder.search("q"));
		// page appears in the key even though only size is listed, and the role attribute, which
		// the request lacks, shows as null_.
		assertEquals(searched, cacheManager.getCache("token").get("principal={alice}:params={q_}:header={t1_}:attributesKeys={null_}:requestAllParameter={page=1_}:requestAllParameter={null_}:").get());
		request.setParameter("page", "2");
		// The first argument is read before the assignment, so this compares the old result with
		// the new one and then keeps the new one.
		assertNotEquals(searched, searched = finder.search("q"));
		request.removeHeader("X-Tenant");
		request.addHeader("X-Tenant", "t2");
		assertNotEquals(searched, searched = finder.search("q"));
		SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("bob", null));
		assertNotEquals(searched, finder.search("q"));
	}

}
