/*
 * Maps a web request to security attributes by scanning the compiled rules in list order and
 * returning the first whose method and Ant pattern both match. A request that matches nothing gets
 * DENY or null, depending on rejectIfNoRule. Subclasses fill the list through
 * compileAndStoreMapping and implement initialize, which runs before every lookup, and reset.
 */
package info.evrenia.plugin.springsecurity.web.access.intercept;

import info.evrenia.plugin.springsecurity.InterceptedUrl;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.access.intercept.FilterInvocationSecurityMetadataSource;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.StringUtils;

public abstract class AbstractFilterInvocationDefinition implements FilterInvocationSecurityMetadataSource {

	protected static final Collection<ConfigAttribute> DENY = SecurityConfig.createList("_DENY_");

	protected boolean rejectIfNoRule;
	protected boolean initialized;
	/**
	 * Copy-on-write lets a lookup iterate over a snapshot while a reload clears and refills the
	 * list.
	 */
	protected final List<InterceptedUrl> compiled = new CopyOnWriteArrayList<>();

	private final AntPathMatcher pathMatcher = new AntPathMatcher();

	@Override
	public Collection<ConfigAttribute> getAttributes(Object object) {
		HttpServletRequest request = ((FilterInvocation) object).getRequest();
		initialize();
		gatherCenterSyncExtention();
		// Strips the context path, so the URI /app/admin/x under context /app is matched as
		// /admin/x.
		String url = request.getRequestURI().substring(request.getContextPath().length());
		for (InterceptedUrl iu : compiled) {
			// A rule with no method fits any method, while a GET rule fails a HEAD request.
			if ((iu.getHttpMethod() == null || iu.getHttpMethod().matches(request.getMethod())) && pathMatcher.match(iu.getPattern(), url)) {
				return iu.getConfigAttributes();
			}
		}
		return rejectIfNoRule ? DENY : null;
	}

	@Override
	public Collection<ConfigAttribute> getAllConfigAttributes() {
		// Returning null tells the interceptor there are no attributes to validate at startup.
		return null;
	}

	@Override
	public boolean supports(Class<?> clazz) {
		return FilterInvocation.class.isAssignableFrom(clazz);
	}

	protected abstract void initialize();

	public abstract void reset();

	void gatherCenterSyncExtention() {
	}

	protected void resetConfigs() {
		compiled.clear();
	}

	protected void compileAndStoreMapping(InterceptedUrl iu) {
		// Drops any rule with the same pattern and method (null counts as equal to null), so the
		// new rule moves to the end of the match order.
		compiled.removeIf(old -> old.getPattern().equals(iu.getPattern()) && Objects.equals(old.getHttpMethod(), iu.getHttpMethod()));
		compiled.add(iu);
	}

	protected List<String> split(String value) {
		// Tokens are trimmed and empty ones dropped: "ROLE_ADMIN, ROLE_USER" gives two attributes,
		// and null gives none.
		return Arrays.asList(StringUtils.tokenizeToStringArray(value, ","));
	}

}
