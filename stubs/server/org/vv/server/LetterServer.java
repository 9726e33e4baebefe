/*
 * Stand-in for the letter server that the app posts its secret letters to (that server is not
 * here). A plain JDK HTTP server on this machine's loopback address that keeps the letters in memory:
 *   POST /qcode/codeLetter/createByJson  (form fields id, content, secret, password, ...)
 *        stores the letter under its id (the same id again replaces it) and answers
 *        {"success":true,"data":{"id":...,"sendDate":<epoch ms>}}, or {"success":false} without content;
 *   GET  /qcode/codeLetter/h5/<id>[?password=...]
 *        shows the letter; a secret one only with the right password.
 * Run: java org.vv.server.LetterServer <port>
 */
package org.vv.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LetterServer
{
	private static final String CREATE = "/qcode/codeLetter/createByJson";
	private static final String SHOW = "/qcode/codeLetter/h5/";

	private final HttpServer server;
	private final Map<String, Map<String, String>> letters = new ConcurrentHashMap<>();

	public LetterServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(CREATE, this::create);
		server.createContext(SHOW, this::show);
	}

	public static void main(String[] args) throws IOException
	{
		LetterServer server = new LetterServer(Integer.parseInt(args[0]));
		server.start();
		System.out.println("letter server at " + server.getUrl());
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	/**
	 * @return the address that the app's setting codeletter.server takes
	 */
	public String getUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void create(HttpExchange exchange) throws IOException
	{
		if ( !"POST".equals(exchange.getRequestMethod()) )
		{
			answer(exchange, 405, "text/plain", "POST only");
			return;
		}
		Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String content = form.get("content");
		if ( content == null || content.isEmpty() )
		{
			answer(exchange, 200, "application/json", "{\"success\":false}");
			return;
		}
		String id = form.get("id");
		if ( id == null || id.isEmpty() )
		{
			id = UUID.randomUUID().toString().replace("-", "");
		}
		long sendDate = System.currentTimeMillis();
		form.put("id", id);
		letters.put(id, form);
		answer(exchange, 200, "application/json",
				"{\"success\":true,\"data\":{\"id\":\"" + id.replace("\\", "\\\\").replace("\"", "\\\"")
						+ "\",\"sendDate\":" + sendDate + "}}");
	}

	private void show(HttpExchange exchange) throws IOException
	{
		Map<String, String> letter = letters.get(exchange.getRequestURI().getPath().substring(SHOW.length()));
		if ( letter == null )
		{
			answer(exchange, 404, "text/html; charset=utf-8", page("没有这封信"));
			return;
		}
		if ( Boolean.parseBoolean(letter.get("secret")) )
		{
			String query = exchange.getRequestURI().getRawQuery();
			String password = parse(query == null ? "" : query).get("password");
			if ( !letter.get("password").equals(password) )
			{
				answer(exchange, 403, "text/html; charset=utf-8", page("这是一封密信，请输入正确的密码"));
				return;
			}
		}
		answer(exchange, 200, "text/html; charset=utf-8", page(letter.get("content")));
	}

	private static Map<String, String> parse(String urlEncoded)
	{
		Map<String, String> map = new HashMap<>();
		for (String pair : urlEncoded.split("&"))
		{
			if ( pair.isEmpty() )
			{
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	private static String page(String text)
	{
		String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>码信</title></head><body><p>"
				+ escaped + "</p></body></html>";
	}

	private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody())
		{
			os.write(bytes);
		}
	}
}
