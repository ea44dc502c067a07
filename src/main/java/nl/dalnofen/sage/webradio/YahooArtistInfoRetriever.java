/*
 * Scrapes Yahoo Music web pages to build an ArtistInfo holding the artist's name, picture URL and
 * biography. getInfo fetches a search results page, takes the first bio link found there, fetches
 * that page and cuts the image URL and bio text out with plain string searches. getPage performs
 * each HTTP GET with a fresh client and returns the body as text, or an empty string on failure,
 * so a failed step leaves fields empty instead of throwing.
 */
package nl.dalnofen.sage.webradio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

public class YahooArtistInfoRetriever implements ArtistInfoRetriever {
	
	private static Logger logger = Logger.getLogger(YahooArtistInfoRetriever.class);

	public static void main(String[] args) {
		ArtistInfoRetriever air = new YahooArtistInfoRetriever();
		air.getInfo("fountains of wayne");
	}

	public ArtistInfo getInfo(String artistName) {
		logger.debug("InfoRetriever()");
		String searchName = artistName;
		try {
			searchName = URLEncoder.encode(artistName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("failed to url-encode:" + artistName);
		}
		// URLEncoder already turns spaces into '+', so this only changes the name when encoding
		// failed and the raw name was kept.
		if (searchName.indexOf(" ")>0) {
			searchName = searchName.replace(' ','+');
		}
		String overview = getPage("http://search.music.yahoo.com/search/?m=artist&p="+searchName);
		logger.debug("InfoRetriever().overview:"+overview);
		String bioPrefix = "http://music.yahoo.com/ar-";
		// Each piece after the first starts right after the prefix, so for a piece such as
		// "X-bio--Y\">..." the split on whitespace, quotes or '>' yields "X-bio--Y", which is
		// appended back to the prefix.
		String[] hrefs = overview.split(bioPrefix);
		String bioUrl = null;
		for (int i=0;i<hrefs.length;i++) {
			if (hrefs[i].indexOf("-bio--")>0) {
				int endIndex = hrefs[i].split("[\\s\"'>]")[0].length();
				bioUrl = bioPrefix+hrefs[i].substring(0,endIndex);
				break;
			}
		}
		String imgUrl = "";
		String bio = "";
		if (bioUrl!=null) {
			String bioPage = getPage(bioUrl);
			String imgPrefix = "http://us.ent1.yimg.com/images.launch.yahoo.com";
			// The image URL runs from the first occurrence of the prefix to the next double quote.
			if (bioPage.indexOf(imgPrefix) > 0) {
				imgUrl = bioPage.substring(bioPage.indexOf(imgPrefix));
				int endIndex = imgUrl.indexOf("\"");
				imgUrl = imgUrl.substring(0,endIndex);
			}
			bioPrefix = "hdr_bio.gif";
			// The bio is the text between the first "<td>" after this marker and the next "</td>";
			// adding 4 skips the "<td>" tag itself.
			if (bioPage.indexOf(bioPrefix) > 0) {
				String part = bioPage.substring(bioPage.indexOf(bioPrefix));
				int index = part.indexOf("<td>");
				if (index > 0) {
					part = part.substring(index+4);
					int endIndex = part.indexOf("</td>");
					bio = part.substring(0,endIndex);
				}
			}
		}
		ArtistInfo ai = new ArtistInfo();
		ai.setName(artistName);
		ai.setPictureURL(imgUrl);
		ai.setBio(bio);
		return ai;
	}

    private String getPage(String url) {
    	String result = "";
		// Create an instance of HttpClient.
		HttpClient client = new HttpClient();
		
		// Create a method instance.
		HttpMethod method = new GetMethod(url);
		
		// Provide custom retry handler
		method.getParams().setParameter("http.method.retry-handler", 
				new DefaultHttpMethodRetryHandler(3, false));
		// Read timeout of 30 seconds; the retry handler allows 3 retries.
		method.getParams().setSoTimeout(30000);
		
		try {
			// Execute the method.
			int statusCode = client.executeMethod(method);
			
			// A non-200 status is only logged; the body is still read and returned.
			if (statusCode != HttpStatus.SC_OK) {
				logger.error("Method failed: " + method.getStatusLine());
			}

			InputStream is = method.getResponseBodyAsStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));

			String line = rd.readLine();
			StringBuffer sb = new StringBuffer();
			while (line != null) {
				sb.append(line);
				sb.append("\n");
				line = rd.readLine();
			}
			result = sb.toString();
		} catch (HttpException e) {
			logger.error("Fatal protocol violation: ", e);
		} catch (IOException e) {
			logger.error("Fatal transport error: ", e);
		} finally {
			// Release the connection.
			method.releaseConnection();
			// Each call creates its own client, so closing all idle connections leaves no open
			// sockets behind.
			client.getHttpConnectionManager().closeIdleConnections(0);
		}
		
		return result;
	}

}
