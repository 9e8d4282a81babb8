/*
 * Static helpers that load every Requestmap row through a fresh EntityManager and read a row's
 * url, attribute string and method by direct field access.
 */
package info.evrenia.plugin.springsecurity.tool;

import info.evrenia.core.SpringUtils;
import info.evrenia.plugin.springsecurity.Requestmap;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import java.util.List;

import org.springframework.beans.DirectFieldAccessor;
import org.springframework.http.HttpMethod;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

public class BaseReflectionUtils {

	public static boolean requestmapClassSupportsHttpMethod() {
		// findField returns null when the field is absent, so this is true only while Requestmap
		// declares httpMethod.
		return ReflectionUtils.findField(Requestmap.class, "httpMethod") != null;
	}

	public static List<Requestmap> loadAllRequestmaps() {
		EntityManager entityManager = SpringUtils.getBean("entityManagerFactory", EntityManagerFactory.class).createEntityManager();
		try {
			// Ordering by id keeps the result order the same from one load to the next.
			return entityManager.createQuery("from Requestmap r order by r.id", Requestmap.class).getResultList();
		} finally {
			// The EntityManager is closed even when the query fails, and the returned entities are
			// then detached.
			entityManager.close();
		}
	}

	public static String getRequestmapUrl(Object requestmap) {
		// Requestmap has no getters, so its private fields are read directly.
		return (String) new DirectFieldAccessor(requestmap).getPropertyValue("url");
	}

	public static String getRequestmapConfigAttribute(Object requestmap) {
		return (String) new DirectFieldAccessor(requestmap).getPropertyValue("configAttribute");
	}

	public static HttpMethod getRequestmapHttpMethod(Object requestmap) {
		String method = (String) new DirectFieldAccessor(requestmap).getPropertyValue("httpMethod");
		// A null or blank method means no restriction and yields null, while "GET" yields
		// HttpMethod.GET.
		return StringUtils.hasText(method) ? HttpMethod.valueOf(method) : null;
	}

}
