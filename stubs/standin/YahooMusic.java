/*
 * Stand-in for Yahoo Music, a web site that is gone: a small HTTP server (port 80, the one
 * YahooArtistInfoRetriever asks) with the artists of a data file (name|bio|picture path). It serves
 * the artist search page, with a link to the bio page, and the bio page with the picture and the bio.
 * An unknown artist gets a search page with no bio link. stubs/hosts, passed as -Djdk.net.hosts.file,
 * points the site's host names at this machine.
 * Run: java standin.YahooMusic [data file]
 */
package standin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class YahooMusic implements HttpHandler {

	private static final String PICTURES = "http://us.ent1.yimg.com/images.launch.yahoo.com";

	// {name, bio, picture path}
	private List artists = new ArrayList();

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? args[0] : "stubs/artists.txt");
	}

	public static HttpServer start(String file) throws IOException {
		YahooMusic site = new YahooMusic();
		BufferedReader in = new BufferedReader(new FileReader(file));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			site.artists.add(line.split("\\|"));
		}
		in.close();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/", site);
		server.start();
		System.out.println("YahooMusic: port 80");
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		System.out.println("YahooMusic: " + exchange.getRequestURI());
		StringBuffer page = new StringBuffer("<html><body>\n");
		if (path.startsWith("/search/") && query != null && query.indexOf("p=") >= 0) {
			String name = URLDecoder.decode(query.substring(query.indexOf("p=") + 2), "UTF-8");
			for (int i = 0; i < artists.size(); i++) {
				if (((String[]) artists.get(i))[0].equalsIgnoreCase(name)) {
					String slug = name.toLowerCase().replace(' ', '-');
					page.append("<a href=http://music.yahoo.com/ar-" + i + "-bio--" + slug + " >Biography</a>\n");
				}
			}
		} else if (path.matches("/ar-\\d+-bio--.*")) {
			String[] artist = (String[]) artists.get(Integer.parseInt(path.substring(4, path.indexOf("-bio--"))));
			page.append("<img src=\"" + PICTURES + artist[2] + "\" alt=\"" + artist[0] + "\">\n");
			page.append("<table><tr><td><img src=\"hdr_bio.gif\"></td></tr>\n<tr><td>" + artist[1] + "</td></tr></table>\n");
		}
		page.append("</body></html>\n");
		byte[] body = page.toString().getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
