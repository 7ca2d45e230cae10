// Stand-in for xUtils' com.lidroid.xutils.http.RequestParams: the body parameters of a form POST,
// sent as application/x-www-form-urlencoded in UTF-8.
package com.lidroid.xutils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Only string body parameters are kept; there are no query, header or file parameters as in
 * xUtils.
 */
public class RequestParams {

    public static final String CHARSET = "UTF-8";

    private final List<String[]> bodyParams = new ArrayList<String[]>();

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new String[] { name, value });
    }

    /** The form body: name=value pairs, URL-encoded, joined with "&". */
    public String toFormBody() {
        StringBuilder sb = new StringBuilder();
        try {
            for (String[] pair : bodyParams) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(pair[0], CHARSET));
                sb.append('=');
                sb.append(URLEncoder.encode(pair[1] == null ? "" : pair[1], CHARSET));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
