// Stand-in for the servers the app talks to and that can't be had here (the vendor cloud, the
// feedback server and its upload store, camera file hosts): one JDK HttpServer on loopback.
// Each area registers its routes in start(); every answer is made from what the server was given.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class StandInServer {
    private StandInServer() {
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port); its address is getAddress(). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        CloudRoutes.register(server);
        CameraRoutes.register(server);
        DeviceListRoutes.register(server);
        MediaRoutes.register(server);
        FeedbackRoutes.register(server);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8480);
        System.out.println("stand-in server on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
