/*
 * Stand-in for the game's server, which can't be had. It serves only what the client's own code
 * needs to connect, load its data, register, log in and enter the world; the *Jobs parts
 * answer the requests of the game's jobs.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on 127.0.0.1: the game port (5190, or -Dstubs.port / the first argument) and the
 * error-report port 54001 (-Dstubs.reportPort). One thread per connection answers request after
 * request, each with exactly one frame. A frame is four length bytes, little-endian, each XOR 0x80,
 * then the body; a request body starts with the opcode, a reply body with the reply code.
 */
public final class StandInServer {

    static final int HELLO = 8000000, VERSION = 8000010, DATA = 1000000, LOGIN = 1100040,
            REGISTER = 1100050, MAP = 1200000, SYNC = 1400000, CHAT = 1421000, KEEP_ALIVE = 6700000;
    /** The reply code to any opcode this stand-in does not serve: no client reader takes 0 as success. */
    static final int UNKNOWN = 0;
    /** The protocol version sent after the hello (9 and up select the client's "13@" map-cache keys). */
    static final int PROTOCOL = 9;

    private final String build = System.getProperty("stubs.build", "newlastlimit075");
    private final StaticData data = new StaticData();
    private final World world = new World(data.dataId);
    private final WorldJobs worldJobs = new WorldJobs(world);
    private final BattleJobs battleJobs = new BattleJobs(world);
    private final HeroJobs heroJobs = new HeroJobs(world);
    private final ShopJobs shopJobs = new ShopJobs(world);
    private final SocialJobs socialJobs = new SocialJobs(world);
    private final SettingsJobs settingsJobs = new SettingsJobs(world);

    private ServerSocket game;
    private ServerSocket reports;
    /** The clients' open connections, which close() ends as a stopped server's end. */
    private final java.util.Set<Socket> clients = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("stubs.port", args.length > 0 ? Integer.parseInt(args[0]) : 5190);
        int reportPort = Integer.getInteger("stubs.reportPort", 54001);
        start(port, reportPort);
    }

    /** Opens both ports and answers on background threads until close(); tests start it in-process. */
    public static StandInServer start(int port, int reportPort) throws IOException {
        StandInServer server = new StandInServer();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server.reports = new ServerSocket(reportPort, 50, loopback);
        server.game = new ServerSocket(port, 50, loopback);
        System.out.println("stand-in server: game port " + port + ", error reports " + reportPort);
        new Thread(server::acceptReports, "error reports").start();
        new Thread(server::acceptGame, "game port").start();
        return server;
    }

    public void close() throws IOException {
        game.close();
        reports.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    private void acceptReports() {
        while (!reports.isClosed()) {
            try (Socket s = reports.accept()) {
                s.setSoTimeout(10000);
                System.out.println("error report: " + new DataInputStream(s.getInputStream()).readUTF());
            } catch (IOException e) {
                System.out.println("error report unreadable: " + e);
            }
        }
    }

    private void acceptGame() {
        while (!game.isClosed()) {
            try {
                final Socket socket = game.accept();
                clients.add(socket);
                new Thread(() -> connection(socket), "client " + socket.getPort()).start();
            } catch (IOException e) {
                System.out.println("game port: " + e);
            }
        }
    }

    private void connection(Socket socket) {
        World.Session session = new World.Session();
        System.out.println("client connected " + socket.getRemoteSocketAddress());
        try (Socket s = socket) {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            byte[] head = new byte[4];
            while (true) {
                try {
                    in.readFully(head);
                } catch (EOFException e) {
                    break;
                }
                int length = 0;
                for (int k = 0; k < 4; k++) {
                    length |= ((head[k] ^ 0x80) & 0xff) << (8 * k);
                }
                if (length < 0 || length > 2097152) {
                    System.out.println("bad frame length " + length + ", closing");
                    break;
                }
                byte[] body = new byte[length];
                in.readFully(body);
                byte[] reply = answer(session, body);
                byte[] frame = new byte[4 + reply.length];
                for (int k = 0; k < 4; k++) {
                    frame[k] = (byte) ((reply.length >> (8 * k) & 0xff) ^ 0x80);
                }
                System.arraycopy(reply, 0, frame, 4, reply.length);
                out.write(frame);
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("connection ended: " + e);
        } finally {
            clients.remove(socket);
            world.leave(session);
            System.out.println("client disconnected");
        }
    }

    /** Reads one request body and returns one reply body; a request it cannot read gets UNKNOWN. */
    byte[] answer(World.Session session, byte[] body) {
        DataInputStream req = new DataInputStream(new ByteArrayInputStream(body));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int op = -1;
        try {
            op = req.readInt();
            switch (op) {
                case HELLO:
                    String clientBuild = req.readUTF();
                    out.writeInt(build.equals(clientBuild) ? 1 : 2);
                    break;
                case VERSION:
                    out.writeInt(VERSION + 1);
                    out.writeInt(PROTOCOL);
                    break;
                case DATA:
                    data.answer(req.readInt(), req, out);
                    break;
                case LOGIN:
                    world.login(session, req, out);
                    break;
                case REGISTER:
                    world.register(session, req, out);
                    break;
                case MAP:
                    world.mapSection(session, req.readInt(), out);
                    break;
                case SYNC:
                    world.sync(session, req, out);
                    break;
                case CHAT:
                    world.chat(session, req.readUTF(), out);
                    break;
                case KEEP_ALIVE:
                    out.writeInt(KEEP_ALIVE + 1);
                    break;
                default:
                    if (!jobs(session, op, req, out)) {
                        out.writeInt(UNKNOWN);
                    }
                    break;
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("request " + op + " unreadable: " + e);
            bytes.reset();
            try {
                out.writeInt(UNKNOWN);
            } catch (IOException never) {
                throw new IllegalStateException(never);
            }
        }
        byte[] reply = bytes.toByteArray();
        System.out.println("request " + op + " (" + body.length + " bytes) -> reply " + code(reply) + " ("
                + reply.length + " bytes)");
        return reply;
    }

    /** The requests of the game's jobs, one part a group of jobs: the first that serves op answers it. */
    private boolean jobs(World.Session session, int op, DataInputStream req, DataOutputStream out) throws IOException {
        return worldJobs.answer(session, op, req, out) || battleJobs.answer(session, op, req, out)
                || heroJobs.answer(session, op, req, out) || shopJobs.answer(session, op, req, out)
                || socialJobs.answer(session, op, req, out) || settingsJobs.answer(session, op, req, out);
    }

    private static int code(byte[] reply) {
        return reply.length < 4 ? -1
                : (reply[0] & 0xff) << 24 | (reply[1] & 0xff) << 16 | (reply[2] & 0xff) << 8 | reply[3] & 0xff;
    }
}
