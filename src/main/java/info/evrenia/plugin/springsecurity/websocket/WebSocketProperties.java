/*
 * Holds the WebSocket settings bound from "base.websocket.*" properties, each with a default used
 * when the property is absent. WebSocketConfig reads them to name broker prefixes, the user
 * prefix, the STOMP endpoint and allowed origins.
 */
package info.evrenia.plugin.springsecurity.websocket;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "base.websocket")
public class WebSocketProperties {

	private String userDestinationPrefix = "/user/";
	private String stompEndpoint = "/websocket";
	/**
	 * The topic and queue prefixes are both handed to the same in-memory broker.
	 */
	private String topicBroker = "/topic";
	private String queueBroker = "/queue";
	/**
	 * Passed as a single origin pattern; "*" allows all origins.
	 */
	private String allowedOrigins = "*";

	public String getUserDestinationPrefix() {
		return userDestinationPrefix;
	}

	public void setUserDestinationPrefix(String userDestinationPrefix) {
		this.userDestinationPrefix = userDestinationPrefix;
	}

	public String getStompEndpoint() {
		return stompEndpoint;
	}

	public void setStompEndpoint(String stompEndpoint) {
		this.stompEndpoint = stompEndpoint;
	}

	public String getTopicBroker() {
		return topicBroker;
	}

	public void setTopicBroker(String topicBroker) {
		this.topicBroker = topicBroker;
	}

	public String getQueueBroker() {
		return queueBroker;
	}

	public void setQueueBroker(String queueBroker) {
		this.queueBroker = queueBroker;
	}

	public String getAllowedOrigins() {
		return allowedOrigins;
	}

	/**
	 * Setting null makes WebSocketConfig skip origin patterns entirely, unlike "*".
	 */
	public void setAllowedOrigins(String allowedOrigins) {
		this.allowedOrigins = allowedOrigins;
	}
}
