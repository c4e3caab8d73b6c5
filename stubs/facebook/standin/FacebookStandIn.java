/*
 * Stand-in for Facebook's web site (the www and m hosts and the profile-picture host), which can't
 * be had here. It listens on 127.0.0.1 as an HTTPS proxy: each CONNECT is answered, TLS is spoken
 * on that socket with the key made at build time, and one request is served, rendered from the
 * data file (system property standin.data), which is read again on every request.
 * Surefire starts it as a JUnit run listener; the JVM reaches it through its https.proxy settings.
 */
package standin;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FacebookStandIn extends RunListener {

    static final int PAGE_SIZE = 3;
    static final String PICTURE_HOST = "fbcdn-profile-a.akamaihd.net";

    @Override
    public void testRunStarted(Description description) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Sets up the JDK's TLS tables now, before Robolectric puts Conscrypt first among the providers.
        tls.createSSLEngine();
        ServerSocket server = new ServerSocket(Integer.getInteger("https.proxyPort"), 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> serve(tls, socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private static void serve(SSLContext tls, Socket socket) {
        try (Socket plain = socket) {
            String[] connect = readHead(plain.getInputStream()).get(0).split(" ");
            String host = connect[1].split(":")[0];
            OutputStream out = plain.getOutputStream();
            // Only CONNECT requests for Facebook's hosts or the picture host are tunnelled and
            // anything else gets 403, whereas an ordinary HTTPS proxy would reach any host.
            if (!connect[0].equals("CONNECT") || !(host.endsWith(".facebook.com") || host.equals(PICTURE_HOST))) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, host, 443, true)) {
                secure.setUseClientMode(false);
                InputStream in = secure.getInputStream();
                List<String> head = readHead(in);
                Map<String, String> headers = new HashMap<>();
                for (String line : head.subList(1, head.size()))
                    headers.put(line.substring(0, line.indexOf(':')).toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                String[] request = head.get(0).split(" ");
                // Each tunnel carries a single request and every reply says Connection: close,
                // where the real hosts can serve several requests on one connection.
                respond(secure.getOutputStream(), host, request[0], request[1],
                        headers.getOrDefault("cookie", ""), new String(body, StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            // the client gave up or sent what no page answers
        }
    }

    private static List<String> readHead(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != -1; ) {
            if (c == '\n') {
                if (line.length() == 0)
                    return lines;
                lines.add(line.toString());
                line.setLength(0);
            } else if (c != '\r') {
                line.append((char) c);
            }
        }
        throw new IOException("connection closed in the request head");
    }

    private static void respond(OutputStream out, String host, String method, String target,
                                String cookie, String form) throws IOException {
        Site site = new Site(Paths.get(System.getProperty("standin.data")));
        String path = target.split("\\?")[0];
        String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
        if (host.equals(PICTURE_HOST)) {
            send(out, "200 OK", "image/png", "", picture(path.substring(1).replace(".png", "")));
        } else if (method.equals("POST") && path.equals("/login")) {
            Map<String, String> fields = parameters(form);
            if (site.account[3].equals(fields.get("email")) && site.account[4].equals(fields.get("pass")))
                sendPage(out, "Set-Cookie: c_user=" + site.account[1] + "; Domain=.facebook.com; Path=/\r\n", site.home());
            else
                sendPage(out, "", site.signIn("Wrong email or password"));
        } else if (!cookie.contains("c_user=" + site.account[1])) {
            sendPage(out, "", site.signIn(""));
        } else if (!host.equals("m.facebook.com")) {
            sendPage(out, "", site.home());
        } else if (path.equals("/" + site.account[1]) && query.contains("v=friends")) {
            sendPage(out, "", site.friends(Integer.parseInt(parameters(query).getOrDefault("startindex", "0"))));
        } else if (path.startsWith("/messages/thread/") && site.friend(3, path.substring(17)) != null) {
            sendPage(out, "", site.thread(site.friend(3, path.substring(17))));
        } else if (site.friend(1, path.substring(1)) != null) {
            sendPage(out, "", site.profile(site.friend(1, path.substring(1))));
        } else {
            send(out, "404 Not Found", "text/html", "", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parameters(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded.replace("&amp;", "&").split("&"))
            if (pair.contains("="))
                values.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
        return values;
    }

    private static void sendPage(OutputStream out, String extraHeaders, String html) throws IOException {
        send(out, "200 OK", "text/html; charset=utf-8", extraHeaders,
                ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, String status, String type, String extraHeaders, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\n" + extraHeaders + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /**
     * A square of one colour, taken from the uid.
     */
    private static byte[] picture(String uid) throws IOException {
        // Every picture is a 50 by 50 square of one colour, the low 24 bits of the uid's hashCode,
        // for any path at all, where the real picture host serves stored photos.
        BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 50; x++)
            for (int y = 0; y < 50; y++)
                image.setRGB(x, y, uid.hashCode() & 0xffffff);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /**
     * The data file: one account line and one line per friend.
     */
    static class Site {
        String[] account;
        final List<String[]> friends = new ArrayList<>();

        Site(java.nio.file.Path file) throws IOException {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String[] fields = line.split("\\|");
                if (fields[0].equals("account"))
                    account = fields;
                else if (fields[0].equals("friend"))
                    friends.add(fields);
            }
        }

        /**
         * The friend whose field (1 uid, 3 thread) holds value, or null.
         */
        String[] friend(int field, String value) {
            for (String[] friend : friends)
                if (friend[field].equals(value))
                    return friend;
            return null;
        }

        String signIn(String message) {
            return "<p>" + message + "</p><form method=\"post\" action=\"/login\">"
                    + "<input name=\"email\" type=\"text\"><input name=\"pass\" type=\"password\">"
                    + "<input type=\"submit\" value=\"Log In\"></form>";
        }

        /**
         * The home page, carrying the user's id and name as escaped script data.
         */
        String home() {
            String data = "{'all':[{'id':'" + account[1] + "','name':'" + account[2]
                    + "','pic':'https:\\\\/\\\\/" + PICTURE_HOST + "\\\\/" + account[1] + ".png'"
                    + ",'url':'\\\\/" + account[1] + "?ref=bookmarks'}]}";
            return "<h1>Home</h1><script>handle(\"" + data.replace("'", "\\\"") + "\");</script>";
        }

        String friends(int start) {
            StringBuilder page = new StringBuilder("<h3>Friends</h3>");
            for (String[] friend : friends.subList(Math.min(start, friends.size()), Math.min(start + PAGE_SIZE, friends.size())))
                page.append("<div><img src=\"https://").append(PICTURE_HOST).append('/').append(friend[1])
                        .append(".png\" width=\"50\" alt=\"").append(friend[2]).append("\"><a href=\"/")
                        .append(friend[1]).append("?fref=fr_tab\">").append(friend[2]).append("</a></div>");
            if (start + PAGE_SIZE < friends.size())
                page.append("<a href=\"/").append(account[1]).append("?v=friends&amp;mutual&amp;startindex=")
                        .append(start + PAGE_SIZE).append("\">See more friends</a>");
            return page.toString();
        }

        String profile(String[] friend) {
            return "<h1>" + friend[2] + "</h1><a href=\"/messages/thread/" + friend[3] + "\">Message</a>";
        }

        String thread(String[] friend) {
            return "<h3>" + friend[2] + "</h3>"
                    + (friend[4].equals("yes") ? "<span class=\"presence\">active now</span>" : "");
        }
    }
}
