/*
 * Sets up STOMP messaging over WebSocket with a SockJS fallback, using an in-memory broker, with
 * paths and origins read from WebSocketProperties. Spring calls configureMessageBroker and
 * registerStompEndpoints while it builds the messaging infrastructure. Both methods read the same
 * injected properties bean, and configureMessageBroker also reads the servlet context path.
 */
package info.evrenia.plugin.springsecurity.websocket;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.converter.MessageConverter;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.StompWebSocketEndpointRegistration;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

@Component
@Configuration
@EnableConfigurationProperties(WebSocketProperties.class)
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

	@Autowired
	WebSocketProperties webSocketProperties;

	/**
	 * The "/" initializer is replaced by the injected value, and this placeholder declares no
	 * fallback of its own.
	 */
	@Value("${server.servlet.contextPath}")
	String contextPath = "/";

	@Override
	public void configureMessageBroker(MessageBrokerRegistry config) {
		config.enableSimpleBroker(webSocketProperties.getTopicBroker(), webSocketProperties.getQueueBroker());
		// Client messages whose destination starts with the context path are routed to annotated
		// handler methods rather than straight to the broker.
		config.setApplicationDestinationPrefixes(contextPath);
		config.setUserDestinationPrefix(webSocketProperties.getUserDestinationPrefix());
	}

	@Override
	public void registerStompEndpoints(StompEndpointRegistry registry) {
		StompWebSocketEndpointRegistration stompWebSocketEndpointRegistration = registry.addEndpoint(webSocketProperties.getStompEndpoint());
		// A null value skips the call, leaving Spring's default origin check for the endpoint.
		if (webSocketProperties.getAllowedOrigins() != null) {
			stompWebSocketEndpointRegistration.setAllowedOriginPatterns(webSocketProperties.getAllowedOrigins());
		}
		stompWebSocketEndpointRegistration.withSockJS();
	}

    @Override
    public boolean configureMessageConverters(List<MessageConverter> messageConverters) {
        return false;
    }
}
