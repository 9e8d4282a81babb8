/*
 * Builds URL access rules from stored request maps and, when the gather-to-Redis property is on,
 * keeps them in step with a shared copy in Redis. reset clears the rules, compiles each loaded
 * request map, then either adopts the Redis copy when nothing was compiled locally or publishes
 * the compiled rules as JSON plus an MD5 hex digest. gatherCenterSyncExtention compares the Redis
 * digest with the local one and recompiles from the Redis JSON when they differ or either is
 * missing.
 */
package info.evrenia.plugin.springsecurity.web.access.intercept;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import info.evrenia.core.SpringUtils;
import info.evrenia.plugin.redis.RedisService;
import info.evrenia.plugin.springsecurity.InterceptedUrl;
import info.evrenia.plugin.springsecurity.config.SpringSecurityConfigurationProperties;
import info.evrenia.plugin.springsecurity.tool.BaseReflectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.util.DigestUtils;
import org.springframework.util.StringUtils;

/**
 * loads {@code Requestmap}s from the database. After the first load, the
 * results are cached until {@link #reset()} is called.
 *
 */
@Configuration
@EnableConfigurationProperties(SpringSecurityConfigurationProperties.class)
@Component
public class RequestmapFilterInvocationDefinition extends AbstractFilterInvocationDefinition {

	@Autowired
	private SpringSecurityConfigurationProperties securityproperties;
	
	/**
	 * Not injected: fetched by the bean name "redisService" on first use, and only when Redis
	 * gathering is enabled.
	 */
	private RedisService redisService;
	
	/**
	 * Last JSON this instance loaded or published, with its digest; while the digest is null,
	 * every sync reloads from Redis.
	 */
	protected String compiledJson = null;
	protected String compiledJsonMd5 = null;
	
	/**
	 * Shared Redis keys; the JSON and its digest are always written as a pair.
	 */
	protected final String compiledJsonRedisTitle 	= "base:springsecurity:compiledJson";
	protected final String compiledJsonRedisMd5Title 	= "base:springsecurity:compiledJsonMd5";

	/** Creates with {@code rejectIfNoRule} set to true */
	public RequestmapFilterInvocationDefinition() {
		rejectIfNoRule = true;
	}

	/** Constructor where rejectIfNoRule can be specified */
	public RequestmapFilterInvocationDefinition(boolean val) {
		rejectIfNoRule = val;
	}
	
