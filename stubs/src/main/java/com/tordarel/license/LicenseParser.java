/*
 * Stand-in for the maker's licence library: parses a licence. The format read here is a
 * properties text:
 *   licenseNo=...            (required)
 *   company=...
 *   type=COMMERCIAL|EVALUATION|NON_PRODUCTION|PARTNER
 *   validFrom=yyyy-MM-dd, validTo=yyyy-MM-dd  (optional)
 *   product.<n>=<product id>;<product name>;<major>.<minor>  (at least one)
 *   feature.<name>=<value>
 *   signature=<Base64 signature of the other lines, sorted, as "key=value\n">
 * Parsing checks the form only; whether the licence is valid is the signature's business.
 */
package com.tordarel.license;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

import com.tordarel.license.api.LicenseType;

public final class LicenseParser {

	private static final Pattern PRODUCT = Pattern.compile("\\s*([^;]+);([^;]+);\\s*(\\d+)\\.(\\d+)\\s*");
	private static final String FEATURE_PREFIX = "feature.";
	private static final String PRODUCT_PREFIX = "product.";
	private static final String SIGNATURE = "signature";

	private LicenseParser() {
	}

	/**
	 * @throws IOException when the stream cannot be read
	 * @throws ParseException when the text is not a licence
	 */
	public static CloverLicense parseLicense(InputStream in) throws IOException, ParseException {
		String text = IOUtils.toString(new InputStreamReader(in, StandardCharsets.UTF_8));
		Properties props = new Properties();
		try {
			props.load(new StringReader(text));
		} catch (IllegalArgumentException e) {
			throw (ParseException) new ParseException("Malformed licence text: " + e.getMessage(), 0).initCause(e);
		}
		String licenseNo = required(props, "licenseNo");
		LicenseType type = LicenseType.COMMERCIAL;
		if (props.getProperty("type") != null) {
			type = LicenseType.parse(props.getProperty("type"));
			if (type == null) {
				throw new ParseException("Unknown licence type " + props.getProperty("type"), 0);
			}
		}
		Date validFrom = date(props, "validFrom");
		Date validTo = date(props, "validTo");

		Map<Integer, CloverProduct> products = new TreeMap<>();
		Map<String, String> features = new LinkedHashMap<>();
		StringBuilder signed = new StringBuilder();
		for (String key : new TreeMap<>(props).keySet().toArray(new String[0])) {
			String value = props.getProperty(key).trim();
			if (SIGNATURE.equals(key)) {
				continue;
			}
			signed.append(key).append('=').append(value).append('\n');
			if (key.startsWith(PRODUCT_PREFIX)) {
				int n;
				try {
					n = Integer.parseInt(key.substring(PRODUCT_PREFIX.length()));
				} catch (NumberFormatException e) {
					throw new ParseException("Bad product key " + key, 0);
				}
				Matcher m = PRODUCT.matcher(value);
				if (!m.matches()) {
					throw new ParseException("Bad product " + value, 0);
				}
				products.put(n, new CloverProduct(m.group(2).trim(), m.group(1).trim(), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))));
			} else if (key.startsWith(FEATURE_PREFIX)) {
				features.put(key.substring(FEATURE_PREFIX.length()), value);
			}
		}
		if (products.isEmpty()) {
			throw new ParseException("Licence " + licenseNo + " names no product", 0);
		}
		byte[] signature = null;
		if (props.getProperty(SIGNATURE) != null) {
			try {
				signature = Base64.getMimeDecoder().decode(props.getProperty(SIGNATURE).trim());
			} catch (IllegalArgumentException e) {
				throw new ParseException("Licence signature is not Base64", 0);
			}
		}
		List<CloverProduct> productList = new ArrayList<>(products.values());
		return new CloverLicense(licenseNo, props.getProperty("company", "").trim(), type, validFrom, validTo,
				productList, features, text, signed.toString(), signature);
	}

	private static String required(Properties props, String key) throws ParseException {
		String value = props.getProperty(key);
		if (value == null || value.trim().isEmpty()) {
			throw new ParseException("Licence has no " + key, 0);
		}
		return value.trim();
	}

	private static Date date(Properties props, String key) throws ParseException {
		String value = props.getProperty(key);
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setLenient(false);
		Date d = format.parse(value.trim());
		if ("validTo".equals(key)) {
			d = new Date(d.getTime() + 24L * 60 * 60 * 1000 - 1); // valid through the whole last day
		}
		return d;
	}
}
