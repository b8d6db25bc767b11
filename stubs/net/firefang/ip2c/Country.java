// Stand-in for the ip2c library's country (net.firefang.ip2c.Country): the two-letter code of a
// range that IP2Country found.
package net.firefang.ip2c;

public class Country {
	private final String code;

	Country(String code) {
		this.code = code;
	}

	public String get2cStr() {
		return code;
	}
}
