// Stand-in for the casting SDK, which can't be had: see stubs/ in the README. It does the sender's
// network part for real (discovery, probe, control session with PIN and settings); capture,
// encoding and streaming of the screen are not rebuilt.
package com.ixtavik.project.sender;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

/**
 * Discovery sends DISCOVER by UDP to DISCOVERY_PORT; a receiver answers
 * "RENDER\tcontrol port\tmask\tname". A control session is a TCP connection to that port: the
 * sender writes one SESSION line with its name, the PIN and its settings, the receiver answers one
 * line with OK or an error code, and the session lasts until either side closes it.
 */
public class BJCastSender {
    public static final int DISCOVERY_PORT = 48689;
    public static final String DISCOVER = "BJCAST-DISCOVER";
    public static final String RENDER = "BJCAST-RENDER";
    public static final String SESSION = "BJCAST-SESSION";
    public static final int OK = 0;
    public static final int ERR_CONNECT = -6;
    public static final int ERR_REFUSED = -14;
    public static final int ERR_BUSY = -15;
    public static final int ERR_PIN = -16;
    private static final String TAG = "BJCastSender";

    private static BJCastSender instance = null;
    private BJCastSenderListener listener;
    private DatagramSocket discoverySocket;
    private Session session;
    private String name;
    private int fps;
    private int bitrate;
    private Resolution resolution;
    private TranType tranType;
    private PlayMode playMode;

    public static BJCastSender getInstance() {
        if (instance == null) {
            synchronized (BJCastSender.class) {
                if (instance == null) {
                    instance = new BJCastSender();
                }
            }
        }
        return instance;
    }

    /**
     * Opens the discovery socket and takes para's settings. While initialised it changes nothing.
     */
    public synchronized boolean init(Context context, BJCastSenderListener listener, BJCastSenderPara para) {
        if (discoverySocket != null) {
            return true;
        }
        try {
            discoverySocket = new DatagramSocket();
        } catch (SocketException e) {
            Log.e(TAG, "init: " + e);
            return false;
        }
        this.listener = listener;
        name = para.name;
        fps = para.fps;
        bitrate = para.bitrate;
        resolution = para.resolution;
        tranType = para.tranType;
        playMode = para.playMode;
        final DatagramSocket socket = discoverySocket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                receiveAnswers(socket);
            }
        }, "BJCastSender-discovery").start();
        return true;
    }

    public synchronized void uninit() {
        destroyCtrlSession();
        if (discoverySocket != null) {
            discoverySocket.close();
            discoverySocket = null;
        }
    }

    private void receiveAnswers(DatagramSocket socket) {
        byte[] buffer = new byte[512];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            String[] answer = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\t", 4);
            if (answer.length == 4 && answer[0].equals(RENDER)) {
                listener.onDiscoverRender(new BJCastRender(packet.getAddress().getHostAddress(),
                        Integer.parseInt(answer[1]), answer[3], Integer.parseInt(answer[2])));
            }
        }
    }

    /** Asks every address of localIP's /24 network. */
    public void discoverRender(String localIP) {
        String prefix = localIP.substring(0, localIP.lastIndexOf('.') + 1);
        String[] addresses = new String[254];
        for (int i = 1; i <= 254; i++) {
            addresses[i - 1] = prefix + i;
        }
        sendDiscover(addresses);
    }

    public void probe(String ip) {
        sendDiscover(ip);
    }

    private synchronized void sendDiscover(final String... addresses) {
        final DatagramSocket socket = discoverySocket;
        if (socket == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] request = DISCOVER.getBytes(StandardCharsets.UTF_8);
                for (String address : addresses) {
                    try {
                        socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(address), DISCOVERY_PORT));
                    } catch (IOException e) {
                        Log.w(TAG, "discover " + address + ": " + e);
                    }
                }
            }
        }, "BJCastSender-send").start();
    }

    /**
     * The session exists from here until it fails, ends or the capture stops; a failure is
     * reported to the listener from the session's own thread.
     */
    public synchronized void createCtrlSession(final String ip, final int port, String name,
                                               MediaProjection projection, String pass) {
        Log.i(TAG, "createCtrlSession " + name + " " + ip + ":" + port);
        final Session s = new Session(projection);
        session = s;
        projection.registerCallback(s, null);
        final String request = SESSION + "\t" + this.name + "\t" + pass + "\t" + bitrate + "\t" + resolution
                + "\t" + tranType.getDesc() + "\t" + playMode + "\t" + fps + "\n";
        new Thread(new Runnable() {
            @Override
            public void run() {
                s.open(ip, port, request);
            }
        }, "BJCastSender-session").start();
    }

    public synchronized void destroyCtrlSession() {
        if (session != null) {
            end(session);
        }
    }

    public synchronized boolean haveShareSession() {
        return session != null;
    }

    /** Ends s when it is still the current session; false when it had ended already. */
    private synchronized boolean end(Session s) {
        if (session != s) {
            return false;
        }
        session = null;
        s.projection.unregisterCallback(s);
        s.projection.stop();
        try {
            s.socket.close();
        } catch (IOException e) {
            Log.w(TAG, "end: " + e);
        }
        return true;
    }

    public synchronized void setConfBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public synchronized void setResolution(Resolution resolution) {
        this.resolution = resolution;
    }

    public synchronized void setTranType(TranType tranType) {
        this.tranType = tranType;
    }

    public synchronized void setPlayerMode(PlayMode playMode) {
        this.playMode = playMode;
    }

    private class Session extends MediaProjection.Callback {
        final MediaProjection projection;
        final Socket socket = new Socket();

        Session(MediaProjection projection) {
            this.projection = projection;
        }

        void open(String ip, int port, String request) {
            int code;
            try {
                socket.connect(new InetSocketAddress(ip, port), 3000);
                socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
                String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                code = reply == null ? ERR_CONNECT : Integer.parseInt(reply);
            } catch (IOException | RuntimeException e) {
                code = ERR_CONNECT;
            }
            if (code != OK && end(this)) {
                listener.onCreateCtrlSessionFailed(code);
            }
        }

        /** The system ended the capture. */
        @Override
        public void onStop() {
            if (end(this)) {
                listener.onCaptureStop();
            }
        }
    }
}
