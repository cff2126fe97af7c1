package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Stand-in for the upload server: a desktop program that takes the backlog the program posts
 * (http.HttpRequestThread, setting uploadUrl) on 127.0.0.1 only. The body is s32 unix time, u16
 * record count, then records {u16 type, s32 length, body}. It answers {@code <OK>} when the body
 * parses and the Basic credentials match (when USER:PASSWORD is given), else {@code <REFUSED>}.
 * Bodies over 1 MB get 413. Every request is logged to stdout.
 *
 * Usage: java -cp target/classes standin.UploadServer PORT [USER:PASSWORD]
 */
public final class UploadServer implements HttpHandler {
	static final int MAX_BODY = 1 << 20;

	private final HttpServer server;
	private final String credentials;
	/** What each request carried, one line per request (kept for callers and the log). */
	public final List<String> received = new ArrayList<String>();

	public UploadServer(int port, String credentials) throws IOException {
		this.credentials = credentials;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 8);
		server.createContext("/", this);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange ex) throws IOException {
		String answer;
		int status = 200;
		try {
			byte[] body = readBody(ex.getRequestBody());
			String user = userOf(ex.getRequestHeaders().getFirst("Authorization"));
			StringBuilder line = new StringBuilder();
			line.append(ex.getRequestMethod()).append(' ').append(ex.getRequestURI())
					.append(" user=").append(user == null ? "-" : user.substring(0, user.indexOf(':') < 0 ? user.length() : user.indexOf(':')))
					.append(" bytes=").append(body == null ? ">" + MAX_BODY : String.valueOf(body.length));
			if (body == null) {
				status = 413;
				answer = "<REFUSED>";
			} else {
				String parsed = describe(body);
				line.append(' ').append(parsed == null ? "malformed" : parsed);
				boolean authOk = credentials == null || credentials.equals(user);
				answer = "POST".equals(ex.getRequestMethod()) && parsed != null && authOk ? "<OK>" : "<REFUSED>";
			}
			line.append(" -> ").append(answer);
			synchronized (received) {
				received.add(line.toString());
			}
			System.out.println(line);
		} catch (IOException e) {
			status = 400;
			answer = "<REFUSED>";
		}
		byte[] out = answer.getBytes(StandardCharsets.US_ASCII);
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** The body, or null when it is longer than MAX_BODY. */
	static byte[] readBody(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) > 0) {
			buf.write(chunk, 0, n);
			if (buf.size() > MAX_BODY)
				return null;
		}
		return buf.toByteArray();
	}

	static String userOf(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic "))
			return null;
		try {
			return new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** "time=T records=N [type:len ...]" when the body parses to its end, else null. */
	static String describe(byte[] body) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
			int time = in.readInt();
			int count = in.readUnsignedShort();
			StringBuilder s = new StringBuilder("time=" + time + " records=" + count);
			int left = body.length - 6;
			for (int i = 0; i < count; i++) {
				int type = in.readUnsignedShort();
				int len = in.readInt();
				left -= 6;
				if (len < 0 || len > left)
					return null;
				in.skipBytes(len);
				left -= len;
				if (i < 20)
					s.append(' ').append(type).append(':').append(len);
			}
			return left == 0 ? s.toString() : null;
		} catch (IOException e) {
			return null;
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: UploadServer PORT [USER:PASSWORD]");
			System.exit(2);
		}
		UploadServer s = new UploadServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
		s.start();
		System.out.println("upload stand-in on http://127.0.0.1:" + s.port() + "/php/Hello.php");
	}
}
