// Stand-in for the camera SDK's TCP relay (native library, not available here): Start listens on a free loopback
// port and forwards each connection to ip:port (bytes pass as they are; the key is kept, nothing is decrypted);
// GetStatus gives {2 ready / 0 none, local port} of the relay started last; Stop closes a relay by its id.
package com.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Tcprelay {
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<Integer, ServerSocket> relays = new ConcurrentHashMap<>();
    private volatile int lastId = -1;

    public int Start(String ip, String port, boolean encrypt, String hexSessionKey) {
        final int remotePort;
        try {
            remotePort = Integer.parseInt(port);
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            int id = nextId.getAndIncrement();
            relays.put(id, server);
            lastId = id;
            Thread accept = new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket local = server.accept();
                        Socket remote = new Socket(ip, remotePort);
                        pipe(local, remote);
                        pipe(remote, local);
                    } catch (IOException e) {
                        // closed, or the far end refused: the next accept tells which
                    }
                }
            }, "Tcprelay-" + id);
            accept.setDaemon(true);
            accept.start();
            return id;
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }

    private static void pipe(Socket from, Socket to) {
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[16 * 1024];
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException ignored) {
            } finally {
                try {
                    to.shutdownOutput();
                } catch (IOException ignored) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public void GetStatus(int[] info) {
        ServerSocket server = relays.get(lastId);
        if (server != null && !server.isClosed()) {
            info[0] = 2;
            info[1] = server.getLocalPort();
        } else {
            info[0] = 0;
            info[1] = 0;
        }
    }

    public void Stop(int id) {
        ServerSocket server = relays.remove(id);
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
    }
}
