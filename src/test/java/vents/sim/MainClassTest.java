/*
 * The tests drive MainClass through its own window with mouse events and check the effects on a
 * DataModel, on painted pixels, on private fields read by reflection and on the crash report
 * exchanged over a loopback socket. Tests that pass their own model keep it and read cells
 * directly; the others reach the game's model through its data field. The helpers assume 20-pixel
 * tiles and a view whose left and top tile is 20.
 */
package vents.sim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The player's jobs through the window: real mouse events dispatched to the panel, which sees
 * the starting level's red fans at (32,35) and (40,27), blue fans at (48,35) and (40,43).
 */
public class MainClassTest {
    
    static {
        // Sets up MouseEvent before any window opens: that set-up takes the AWT lock, which the X
        // event thread of an open window may hold while it waits for the same set-up.
        MouseEvent.getMouseModifiersText(0);
    }
    
    private static void mouse(MainClass game, int id, int x, int y, int button) {
        // Component.dispatchEvent runs the listeners on the calling thread rather than queueing
        // the event, so each test can check the model right after the call.
        game.dispatchEvent(new MouseEvent(game, id, 0, 0, x, y, 1, false, button));
    }
    
    /** A left click on the tile (tx,ty) while the view starts at tile (20,20). */
    private static void click(MainClass game, int tx, int ty) {
        // Aims at the tile's centre: tile (32,35) becomes pixel ((32-20)*20+10, (35-20)*20+10) =
        // (250,310).
        mouse(game, MouseEvent.MOUSE_PRESSED, (tx-20)*20+10, (ty-20)*20+10, MouseEvent.BUTTON1);
    }
    
    private static BufferedImage paint(MainClass game) {
        // Matches the panel's 800x600 size, so every pixel the game paints is caught.
        BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        game.paint(image.createGraphics());
        return image;
    }
    
    @Test
    public void startOpensTheWindowAndSimulates() throws Exception {
        MainClass game = new MainClass();
        JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(game);
        assertEquals("AIR-TRACE 10000", frame.getTitle());
        assertNotNull(frame.getIconImage());
        assertEquals(800, game.getWidth());
        assertEquals(600, game.getHeight());
        
        // Gives the game time to run updates, so heat spreads from the fans into the ducts beside
        // them before the frame is painted.
        Thread.sleep(1500);
        BufferedImage image = paint(game);
        // Pixel (270,310) is tile (20+270/20, 20+310/20) = (33,35), the duct next to the red fan
        // at (32,35); pixel (550,310) is tile (47,35), next to the blue fan at (48,35).
        Color besideRed = new Color(image.getRGB(270, 310));
        Color besideBlue = new Color(image.getRGB(550, 310));
        assertTrue(besideRed.getRed() > 0 && besideRed.getBlue() == 0);
        assertTrue(besideBlue.getBlue() > 0 && besideBlue.getRed() == 0);
    }
    
    @Test
    public void clickSwitchesFansAndTurnsVentsOnly() {
        DataModel model = new DataModel();
        MainClass game = new MainClass(model);
        assertNotNull(((JFrame) SwingUtilities.getWindowAncestor(game)).getIconImage());
        // Each pair is the code before and after one click: fans toggle on and off, vents turn,
        // and the duct and the core stay unchanged. Tiles (21..28,22) lie clear of the starting
        // level.
        int[][] swaps = {{2,3},{3,2},{4,5},{5,4},{6,7},{7,6},{1,1},{8,8}};
        for (int i=0;i<swaps.length;i++) {
            model.set(21+i,22,swaps[i][0]);
            click(game,21+i,22);
            assertEquals(swaps[i][1], model.get(21+i,22));
        }
    }
    
    @Test
    public void buttonsSwitchEachGroup() {
        DataModel model = new DataModel();
        MainClass game = new MainClass(model);
        // The button at x=790 toggles only the red fans, so the blue fan at (48,35) still reads 4.
        mouse(game, MouseEvent.MOUSE_PRESSED, 790, 10, MouseEvent.BUTTON1);
        assertEquals(3, model.get(32,35));
        assertEquals(3, model.get(40,27));
        assertEquals(4, model.get(48,35));
        
        mouse(game, MouseEvent.MOUSE_PRESSED, 770, 10, MouseEvent.BUTTON1);
        assertEquals(5, model.get(48,35));
        assertEquals(5, model.get(40,43));
        assertEquals(3, model.get(32,35));
        
        // The vent at (36,35) started as 7 and the one at (40,31) as 6, so one press turns each
        // one.
        mouse(game, MouseEvent.MOUSE_PRESSED, 750, 10, MouseEvent.BUTTON1);
        assertEquals(6, model.get(36,35));
        assertEquals(7, model.get(40,31));
    }
    
