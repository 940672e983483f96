/*
 * Sends a form POST and returns the whole reply as a string. Each key and value is URL-encoded in
 * the given charset and joined with '&', so {a="b c", d="1"} becomes "a=b+c&d=1" in UTF-8, in the
 * map's iteration order. The same charset names the Content-Type and decodes the reply.
 */
package muse.linghuakoudai;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {
    /** POSTs params as a URL-encoded form in the given encoding and returns the reply's body. */
    public static String submitPostData(String url, Map<String, String> params, String encode) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), encode)).append('=')
                    .append(URLEncoder.encode(param.getValue(), encode));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + encode);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(encode));
        }
        // The form is fully written and its stream closed before the reply is read. An unsupported
        // charset name throws UnsupportedEncodingException, an IOException, before the form is
        // written.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), encode);
        } finally {
            connection.disconnect();
        }
    }
}
