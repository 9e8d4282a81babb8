/*
 * JPA entity for one stored rule: a generated id, a URL pattern, a comma-separated attribute
 * string and an optional method name; the tests write it as table requestmap.
 */
package info.evrenia.plugin.springsecurity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

@Entity
public class Requestmap {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String url;
	private String configAttribute;
	private String httpMethod;

}
