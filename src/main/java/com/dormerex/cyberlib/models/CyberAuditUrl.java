/*
 * Splits a URL string into a host, an account and an issue number, where the query parameters s, a
 * and in supply or override them.
 */
package com.dormerex.cyberlib.models;

import com.dormerex.cyberlib.common.Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class CyberAuditUrl {
    private String hostName;
    private String account;
    private String issueNum;
    private final String rawUrl;

    public CyberAuditUrl(String urlString) throws MalformedURLException {
        rawUrl = urlString;
        URL url = new URL(rawUrl);
        hostName = url.getHost();
        // The host starts as the URL's own host, and a non-null s parameter replaces it. For
        // example, a query that parses to s=alt and a=acct yields host alt, account acct and a
        // null issue number.
        Map<String, String> parsedQueryMap = Util.parseQueryParameters(rawUrl);
        if (parsedQueryMap != null) {
            if (parsedQueryMap.containsKey("s") && parsedQueryMap.get("s") != null) {
                hostName = parsedQueryMap.get("s");
            }
            if (parsedQueryMap.containsKey("a") && parsedQueryMap.get("a") != null) {
                account = parsedQueryMap.get("a");
            }
            if (parsedQueryMap.containsKey("in") && parsedQueryMap.get("in") != null) {
                issueNum = parsedQueryMap.get("in");
            }
        }
    }

    public boolean isValid() {
        // Valid only when the host is non-empty. An s parameter parsed as an empty string replaces
        // the host and so fails here.
        return rawUrl != null && hostName != null && !hostName.isEmpty();
    }

    public String getHostName() { return hostName; }

    public String getAccount() {
        return account;
    }

    public String getIssueNum() {
        return issueNum;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setIssueNum(String issueNum) {
        this.issueNum = issueNum;
    }
}
