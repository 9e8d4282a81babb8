/*
 * Builds string cache keys for Spring-cached methods. Without TokenGeneratorHelper the key is
 * class name, method name and arguments joined by underscores. With it, each enabled option
 * appends a labelled segment taken from the current servlet request, the session, the security
 * principal or the clock.
 */
package info.evrenia.plugin.cache.generator;

import info.evrenia.core.SpringUtils;
import info.evrenia.plugin.cache.annotation.TokenGeneratorHelper;
import info.evrenia.plugin.springsecurity.service.SpringSecurityService;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class BaseKeyGenerator implements KeyGenerator{  
    
    /** 
     * 如果方法没有指定@TokenGeneratorHelper则生成 类名_方法名_参数列表 的key
     * 如果方法指定@TokenGeneratorHelper则按注解中开启的各项依次拼接生成key
     */  
    public Object generate(Object target, Method method, Object... params) {
    	String keystr = "";
    	TokenGeneratorHelper annotation = method.getAnnotation(TokenGeneratorHelper.class);
    	// The reference only lets the lambda update the string; arguments become "5_a_" for (5,
    	// "a"), a null argument gives "null_" and no arguments give "".
    	AtomicReference<String> paramsStr = new AtomicReference<String>("");
    	// Params keep their order, so (1,2) and (2,1) get different keys.
    	Arrays.asList(params).stream().forEach(one->{
    		paramsStr.set(paramsStr.get()+one+"_");
    	});
    	if(annotation != null) {
    		// Requires a request bound to the current thread as ServletRequestAttributes whenever
    		// the annotation is present.
    		ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
    		HttpServletRequest request = servletRequestAttributes.getRequest();
    		if(annotation.withClassName())
    			keystr += "className={"+target.getClass().getSimpleName()+"}:";
    		if(annotation.withMethodName())
    			keystr += "methodName={"+method.getName()+"}:";
    		if(annotation.withSessionId())
    			keystr += "sessionId={"+request.getSession().getId()+"}:";
    		if(annotation.withRemoteUser())
    			keystr += "remoteUser={"+request.getRemoteUser()+"}:";
    		if(annotation.withPrincipal()) {
    			SpringSecurityService springSecurityService = SpringUtils.getBean("SpringSecurityService",SpringSecurityService.class);
    			keystr += "principal={"+springSecurityService.getPrincipal().toString()+"}:";
    		}
    		// A pattern such as yyyyMMdd changes the key daily, so entries are reused only within
    		// one day.
    		if(annotation.withDateFormat()!=null && !annotation.withDateFormat().equals("")) {
    			DateFormat dateFormat = new SimpleDateFormat(annotation.withDateFormat());
    			keystr += "date={"+dateFormat.format(new Date())+"}:";
    		}
    		if(annotation.withParams())
    			keystr += "params={"+paramsStr.get()+"}:";
    		if(annotation.withHeaderKeys()!=null && !annotation.withHeaderKeys().equals("")) {
    			String[] names = annotation.withHeaderKeys().split(",");
    			final String[] headerStr = {""};
    			// Sorting makes the listed order irrelevant; names are not trimmed and a missing
    			// header adds "null_".
    			Arrays.asList(names).stream().sorted().forEach(name -> {
    				headerStr[0] += request.getHeader(name)+"_";
    			});
    			keystr += "header={"+headerStr[0]+"}:";
    		}
    		if(annotation.withAttributesKeys()!=null && !annotation.withAttributesKeys().equals("")) {
    			String[] keys = annotation.withAttributesKeys().split(",");
    			final String[] keysStr = {""};
    			Arrays.asList(keys).stream().sorted().forEach(name -> {
    				keysStr[0] += request.getAttribute(name)+"_";
    			});
    			keystr += "attributesKeys={"+keysStr[0]+"}:";
    		}
    		if(annotation.withAllRequestParameter()) {
    			Enumeration<String> names = request.getParameterNames();
    			final String[] keysStr = {""};
    			// Sorting makes a=1&b=2 and b=2&a=1 match; repeated values are comma-joined, so
    			// a=1&a=3&b=2 gives "a=1,3_b=2_".
    			Collections.list(names).stream().sorted().forEach(name -> {
    				keysStr[0] += name+"="+String.join(",", request.getParameterValues(name))+"_";
    			});
    			keystr += "requestAllParameter={"+keysStr[0]+"}:";
    		}
    		if(annotation.withRequestParameterKeys()!=null && !annotation.withRequestParameterKeys().equals("")) {
    			String[] names = annotation.withRequestParameterKeys().split(",");
    			final String[] keysStr = {""};
    			// getParameter keeps only the first value of a repeated parameter.
    			Arrays.asList(names).stream().sorted().forEach(name -> {
    				keysStr[0] += request.getParameter(name)+"_";
    			});
    			keystr += "requestAllParameter={"+keysStr[0]+"}:";
    		}
    	}else {
    		// For find(5, "a") on UserService this gives "UserService_find_5_a_".
    		keystr = target.getClass().getSimpleName()+"_"+method.getName()+"_"+paramsStr.get();
    	}
    	// Segments follow the order of the checks above, not the order options appear in the
    	// annotation.
    	return keystr;
    }  
  
}
