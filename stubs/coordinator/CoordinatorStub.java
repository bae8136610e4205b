// Stand-in for the push coordinator, which cannot be had here: keeps the device tokens POSTed to
// /v1/push_notification/device_token.json and drops those DELETEd there.
package coordinator;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;

public class CoordinatorStub {
	public static final Set<String> tokens = ConcurrentHashMap.newKeySet();

	/** Serves on localhost at the port (0: any free one). */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/v1/push_notification/device_token.json", exchange -> {
			String query = exchange.getRequestURI().getRawQuery(), method = exchange.getRequestMethod();
			boolean ok = query != null && query.startsWith("device_token=");
			String token = ok ? URLDecoder.decode(query.substring(13), "UTF-8") : null;
			if (ok && method.equals("POST"))
				tokens.add(token);
			else if (ok && method.equals("DELETE"))
				tokens.remove(token);
			exchange.sendResponseHeaders(ok ? 200 : 400, -1);
			exchange.close();
		});
		server.start();
		return server;
	}
}
