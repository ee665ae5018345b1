/*
 * A plain stand-in for the remote world that the game's crash report is sent to: it is not the
 * real server. Run it as `java stubs/SimServer.java [port]` (default 12345). It serves one
 * connection after another on loopback, reads one state as DataModel.sendState writes it and
 * answers a short count and that many UTF lines computed from that state.
 */

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SimServer {
    
    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 12345;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Remote world stand-in on "+server.getLocalSocketAddress());
        while (true) {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                
                int width = in.readShort();
                int height = in.readShort();
                float core = 0;
                int red = 0;
                int blue = 0;
                for (int i=0;i<width*height;i++) {
                    int code = in.readByte();
                    float temp = in.readFloat();
                    if (code == 8) {
                        core = temp;
                    } else if (code == 2) {
                        red++;
                    } else if (code == 4) {
                        blue++;
                    }
                }
                
                // The core's temperature as the game shows it above the core.
                String[] lines = {
                    "Core temperature "+((int) (core / 4000.0f) / 5.0f),
                    "Red fans on: "+red,
                    "Blue fans on: "+blue,
                    "Shutdown."
                };
                out.writeShort(lines.length);
                for (String line : lines) {
                    out.writeUTF(line);
                }
                out.flush();
                System.out.println("Answered "+s.getRemoteSocketAddress()+": "+String.join(" / ", lines));
            } catch (IOException e) {
                System.out.println("Dropped a connection: "+e);
            }
        }
    }
}
