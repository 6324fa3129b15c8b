package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the infoc report server, which can't be had: on 127.0.0.1 it takes single packets
 * by socket on port 6508 and gzip bulks of concatenated packets by HTTP POST /bulk/v2/ on port 80
 * (where InfocManager.setAppId("http://127.0.0.1") points the SDK). Each packet's length and CRC32
 * are checked as PacketBuilder frames them; the answer is "[common]\r\nresult=1\r\ntime=<now>" when
 * all are good, result=0 otherwise, the socket reply prefixed with its one length byte.
 */
public class InfocReportServer {

    /** Packets that passed the checks, as they came. */
    public final List<byte[]> socketPackets = new CopyOnWriteArrayList<>();
    public final List<byte[]> bulkPackets = new CopyOnWriteArrayList<>();

    private ServerSocket socketServer;
    private HttpServer httpServer;

    public InfocReportServer start() throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        socketServer = new ServerSocket();
        socketServer.setReuseAddress(true);
        socketServer.bind(new InetSocketAddress(local, 6508));
        Thread acceptor = new Thread(this::acceptLoop, "infoc-socket-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        httpServer = HttpServer.create(new InetSocketAddress(local, 80), 0);
        httpServer.createContext("/bulk/v2/", this::bulk);
        httpServer.start();
        return this;
    }

    public void stop() throws IOException {
        socketServer.close();
        httpServer.stop(0);
    }

    /** Whether the packet is framed as PacketBuilder frames it: length, version 1, CRC32 of the rest. */
    public static boolean isValidPacket(byte[] packet) {
        if (packet.length < 13 || littleEndian(packet, 0, 2) != packet.length || packet[2] != 1) {
            return false;
        }
        CRC32 crc = new CRC32();
        crc.update(packet, 13, packet.length - 13);
        return (int) crc.getValue() == (int) littleEndian(packet, 9, 4);
    }

    static long littleEndian(byte[] bytes, int offset, int count) {
        long value = 0;
        for (int i = count - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    private static String answer(boolean ok) {
        return "[common]\r\nresult=" + (ok ? 1 : 0) + "\r\ntime=" + System.currentTimeMillis() / 1000;
    }

    /** Splits the bytes into packets by their length fields; null when they don't add up. */
    static List<byte[]> split(byte[] data) {
        List<byte[]> packets = new ArrayList<>();
        int offset = 0;
        while (offset + 2 <= data.length) {
            int length = (int) littleEndian(data, offset, 2);
            if (length < 13 || offset + length > data.length) {
                return null;
            }
            byte[] packet = new byte[length];
            System.arraycopy(data, offset, packet, 0, length);
            packets.add(packet);
            offset += length;
        }
        return offset == data.length && !packets.isEmpty() ? packets : null;
    }

    private void acceptLoop() {
        while (!socketServer.isClosed()) {
            try (Socket socket = socketServer.accept()) {
                socket.setSoTimeout(10_000);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] head = new byte[2];
                in.readFully(head);
                int length = (int) littleEndian(head, 0, 2);
                byte[] packet = new byte[Math.max(length, 2)];
                System.arraycopy(head, 0, packet, 0, 2);
                in.readFully(packet, 2, packet.length - 2);
                boolean ok = isValidPacket(packet);
                if (ok) {
                    socketPackets.add(packet);
                }
                byte[] text = answer(ok).getBytes(StandardCharsets.UTF_8);
                OutputStream out = socket.getOutputStream();
                out.write(text.length);
                out.write(text);
                out.flush();
            } catch (IOException e) {
                // a closed server ends the loop; a broken client is dropped
            }
        }
    }

    private void bulk(HttpExchange exchange) throws IOException {
        boolean ok = false;
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()))) {
            List<byte[]> packets = split(in.readAllBytes());
            ok = packets != null && packets.stream().allMatch(InfocReportServer::isValidPacket);
            if (ok) {
                bulkPackets.addAll(packets);
            }
        } catch (IOException e) {
            ok = false;
        }
        byte[] out = answer(ok).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
