/*
 * Stand-in for the config server behind CNPurchaseController.SERVER_ADDR, which can't be had here.
 * It answers GET /q?pkg=... with the channel switches for that package,
 * unicom:B,mm:B,cm:B,egame:B,cte:B: every channel on unless switched off at start by an argument
 * PACKAGE:CHANNEL. The game's JVM reaches it through its proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 * Run: java -cp target/classes configserver.ConfigServer PORT [PACKAGE:CHANNEL ...]
 */
package configserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ConfigServer
{
    static final String[] CHANNELS = { "unicom", "mm", "cm", "egame", "cte" };

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port, String... switchedOff) throws IOException
    {
        final Set<String> off = new HashSet<String>(Arrays.asList(switchedOff));
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/q", exchange -> {
            String pkg = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String param : query == null ? new String[0] : query.split("&"))
            {
                if (param.startsWith("pkg="))
                {
                    pkg = param.substring(4);
                }
            }
            StringBuilder answer = new StringBuilder();
            for (String channel : CHANNELS)
            {
                answer.append(answer.length() > 0 ? "," : "").append(channel).append(':')
                        .append(!off.contains(pkg + ":" + channel));
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("config server on port " + server.getAddress().getPort());
    }
}
