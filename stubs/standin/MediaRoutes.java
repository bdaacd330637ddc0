// Stand-in for the vendor cloud's video storage and alarm-video host: /media/<name> serves the recordings, alarm
// clips and cover pictures put under the camera folder (system property standin.camera.dir), with their length.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

public final class MediaRoutes {
    private MediaRoutes() {
    }

    public static void register(HttpServer server) {
        server.createContext("/media/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/media/".length());
            File file = new File(CameraRoutes.cameraDir(), name);
            byte[] body = name.contains("..") || !file.isFile() ? ("no file " + name).getBytes()
                    : Files.readAllBytes(file.toPath());
            ex.sendResponseHeaders(file.isFile() && !name.contains("..") ? 200 : 404, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
