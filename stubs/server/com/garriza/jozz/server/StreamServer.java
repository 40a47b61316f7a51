/*
 * Stand-in for the stream server that the playlist's remote entries point at, which cannot be had
 * here. It runs on this machine and serves, from one WAV file:
 *   /remote.wav  the file itself, the playlist's remote audio file
 *   /live.pls    a playlist file that lists the live stream
 *   /live        the live stream: the file's audio looped to each listener at its own rate
 *   /7.html      the stats page, computed from the server's own state: current listeners, stream
 *                status, peak listeners, max listeners, unique listeners (the distinct addresses of
 *                those connected now), bitrate (kbps), song (the WAV file's name, less its extension)
 * Start: java com.garriza.jozz.server.StreamServer [port [wav file]] (8765 and the night.wav
 * beside this file by default).
 */
package com.garriza.jozz.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

public class StreamServer {

    public static final int DEFAULT_PORT = 8765;
    public static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final byte[] wav;
    private final int dataOffset;
    private final int byteRate;
    private int listeners;
    private int peakListeners;
    private final List<InetAddress> listenerAddresses = new ArrayList<>();
    private final String song;

    public StreamServer(int port, File wavFile) throws IOException {
        wav = Files.readAllBytes(wavFile.toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        byteRate = header.getInt(28);
        dataOffset = 44;
        song = wavFile.getName().replaceFirst("\\.[^.]*$", "");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        try {
            if (path.equals("/remote.wav")) {
                reply(exchange, "audio/x-wav", wav);
            } else if (path.equals("/live.pls")) {
                reply(exchange, "audio/x-scpls", ("[playlist]\nNumberOfEntries=1\nFile1=http://" + host
                        + "/live\nTitle1=" + song + "\nLength1=-1\nVersion=2\n").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/7.html")) {
                reply(exchange, "text/html", ("<html><body>" + stats() + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/live")) {
                stream(exchange);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String stats() {
        return listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + new HashSet<>(listenerAddresses).size() + ","
                + byteRate * 8 / 1000 + "," + song;
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * Sends the WAV header once, then the audio data over and over, a tenth of a second at a
     * time, until the listener goes away.
     */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (listeners >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(Arrays.copyOf(wav, dataOffset));
            int chunk = Math.max(byteRate / 10, 1);
            for (int position = dataOffset; ; position = position + chunk >= wav.length ? dataOffset : position + chunk) {
                out.write(wav, position, Math.min(chunk, wav.length - position));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (this) {
                listeners--;
                listenerAddresses.remove(exchange.getRemoteAddress().getAddress());
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File wav = new File(args.length > 1 ? args[1] : "stubs/server/com/garriza/jozz/server/night.wav");
        StreamServer server = new StreamServer(port, wav);
        System.out.println("Stream server on http://127.0.0.1:" + server.getPort() + "/");
    }
}
