// Stand-in for the vendor cloud's video storage and alarm-video host: /media/<name> serves the recordings, alarm
// clips and cover pictures put under the camera folder (system property standin.camera.dir), with their length;
// ?kbps=<n> sends at about n KB/s, as over a slow link.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public final class MediaRoutes {
    private MediaRoutes() {
    }

    public static void register(HttpServer server) {
        server.createContext("/media/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/media/".length());
            String query = ex.getRequestURI().getQuery();
            int kbps = query != null && query.startsWith("kbps=") ? Integer.parseInt(query.substring(5)) : 0;
            File file = new File(CameraRoutes.cameraDir(), name);
            boolean found = !name.contains("..") && file.isFile();
            byte[] body = found ? Files.readAllBytes(file.toPath()) : ("no file " + name).getBytes();
            ex.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                int piece = kbps > 0 ? kbps * 100 : body.length;
                for (int i = 0; i < body.length; i += piece) {
                    out.write(body, i, Math.min(piece, body.length - i));
                    out.flush();
                    if (kbps > 0) {
                        Thread.sleep(100);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
    }
}
