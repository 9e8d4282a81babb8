/*
 * Binds base.springsecurity.requestmapGatherToRedis, which is off unless configured; the Redis
 * sync test turns it on so that separate nodes share rules through Redis.
 */
package info.evrenia.plugin.springsecurity.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "base.springsecurity")
public class SpringSecurityConfigurationProperties {

	private boolean requestmapGatherToRedis = false;

	public boolean isRequestmapGatherToRedis() {
		return requestmapGatherToRedis;
	}

	public void setRequestmapGatherToRedis(boolean requestmapGatherToRedis) {
		this.requestmapGatherToRedis = requestmapGatherToRedis;
	}

}
