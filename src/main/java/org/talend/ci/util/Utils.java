package org.talend.ci.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.maven.plugin.logging.Log;
import org.codehaus.plexus.util.StringUtils;

public class Utils {

	/**
	 * @param url the location the credentials are sent to
	 * @param userAndPwd user:password
	 * @param log
	 * @return the value of a Basic Authorization header, null when there are no credentials
	 */
	public static String getBasicAuthCredentials(String url, String userAndPwd, Log log) {
		if (StringUtils.isEmpty(userAndPwd)) {
			return null;
		}
		return Base64.getEncoder().encodeToString(userAndPwd.getBytes(StandardCharsets.UTF_8));
	}
}
