/*
 * Sends one HTTP POST. The constructor fixes the URL, addHeader and setBody fill in the request,
 * and send opens a connection, writes the body as UTF-8, and records the answer's status code and
 * message for the getters to return afterwards.
 */
package com.garderen.common.client.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP POST to a host, port and path.
 */
public class HTTPPost {
    private URL url;
    /**
     * A LinkedHashMap keeps the headers in the order they were added; adding a name again replaces
     * its value.
     */
    private Map<String, String> headers = new LinkedHashMap<>();
    private String body = "";
    /**
     * Stays -1 until a send call reads an answer.
     */
    private int responseCode = -1;
    private String responseMessage = null;

    public HTTPPost(String host, int port, String path) throws MalformedURLException {
        url = new URL("http", host, port, path);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Posts the body.
     *
     * @return the status code of the answer
     * @exception IOException the server cannot be reached
     */
    public int send() throws IOException {
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                con.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            responseCode = con.getResponseCode();
            responseMessage = con.getResponseMessage();
            return responseCode;
        } finally {
            // Runs whether send returns or throws, so the connection is released even when writing
            // the body or reading the answer fails.
            con.disconnect();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
