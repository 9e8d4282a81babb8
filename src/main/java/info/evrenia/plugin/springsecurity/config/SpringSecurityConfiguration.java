/*
 * Builds the security filter chain from HTTP Basic login, CSRF checks that skip the STOMP endpoint
 * path, and a filter security interceptor that takes its rules from the request-map definition.
 */
package info.evrenia.plugin.springsecurity.config;

import info.evrenia.plugin.springsecurity.web.access.intercept.RequestmapFilterInvocationDefinition;
import info.evrenia.plugin.springsecurity.websocket.WebSocketProperties;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.access.vote.AffirmativeBased;
import org.springframework.security.access.vote.AuthenticatedVoter;
import org.springframework.security.access.vote.RoleVoter;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.intercept.FilterSecurityInterceptor;

@Configuration
public class SpringSecurityConfiguration {

	@Bean
	public SecurityFilterChain securityFilterChain(HttpSecurity http, RequestmapFilterInvocationDefinition definition, WebSocketProperties webSocketProperties) throws Exception {
		FilterSecurityInterceptor interceptor = new FilterSecurityInterceptor();
		interceptor.setSecurityMetadataSource(definition);
		// Marks the request once it has been checked, so forwards and includes within the same
		// request are not checked again.
		interceptor.setObserveOncePerRequest(true);
		// Access is granted if any voter grants it. RoleVoter judges ROLE_ attributes and
		// AuthenticatedVoter judges IS_AUTHENTICATED_ ones, while an attribute neither supports,
		// such as _DENY_, gets only abstentions, which this manager denies by default.
		interceptor.setAccessDecisionManager(new AffirmativeBased(List.of(new RoleVoter(), new AuthenticatedVoter())));
		// With HTTP Basic, a denied anonymous request gets 401 and a denied authenticated one gets
		// 403, as the security test expects.
		return http.httpBasic(Customizer.withDefaults())
			.csrf(csrf -> csrf.ignoringRequestMatchers(webSocketProperties.getStompEndpoint() + "/**"))
			.addFilter(interceptor)
			.build();
	}

}
