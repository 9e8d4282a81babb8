/*
 * Returns the principal of the authentication held in the current thread's security context, which
 * must already contain an authentication.
 */
package info.evrenia.plugin.springsecurity.service;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service("SpringSecurityService")
public class SpringSecurityService {

	public Object getPrincipal() {
		return SecurityContextHolder.getContext().getAuthentication().getPrincipal();
	}

}
