/*
 * Connects two STOMP clients through SockJS, one over a native WebSocket and one over the XHR
 * fallback, both sending a foreign origin. A message the second client sends to /topic/news must
 * reach the first client's subscription.
 */
package info.evrenia.plugin.springsecurity.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.RestTemplateXhrTransport;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.Transport;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "spring.datasource.url=jdbc:h2:mem:websocket")
class WebSocketConfigTest {

	@LocalServerPort
	int port;

	@Autowired
	JdbcTemplate jdbc;

	StompSession connect(Transport transport) throws Exception {
		// The SockJS client is given a single transport, so each session is forced onto the chosen
		// one.
		WebSocketStompClient client = new WebSocketStompClient(new SockJsClient(List.of(transport)));
		// Payloads travel as plain strings.
		client.setMessageConverter(new StringMessageConverter());
		WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
		// The origin differs from the server's, so a successful connect shows that cross-origin
		// handshakes are accepted.
		headers.setOrigin("http://example.com");
		// Blocks for up to ten seconds until the STOMP session is connected.
		return client.connectAsync("http://localhost:" + port + "/websocket", headers, new StompSessionHandlerAdapter() {
		}).get(10, TimeUnit.SECONDS);
	}

	@Test
	void topicMessageReachesSubscriberFromAnotherOriginOverWebSocketAndXhrFallback() throws Exception {
		// Lets anonymous clients reach the SockJS endpoint; the row is inserted before any request
		// reaches this context, so the first rule load includes it.
		jdbc.update("insert into requestmap (url, config_attribute) values (?, ?)", "/websocket/**", "IS_AUTHENTICATED_ANONYMOUSLY");
		BlockingQueue<Object> received = new LinkedBlockingQueue<>();
		StompSession subscriber = connect(new WebSocketTransport(new StandardWebSocketClient()));
		subscriber.subscribe("/topic/news", new StompFrameHandler() {
			public Type getPayloadType(StompHeaders headers) {
				return String.class;
			}

			public void handleFrame(StompHeaders headers, Object payload) {
				received.add(payload);
			}
		});
		// The XHR transport sends its frames as HTTP POSTs under /websocket.
		StompSession sender = connect(new RestTemplateXhrTransport());
		Object message = null;
		// subscribe returns before the broker has registered the subscription, so an early message
		// can be lost. Resending once a second, for up to ten tries, covers that delay.
		for (int i = 0; i < 10 && message == null; i++) {
			sender.send("/topic/news", "hello");
			message = received.poll(1, TimeUnit.SECONDS);
		}
		assertEquals("hello", message);
		sender.disconnect();
		subscriber.disconnect();
	}

}
