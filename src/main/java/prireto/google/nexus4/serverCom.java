/*
 * Sends HTTP requests with HttpURLConnection and turns each answer into a string. Success gives
 * the UTF-8 body and any other status gives the fixed NO_ANSWER text, while network errors are
 * thrown as IOException. Both request methods disconnect in finally and record the answering host
 * through readAnswer.
 */
package prireto.google.nexus4;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class serverCom {
	/**
	 * Categories.loadItemsStatic compares a feed against this same text, so the two have to stay
	 * equal.
	 */
	private static final String NO_ANSWER = "No RSS feed seems to be available in the URL which was entered, please try again.";

	private String lastRespondingHostName = "";

	/**
	 * A GET of url. An answer other than 200, or an empty one, gives NO_ANSWER. The two trailing
	 * strings are empty at every call site and are not used.
	 */
	public String getAns(String url, String unused1, String unused2) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			return readAnswer(con);
		} finally {
			con.disconnect();
		}
	}

	/**
	 * A POST of the pairs whose name is not empty, as a form. Returns the body, or NO_ANSWER as
	 * getAns does.
	 */
	public String postAns(String url, String n1, String v1, String n2, String v2, String n3, String v3, String n4, String v4,
			String n5, String v5, String n6, String v6, String n7, String v7, String n8, String v8) throws IOException {
		String[] pairs = {n1, v1, n2, v2, n3, v3, n4, v4, n5, v5, n6, v6, n7, v7, n8, v8};
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			// A pair with a null or empty name is left out, and a null value is sent as empty:
			// ("id", "7 a") and ("", "x") give "id=7+a".
			if (pairs[i] == null || pairs[i].length() == 0) continue;
			if (form.length() > 0) form.append('&');
			form.append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
				.append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], "UTF-8"));
		}
		// The body is built first because fixed-length streaming needs its exact byte count before
		// the connection opens.
		byte[] body = form.toString().getBytes("UTF-8");

		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			con.setFixedLengthStreamingMode(body.length);
			OutputStream out = con.getOutputStream();
			out.write(body);
			out.close();
			return readAnswer(con);
		} finally {
			con.disconnect();
		}
	}

	/**
	 * The host of the last server that answered, or "" before any answer.
	 */
	public String getLastRespondingHostName() {
		return lastRespondingHostName;
	}

	private String readAnswer(HttpURLConnection con) throws IOException {
		int code = con.getResponseCode();
		// getResponseCode sends the request, and the host is recorded before the status check, so
		// a failing answer updates it too.
		lastRespondingHostName = con.getURL().getHost();
		if (code != HttpURLConnection.HTTP_OK) return NO_ANSWER;

		InputStream in = con.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int read;
		while ((read = in.read(buf)) != -1) {
			body.write(buf, 0, read);
		}
		in.close();
		// An empty 200 body counts as a failure, so callers test one string for both cases.
		if (body.size() == 0) return NO_ANSWER;
		return body.toString("UTF-8");
	}
}
