/*
 * Replacement, written for this project, of the stream decoder library's handler for the "icy"
 * protocol: no registry serves that library. Only the members that RadioService and MultiPlayer use.
 */
package com.spoledge.aacdecoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Connects to a radio server by HTTP/1.0 over a plain socket. Servers of the ICY protocol answer
 * "ICY 200 OK" instead of an HTTP status line, which java.net's HTTP connection refuses.
 */
public class IcyURLStreamHandler extends URLStreamHandler {

    @Override
    protected int getDefaultPort() {
        return 80;
    }

    @Override
    protected URLConnection openConnection(URL url) {
        return new IcyURLConnection(url);
    }

    static class IcyURLConnection extends URLConnection {

        private Socket socket;
        private InputStream body;
        private final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();

        IcyURLConnection(URL url) {
            super(url);
        }

        @Override
        public synchronized void connect() throws IOException {
            if (connected) return;
            int port = url.getPort() < 0 ? 80 : url.getPort();
            socket = new Socket(url.getHost(), port);
            String path = url.getFile().isEmpty() ? "/" : url.getFile();
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + path + " HTTP/1.0\r\n"
                    + "Host: " + url.getHost() + (url.getPort() < 0 ? "" : ":" + port) + "\r\n"
                    + "Icy-MetaData: 1\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();

            body = new BufferedInputStream(socket.getInputStream());
            String status = readLine(body);
            if (status == null || !status.matches("(ICY|HTTP/1\\.\\d) 200( .*)?")) {
                socket.close();
                throw new IOException("Bad response from the server: " + status);
            }
            for (String line = readLine(body); line != null && !line.isEmpty(); line = readLine(body)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    String name = line.substring(0, colon).trim();
                    if (!headers.containsKey(name)) headers.put(name, new ArrayList<String>());
                    headers.get(name).add(line.substring(colon + 1).trim());
                }
            }
            connected = true;
        }

        // one header line, without its CR LF; null at the end of the stream
        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != '\n') {
                if (b < 0) return line.size() == 0 ? null : line.toString("ISO-8859-1");
                if (b != '\r') line.write(b);
            }
            return line.toString("ISO-8859-1");
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            return body;
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return Collections.unmodifiableMap(headers);
        }

        // header names are case-insensitive, so getContentType() finds "Content-Type"
        @Override
        public String getHeaderField(String name) {
            for (Map.Entry<String, List<String>> header : headers.entrySet())
                if (header.getKey().equalsIgnoreCase(name)) return header.getValue().get(0);
            return null;
        }
    }
}
