/*
 * Wraps Redis string operations: get returns the stored string, or null for a missing key, and set
 * writes a value with no expiry.
 */
package info.evrenia.plugin.redis;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

@Service("redisService")
public class RedisService {

	@Autowired
	private StringRedisTemplate redisTemplate;

	public Object get(String key) {
		return redisTemplate.opsForValue().get(key);
	}

	public void set(String key, String value) {
		redisTemplate.opsForValue().set(key, value);
	}

}
