package com.tordarel.server.web.gui.aws;

/**
 * Regions of Amazon Web Services offered in the GUI (AWS secret managers, S3 locations), each
 * with the key AWS identifies it by and a label for people.
 */
public enum AwsRegion {

	US_EAST_1("us-east-1", "US East (N. Virginia)"),
	US_EAST_2("us-east-2", "US East (Ohio)"),
	US_WEST_1("us-west-1", "US West (N. California)"),
	US_WEST_2("us-west-2", "US West (Oregon)"),
	AF_SOUTH_1("af-south-1", "Africa (Cape Town)"),
	AP_EAST_1("ap-east-1", "Asia Pacific (Hong Kong)"),
	AP_SOUTH_1("ap-south-1", "Asia Pacific (Mumbai)"),
	AP_NORTHEAST_1("ap-northeast-1", "Asia Pacific (Tokyo)"),
	AP_NORTHEAST_2("ap-northeast-2", "Asia Pacific (Seoul)"),
	AP_NORTHEAST_3("ap-northeast-3", "Asia Pacific (Osaka)"),
	AP_SOUTHEAST_1("ap-southeast-1", "Asia Pacific (Singapore)"),
	AP_SOUTHEAST_2("ap-southeast-2", "Asia Pacific (Sydney)"),
	CA_CENTRAL_1("ca-central-1", "Canada (Central)"),
	EU_CENTRAL_1("eu-central-1", "Europe (Frankfurt)"),
	EU_WEST_1("eu-west-1", "Europe (Ireland)"),
	EU_WEST_2("eu-west-2", "Europe (London)"),
	EU_WEST_3("eu-west-3", "Europe (Paris)"),
	EU_NORTH_1("eu-north-1", "Europe (Stockholm)"),
	EU_SOUTH_1("eu-south-1", "Europe (Milan)"),
	ME_SOUTH_1("me-south-1", "Middle East (Bahrain)"),
	SA_EAST_1("sa-east-1", "South America (Sao Paulo)");

	/**
	 * Keys are unique lowercase codes, and getRegion returns the first constant whose key matches.
	 */
	private final String key;
	private final String label;

	private AwsRegion(String key, String label) {
		this.key = key;
		this.label = label;
	}

	/**
	 * @return the region's code, e.g. "eu-west-1"
	 */
	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * @return the region with the key (case insensitive); null for null or an unknown key
	 */
	public static AwsRegion getRegion(String key) {
		if (key == null) {
			return null;
		}
		for (AwsRegion region : values()) {
			// The input is trimmed and compared ignoring case, so " EU-WEST-1 " finds EU_WEST_1.
			// The scan is linear over all constants, and an empty string matches none.
			if (region.key.equalsIgnoreCase(key.trim())) {
				return region;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		// Shows both parts, e.g. "Europe (Ireland) (eu-west-1)". Use getKey, not toString, where
		// AWS expects the region code.
		return label + " (" + key + ")";
	}

}
