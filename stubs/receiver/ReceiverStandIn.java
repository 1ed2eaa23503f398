// Receiver stand-in: a plain Java program in place of a screen receiver (a TV box), which is a
// device and is not rebuilt. It answers discovery and control sessions as the sender stand-in in
// stubs/com/ixtavik/project/sender expects, prints a line for each, and shows no screen.
package receiver;

import com.ixtavik.project.sender.BJCastSender;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Usage: ReceiverStandIn ADDRESS NAME [--pin PIN] [--refuse]. It binds ADDRESS, answers discovery
 * with NAME, CTRL_PORT and mask 0x01 when it has a PIN, and takes one session at a time: a wrong
 * PIN gets ERR_PIN, --refuse gets ERR_REFUSED for every session, a second session ERR_BUSY.
 */
public class ReceiverStandIn implements Closeable {
    public static final int CTRL_PORT = 48690;
    /** Every line printed, in order. */
    public final BlockingQueue<String> printed = new LinkedBlockingQueue<>();
    private final String name;
    private final String pin;
    private final boolean refuse;
    private final DatagramSocket discovery;
    private final ServerSocket control;
    private Socket active;

    public ReceiverStandIn(String address, String name, String pin, boolean refuse) throws IOException {
        this.name = name;
        this.pin = pin;
        this.refuse = refuse;
        InetAddress bind = InetAddress.getByName(address);
        discovery = new DatagramSocket(new InetSocketAddress(bind, BJCastSender.DISCOVERY_PORT));
        control = new ServerSocket(CTRL_PORT, 50, bind);
        new Thread(this::answerDiscovery, "receiver-discovery").start();
        new Thread(this::acceptSessions, "receiver-control").start();
    }

    public static void main(String[] args) throws IOException {
        String pin = null;
        boolean refuse = false;
        boolean usage = args.length < 2;
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("--refuse")) {
                refuse = true;
            } else if (args[i].equals("--pin") && i + 1 < args.length) {
                pin = args[++i];
            } else {
                usage = true;
            }
        }
        if (usage) {
            System.err.println("usage: ReceiverStandIn ADDRESS NAME [--pin PIN] [--refuse]");
            System.exit(2);
        }
        new ReceiverStandIn(args[0], args[1], pin, refuse);
        System.out.println(args[1] + " listening on " + args[0] + " (discovery UDP " + BJCastSender.DISCOVERY_PORT
                + ", sessions TCP " + CTRL_PORT + ")");
    }

    private void print(String line) {
        System.out.println(line);
        printed.add(line);
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[512];
        byte[] answer = (BJCastSender.RENDER + "\t" + CTRL_PORT + "\t" + (pin == null ? 0 : 1) + "\t" + name)
                .getBytes(StandardCharsets.UTF_8);
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                discovery.receive(packet);
                if (!BJCastSender.DISCOVER.equals(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8))) {
                    continue;
                }
                discovery.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
            print("discovery from " + packet.getAddress().getHostAddress() + ": answered " + name);
        }
    }

    private void acceptSessions() {
        while (true) {
            try {
                final Socket socket = control.accept();
                new Thread(() -> serve(socket), "receiver-session").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            String[] request = line == null ? new String[0] : line.split("\t", -1);
            if (request.length != 8 || !request[0].equals(BJCastSender.SESSION)) {
                return;
            }
            String pinResult = pin == null ? "none" : pin.equals(request[2]) ? "ok" : "wrong";
            int code;
            synchronized (this) {
                if (refuse) {
                    code = BJCastSender.ERR_REFUSED;
                } else if (pinResult.equals("wrong")) {
                    code = BJCastSender.ERR_PIN;
                } else if (active != null) {
                    code = BJCastSender.ERR_BUSY;
                } else {
                    code = BJCastSender.OK;
                    active = s;
                }
            }
            print("session from " + request[1] + ": pin " + pinResult + ", bitrate " + request[3] + ", resolution "
                    + request[4] + ", transport " + request[5] + ", play mode " + request[6] + ", fps " + request[7]
                    + " -> " + code);
            s.getOutputStream().write((code + "\n").getBytes(StandardCharsets.UTF_8));
            if (code == BJCastSender.OK) {
                try {
                    while (in.read() != -1) {
                        // nothing is streamed: the session lasts until the sender closes it
                    }
                } finally {
                    synchronized (this) {
                        active = null;
                    }
                    print("session end: " + request[1]);
                }
            }
        } catch (IOException e) {
            System.err.println("session: " + e);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        discovery.close();
        control.close();
        if (active != null) {
            active.close();
        }
    }
}
