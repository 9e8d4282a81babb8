/*
 * Turns on Spring's annotation-driven caching and, by overriding keyGenerator, makes
 * BaseKeyGenerator the default key generator while also registering it as a bean named
 * BaseKeyGenerator that cache annotations can pick by name.
 */
package info.evrenia.plugin.cache;

import info.evrenia.plugin.cache.generator.BaseKeyGenerator;

import org.springframework.cache.annotation.CachingConfigurerSupport;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/*
 * 开启Spring缓存注解(@Cacheable、@CacheEvict、@CachePut)并注册自定义key生成器
 */
@EnableCaching
@Configuration
public class CacheConfig extends CachingConfigurerSupport {
	
	/**
	 * 注册名为BaseKeyGenerator的缓存key生成器
	 */
	@Bean(name="BaseKeyGenerator")
    @Override
    public KeyGenerator keyGenerator() {
        return new BaseKeyGenerator();
    }
    
}
