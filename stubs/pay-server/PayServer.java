// Stand-in for the pay server, a billing service that is not rebuilt here. It listens on
// 127.0.0.1:8100, answers POST /Apporder/initRecharge with the JSON object in its limits file,
// date_time set to today, and prints the parameters that each request posted.
// Run: java stubs/pay-server/PayServer.java [limits file]
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

public class PayServer {

	public static void main(String[] args) throws Exception {
		String limits = Files.readString(Path.of(args.length > 0 ? args[0] : "stubs/pay-server/limits.json")).trim();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8100), 0);
		server.createContext("/Apporder/initRecharge", exchange -> {
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				exchange.close();
				return;
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("initRecharge:");
			for (String pair : body.split("&")) {
				System.out.println("  " + URLDecoder.decode(pair, StandardCharsets.UTF_8));
			}
			byte[] answer = ("{\"date_time\": \"" + LocalDate.now() + "\", " + limits.substring(1))
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		System.out.println("pay server stand-in on 127.0.0.1:8100");
	}
}
