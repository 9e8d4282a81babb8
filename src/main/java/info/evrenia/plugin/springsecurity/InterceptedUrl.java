/*
 * Immutable access rule that pairs a URL pattern and an optional HTTP method with the security
 * attributes built from its string tokens.
 */
package info.evrenia.plugin.springsecurity;

import java.util.Collection;

import org.springframework.http.HttpMethod;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;

public class InterceptedUrl {

	private final String pattern;
	private final Collection<ConfigAttribute> configAttributes;
	/**
	 * Null makes the rule match every HTTP method.
	 */
	private final HttpMethod httpMethod;

	public InterceptedUrl(String pattern, Collection<String> tokens, HttpMethod httpMethod) {
		this.pattern = pattern;
		// Each token becomes one SecurityConfig attribute in the same order, so an empty
		// collection yields no attributes.
		this.configAttributes = SecurityConfig.createList(tokens.toArray(new String[0]));
		this.httpMethod = httpMethod;
	}

	public String getPattern() {
		return pattern;
	}

	public Collection<ConfigAttribute> getConfigAttributes() {
		return configAttributes;
	}

	public HttpMethod getHttpMethod() {
		return httpMethod;
	}

}