    @Test
    public void dragScrollsTheViewPastTheGridEdge() {
        DataModel model = new DataModel();
        MainClass game = new MainClass(model);
        // 45 px to the left moves the view two tiles right.
        mouse(game, MouseEvent.MOUSE_PRESSED, 400, 300, MouseEvent.BUTTON3);
        mouse(game, MouseEvent.MOUSE_DRAGGED, 355, 300, MouseEvent.BUTTON3);
        mouse(game, MouseEvent.MOUSE_RELEASED, 355, 300, MouseEvent.BUTTON3);
        // With the view now starting at tile 22, tile 22's pixel 50 lands on tile 22+50/20 = 24.
        model.set(24,22,2);
        click(game,22,22);
        assertEquals(3, model.get(24,22));
        
        // 790 px to the right leaves the view at x=-17: a click on the first column, off the
        // grid, changes nothing, one on the 18th lands on x=0.
        mouse(game, MouseEvent.MOUSE_PRESSED, 0, 300, MouseEvent.BUTTON2);
        mouse(game, MouseEvent.MOUSE_DRAGGED, 790, 300, MouseEvent.BUTTON2);
        mouse(game, MouseEvent.MOUSE_RELEASED, 790, 300, MouseEvent.BUTTON2);
        click(game,20,22);
        model.set(0,22,2);
        // Pixel (37-20)*20+10 = 350 gives -17 + 350/20 = 0.
        click(game,37,22);
        assertEquals(3, model.get(0,22));
        // getRGB fills in the alpha byte, so the mask compares only the colour; black shows that
        // off-grid tiles get nothing painted.
        assertEquals(0, paint(game).getRGB(10,50) & 0xffffff);
    }
    
    @Test
    public void timeCompletedIgnoresClicksAndDrags() throws Exception {
        DataModel model = new DataModel();
        MainClass game = new MainClass(model);
        Field time = MainClass.class.getDeclaredField("time");
        time.setAccessible(true);
        // A time of 0 marks the game as completed, which should stop every click and drag from
        // reaching the model or the view.
        time.setInt(game,0);
        
        click(game,32,35);
        assertEquals(2, model.get(32,35));
        mouse(game, MouseEvent.MOUSE_PRESSED, 400, 300, MouseEvent.BUTTON3);
        mouse(game, MouseEvent.MOUSE_DRAGGED, 100, 100, MouseEvent.BUTTON3);
        Field xp = MainClass.class.getDeclaredField("xp");
        xp.setAccessible(true);
        // A 300-pixel drag would move the view by many tiles, so an unchanged 20 shows the drag
        // was ignored.
        assertEquals(20, xp.getInt(game));
    }
    
    /** Waits until the crash screen has its lines, from the remote world or the error. */
    private static void waitForCrashLines(MainClass game) throws InterruptedException {
        // Up to 60 polls of 500 ms, about 30 seconds, the same span as the server's accept
        // timeout.
        for (int i=0;(i<60) && !game.read;i++) {
            Thread.sleep(500);
        }
        assertTrue(game.read);
    }
    
    @Test
    public void crashSendsTheStateAndShowsTheReply() throws Exception {
        // The listener must exist before the game is built, or the game's crash connection would
        // be refused.
        try (ServerSocket server = new ServerSocket(NetworkSettings.port, 50, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(30000);
            // Removing the old file means the comparison below sees only what this run wrote.
            Files.deleteIfExists(Paths.get("data.dat"));
            MainClass game = new MainClass();
            // Without the blue fans the red heat drives the core past +60, which triggers the
            // crash report.
            game.data.switchStuff(false);
            
            try (Socket s = server.accept()) {
                // Two shorts take 4 bytes, and each of the 400*300 cells takes 5 (a code byte and
                // a float), so 600,004 bytes in all.
                byte[] state = new byte[4 + 400*300*5];
                new DataInputStream(s.getInputStream()).readFully(state);
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                out.writeShort(2);
                out.writeUTF("Core too hot");
                out.writeUTF("Shutdown.");
                out.flush();
                waitForCrashLines(game);
                
                assertArrayEquals(new String[] {"Core too hot", "Shutdown."}, game.messages);
                assertArrayEquals(state, Files.readAllBytes(Paths.get("data.dat")));
                ByteBuffer cells = ByteBuffer.wrap(state);
                assertEquals(400, cells.getShort());
                assertEquals(300, cells.getShort());
                // The core at (40,35), past the crash limit of 60 * 4000.
                cells.position(4 + (35*400 + 40)*5);
                // The offset is 4 + (35*400 + 40)*5 = 70,204, the first byte of the core's record.
                assertEquals(8, cells.get());
                assertTrue(cells.getFloat() > 60 * 4000);
            }
        }
    }
    
    @Test
    public void crashWithoutTheRemoteWorldShowsTheErrorLines() throws Exception {
        MainClass game = new MainClass();
        // With the red fans off the core cools past -60; no listener is set up, so the game has to
        // fall back to its error lines.
        game.data.switchStuff(true);
        waitForCrashLines(game);
        assertEquals("Error: Connection refused 634", game.messages[0]);
        assertEquals("Shutdown.", game.messages[2]);
    }
}
