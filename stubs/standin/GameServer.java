/*
 * Stand-in for the game server, which is not rebuilt here: a plain program that lets the client
 * run. It listens on a loopback port, prints every line a client sends and answers from a reply
 * script, a text file that its user writes. Each script line is
 *
 *   WHEN FRAME [| FRAME ...]
 *
 * WHEN is "connect" (sent when a client connects) or the start of a client request line; the
 * longest one that matches is taken. FRAME is a message type and then its payload: "text" (with
 * \t, \n, \" and \\), i:N (a 4-byte big-endian int) and b:N (one byte); or the word close, which
 * drops the connection. Lines with the same WHEN answer successive requests of one connection in
 * turn, and the last of them then repeats. A line that starts with # is a comment.
 *
 * A frame goes out as the client reads it: a 4-byte big-endian length N, then N + 1 bytes, the
 * first 4 of them the message type.
 *
 * Run: java standin.GameServer PORT SCRIPT
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameServer implements Runnable {
    private static final byte[] CLOSE = new byte[0];

    /** Every line the clients have sent, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, List<List<byte[]>>> replies = new LinkedHashMap<String, List<List<byte[]>>>();
    private final ServerSocket server;

    public GameServer(int port, Reader script) throws IOException {
        BufferedReader lines = new BufferedReader(script);
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            List<String> tokens = tokenize(line);
            List<byte[]> frames = new ArrayList<byte[]>();
            int start = 1;
            for (int i = 1; i <= tokens.size(); i++) {
                if (i == tokens.size() || "|".equals(tokens.get(i))) {
                    frames.add(frame(tokens.subList(start, i)));
                    start = i + 1;
                }
            }
            List<List<byte[]>> entries = replies.get(tokens.get(0));
            if (entries == null) {
                entries = new ArrayList<List<byte[]>>();
                replies.put(tokens.get(0), entries);
            }
            entries.add(frames);
        }
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws IOException {
        GameServer stand = new GameServer(Integer.parseInt(args[0]), new FileReader(args[1]));
        System.out.println("game-server stand-in listening on 127.0.0.1:" + stand.getPort());
        stand.run();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Starts the stand-in on its own thread. */
    public GameServer start() {
        Thread thread = new Thread(this, "game-server stand-in");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void run() {
        while (true) {
            try {
                final Socket client = server.accept();
                System.out.println("client connected from port " + client.getPort());
                new Thread() {
                    public void run() {
                        serve(client);
                    }
                }.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        Map<String, Integer> used = new HashMap<String, Integer>();
        try {
            OutputStream out = client.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
            boolean open = answer("connect", used, out);
            String line;
            while (open && (line = in.readLine()) != null) {
                System.out.println("client: " + line);
                received.add(line);
                String when = null;
                for (String key : replies.keySet()) {
                    if (!key.equals("connect") && line.startsWith(key) && (when == null || key.length() > when.length())) {
                        when = key;
                    }
                }
                open = when == null || answer(when, used, out);
            }
        } catch (IOException e) {
            System.out.println("connection lost: " + e);
        } finally {
            try {
                client.close();
            } catch (IOException e) {
            }
        }
    }

    /** Sends the next entry for when; false once the entry asked to close the connection. */
    private boolean answer(String when, Map<String, Integer> used, OutputStream out) throws IOException {
        List<List<byte[]>> entries = replies.get(when);
        if (entries == null) {
            return true;
        }
        Integer count = used.get(when);
        int next = count == null ? 0 : count.intValue();
        used.put(when, Integer.valueOf(next + 1));
        for (byte[] body : entries.get(Math.min(next, entries.size() - 1))) {
            if (body == CLOSE) {
                return false;
            }
            DataOutputStream data = new DataOutputStream(out);
            data.writeInt(body.length - 1);
            data.write(body);
            data.flush();
        }
        return true;
    }

    private static byte[] frame(List<String> tokens) throws IOException {
        if (tokens.size() == 1 && tokens.get(0).equals("close")) {
            return CLOSE;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(Integer.parseInt(tokens.get(0)));
        for (String token : tokens.subList(1, tokens.size())) {
            if (token.startsWith("\"")) {
                data.write(token.substring(1).getBytes("ISO-8859-1"));
            } else if (token.startsWith("i:")) {
                data.writeInt(Integer.parseInt(token.substring(2)));
            } else if (token.startsWith("b:")) {
                data.writeByte(Integer.parseInt(token.substring(2)));
            } else {
                throw new IOException("unknown payload part: " + token);
            }
        }
        return bytes.toByteArray();
    }

    /** Splits a script line at white space; a quoted text comes back with one leading quote. */
    private static List<String> tokenize(String line) {
        List<String> tokens = new ArrayList<String>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                StringBuilder text = new StringBuilder("\"");
                for (i++; i < line.length() && line.charAt(i) != '"'; i++) {
                    char t = line.charAt(i);
                    if (t == '\\' && i + 1 < line.length()) {
                        t = line.charAt(++i);
                        t = t == 't' ? '\t' : t == 'n' ? '\n' : t;
                    }
                    text.append(t);
                }
                tokens.add(text.toString());
                i++;
            } else {
                int end = i;
                while (end < line.length() && !Character.isWhitespace(line.charAt(end))) {
                    end++;
                }
                tokens.add(line.substring(i, end));
                i = end;
            }
        }
        return tokens;
    }
}
