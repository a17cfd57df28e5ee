// Stand-in for the Wi-Fi camera (used by tests and the start runner; the app never starts it): an
// MJPEG-over-HTTP server on 127.0.0.1 that takes any request and credentials and answers (HTTP/1.0,
// Connection: close) with multipart/x-mixed-replace parts, each a generated 320x240 JPEG larger
// than 4 KiB, about 10 a second; given another content type it answers with a small page of that
// type instead. It stops by itself after 60 s.
package com.gallalio.android.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Random;

import javax.imageio.ImageIO;

public final class MjpegCameraServer {
    public static final String BOUNDARY = "camframe";
    public static final int WIDTH = 320, HEIGHT = 240;
    private static final long LIFETIME_MS = 60000;
    private final ServerSocket server;
    private final String contentType;
    private final long endTime = System.currentTimeMillis() + LIFETIME_MS;
    private volatile String request = "";

    // port 0 picks a free port; contentType null serves the MJPEG stream.
    public MjpegCameraServer(int port, String contentType) throws IOException {
        server = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(500);
        this.contentType = contentType;
        Thread t = new Thread(this::acceptLoop, "MjpegCameraServer");
        t.setDaemon(true);
        t.start();
    }

    public MjpegCameraServer(int port) throws IOException {
        this(port, null);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    // The head of the last request (request line and headers, e.g. its Authorization).
    public String getRequest() {
        return request;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private boolean live() {
        return !server.isClosed() && System.currentTimeMillis() < endTime;
    }

    private void acceptLoop() {
        while (live()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "MjpegCameraClient");
                t.setDaemon(true);
                t.start();
            } catch (SocketTimeoutException ignored) {
            } catch (IOException e) {
                break;
            }
        }
        stop();
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            socket.setSoTimeout(5000);
            InputStream in = socket.getInputStream();
            StringBuilder head = new StringBuilder();
            for (int b; head.length() < 8192 && !head.toString().endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) {
                head.append((char) b);
            }
            request = head.toString();
            OutputStream out = socket.getOutputStream();
            if (contentType != null) {
                out.write(("HTTP/1.0 200 OK\r\nConnection: close\r\nContent-Type: " + contentType
                        + "\r\n\r\n<html><body>camera</body></html>\r\n").getBytes());
                return;
            }
            out.write(("HTTP/1.0 200 OK\r\nServer: MjpegCameraServer\r\nConnection: close\r\nCache-Control: no-cache\r\n"
                    + "Content-Type: multipart/x-mixed-replace;boundary=" + BOUNDARY + "\r\n\r\n").getBytes());
            Random random = new Random(1);
            BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
            for (int frame = 0; frame < 600 && live(); frame++) {
                byte[] jpeg = jpeg(image, random, frame);
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes());
                out.write(jpeg);
                out.write("\r\n".getBytes());
                out.flush();
                Thread.sleep(100);
            }
        } catch (Exception ignored) {
        }
    }

    // Moving colour bands with noise on top, so every JPEG is well over 4 KiB.
    private static byte[] jpeg(BufferedImage image, Random random, int frame) throws IOException {
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int n = random.nextInt(64);
                int r = (x + frame * 4) & 0xff, g = (y * 2 + n) & 0xff, b = (x + y + n) & 0xff;
                image.setRGB(x, y, r << 16 | g << 8 | b);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }
}
