// Stand-in for the ip2c library (net.firefang.ip2c), which is not served: it looks an IPv4 address
// up in a text file of ranges, one a line: start-address end-address two-letter-code.
package net.firefang.ip2c;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class IP2Country {
	private final String path;

	/** caching: the library's cache mode; this stand-in reads the file at each lookup. */
	public IP2Country(String path, int caching) {
		this.path = path;
	}

	/** The country of the first range that holds ip, or null when none does. */
	public Country getCountry(String ip) throws IOException {
		long address = toNumber(ip);
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "US-ASCII"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				String[] range = line.trim().split("\\s+");
				if (range.length == 3 && toNumber(range[0]) <= address && address <= toNumber(range[1])) {
					return new Country(range[2]);
				}
			}
			return null;
		} finally {
			in.close();
		}
	}

	private static long toNumber(String ip) throws IOException {
		String[] parts = ip.trim().split("\\.");
		if (parts.length != 4) throw new IOException("Not an IPv4 address: " + ip);
		long n = 0;
		for (String part : parts) {
			n = n * 256 + Integer.parseInt(part);
		}
		return n;
	}
}