	@Override
	protected void initialize() {
		// If reset throws a RuntimeException, initialized stays false, so the next call retries.
		if (initialized) {
			return;
		}
		try {
			reset();
			initialized = true;
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void reset() {
		resetConfigs();
		// Rules are cleared before loading, so compiled holds only database rules when
		// resetRequestmapExtention tests it for emptiness.
		loadRequestmaps().forEach(iu -> compileAndStoreMapping(iu));
		resetRequestmapExtention();
	}
	
	@Override
	synchronized void gatherCenterSyncExtention() {
		if(securityproperties.isRequestmapGatherToRedis()) {
			if(redisService == null) {
				redisService = (RedisService) SpringUtils.getBean("redisService");
			}
			
			String md5Str = (String)redisService.get(compiledJsonRedisMd5Title);
			// Reloads when the Redis digest is absent, the local digest is absent, or the two
			// differ; matching digests mean nothing is done.
			if(md5Str == null || compiledJsonMd5 == null || ( ! md5Str.equals(compiledJsonMd5))) {
				String jsonStr = (String)redisService.get(compiledJsonRedisTitle);
				List<Map> list = null;
				try {
					// A parse failure leaves list null, so the current rules stay in force.
					list = jsonStr == null ? null : new ObjectMapper().readValue(jsonStr, List.class);
				 } catch (JsonProcessingException e) {
					  e.printStackTrace();
				 }
				
				// An absent or empty list never clears the current rules.
				if(list != null && list.size() > 0) {
					resetConfigs();
					for(Map one : list) {
						// configAttributes travels as one comma-joined string and is split back
						// into a list; httpMethod travels as the enum name, or null.
						InterceptedUrl iu = new InterceptedUrl((String)one.get("pattern"), split((String)one.get("configAttributes")), one.get("httpMethod") == null ? null : HttpMethod.valueOf((String)one.get("httpMethod")));
						compileAndStoreMapping(iu);
					}
					
					this.compiledJson = jsonStr;
					// The digest is recomputed from the fetched JSON rather than copied from
					// Redis.
					this.compiledJsonMd5 = DigestUtils.md5DigestAsHex(compiledJson.getBytes());
					
					assert ( md5Str == null || md5Str.equals(compiledJsonMd5)) : "md5 value can't be equals";
				}
			}
		}
	}

	private synchronized void resetRequestmapExtention() {
		if(securityproperties.isRequestmapGatherToRedis()) {
			if(redisService == null) {
				redisService = (RedisService) SpringUtils.getBean("redisService");
			}
			
			// An empty database result makes the Redis copy the source of rules.
			if(compiled.isEmpty()) {
				// nothing compiled locally: take the mappings stored in Redis
				String jsonStr = (String)redisService.get(compiledJsonRedisTitle);
				String md5Str = (String)redisService.get(compiledJsonRedisMd5Title);
				// Both keys must be present; otherwise no rules are compiled.
				if(jsonStr != null && md5Str != null) {
					List<Map> list = null;
					try {
						list = new ObjectMapper().readValue(jsonStr, List.class);
						
						for(Map one : list) {
							InterceptedUrl iu = new InterceptedUrl((String)one.get("pattern"), split((String)one.get("configAttributes")), one.get("httpMethod") == null ? null : HttpMethod.valueOf((String)one.get("httpMethod")));
							compileAndStoreMapping(iu);
						}
						
						this.compiledJson = jsonStr;
						this.compiledJsonMd5 = md5Str;
					} catch (JsonProcessingException e) {
					  e.printStackTrace();
					}
				}
			}else {
				
				try {
					// Each rule becomes a map with the same three keys that the Redis readers
					// parse back.
					List list = new ArrayList<Map>();
					for(InterceptedUrl iu : compiled) {
						Map map = new HashMap<String,Object>();
						map.put("pattern", iu.getPattern());
						map.put("configAttributes", StringUtils.collectionToCommaDelimitedString(iu.getConfigAttributes()));
						map.put("httpMethod", iu.getHttpMethod() == null ? null : iu.getHttpMethod().name());
						list.add(map);
					}
				    compiledJson = new ObjectMapper().writeValueAsString(list);
				} catch (JsonProcessingException e) {
				  e.printStackTrace();
				}
				
				// The digest covers the JSON bytes in the platform default charset, as on the
				// reading side.
				this.compiledJsonMd5 = DigestUtils.md5DigestAsHex(compiledJson.getBytes());
				
				if(securityproperties.isRequestmapGatherToRedis()) {
					// Other instances detect this change through the digest key during their sync.
					redisService.set(compiledJsonRedisTitle, compiledJson);
					redisService.set(compiledJsonRedisMd5Title, compiledJsonMd5);
				}
			}
		}
	}
	

	protected List<InterceptedUrl> loadRequestmaps() {
		// When the request map class has no HTTP method, every rule gets a null method.
		boolean supportsHttpMethod = BaseReflectionUtils.requestmapClassSupportsHttpMethod();
		List requestmaps = BaseReflectionUtils.loadAllRequestmaps();
		List<InterceptedUrl> interceptedUrls = new ArrayList<>();
		requestmaps.forEach(requestmap ->{
			String urlPattern = BaseReflectionUtils.getRequestmapUrl(requestmap);
			String configAttribute = BaseReflectionUtils.getRequestmapConfigAttribute(requestmap);
			HttpMethod method = supportsHttpMethod ? BaseReflectionUtils.getRequestmapHttpMethod(requestmap) : null;
			// The single config attribute string is split into the rule's attribute list.
			interceptedUrls.add(new InterceptedUrl(urlPattern, split(configAttribute), method));
		});
		return interceptedUrls;
	}

}
