/*
 * Runs a Swing view of a 400 by 300 cell grid held in a DataModel, showing a 40 by 30 cell window
 * (20 pixels per cell) whose top-left cell is xp, yp. The no-argument constructor starts
 * UpdateThread, which repaints from its own thread. Each roughly one-second loop of that thread
 * advances the model twenty steps and lowers the clock by one. The DataModel constructor builds
 * the same window without starting that thread. Mouse handlers toggle cell values, trigger model
 * actions through three top-right circles, and pan the view. Once the model's core temperature
 * magnitude exceeds 60, sendState marks the panel crashed and sends the model state to a server,
 * and paint switches to showing the lines it returns.
 */
package vents.sim;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Socket;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class MainClass extends JPanel implements MouseListener, MouseMotionListener {
    
    /**
     * Grid coordinates of the cell shown at the panel's top-left corner; panning changes them with
     * no bounds, and paint skips any visible cell that falls outside the grid.
     */
    private int xp = 20;
    private int yp = 20;
    
    /**
     * Grid cell under the last plain left-button press, computed from xp, yp and the pixel
     * position divided by 20.
     */
    private int mx,my;
    
    /** Determines whether the game is running (for the update thread) */
    private boolean gameOn = true;
    
    /**
     * Remaining seconds shown as MM:SS; both constructors replace it with 60 to 179, and
     * UpdateThread lowers it by one per loop down to 0, where input stops and the completion
     * banner blinks.
     */
    private int time = 360;        
    
    /**
     * True while a non-left button, or left with meta, is held; only then does dragging pan the
     * view.
     */
    private boolean mouse2 = false;
    
    DataModel data;
    
    /** Last mouse press */
    private int lastx,lasty;    
    
    /**
     * Frame counter for blinking, advanced by paint while crashed or after time runs out; even
     * values show the banner, and in the crash view every third value reveals one more message
     * line.
     */
    private int flash;
    
    /**
     * Set once by sendState and never cleared; from then on paint draws only the crash view and
     * the mouse handlers return early.
     */
    private boolean crashed = false;
    
    /**
     * Set by the network thread after messages holds the lines to show; volatile so the painting
     * thread sees the change.
     */
    volatile boolean read = false;
    
    /**
     * Builds the same window around a supplied model but starts no UpdateThread, so the model and
     * clock do not advance on their own. The icon path is relative to this class's package because
     * Class.getResourceAsStream resolves non-absolute names that way.
     */
    public MainClass(DataModel model) {
        JFrame f = new JFrame("AIR-TRACE 10000");
        this.data = model;
        
        // Math.random is below 1, so this yields 60 to 179 seconds, shown as 01:00 to 02:59.
        time = 60+(int)(Math.random()*120);
        
        try {
            System.out.println("Loading Icon");
            InputStream input = MainClass.class.getResourceAsStream("data/aircon_icon_32.gif");
            System.out.println(input);
            // A missing resource gives a null stream, which makes ImageIO.read throw; the catch
            // leaves the default icon in place.
            f.setIconImage(ImageIO.read(input));
        } catch (Throwable e) {
            System.out.println("Unable to load icon");
        }
        
        setPreferredSize(new Dimension(800,600));
        
        // Window reaction
        f.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        addMouseListener(this);
        addMouseMotionListener(this);
        f.setContentPane(this);
        f.setResizable(false);
        f.pack();
        f.setVisible(true);
    }
    
    /**
     * Create a new game, and set it running
     */
    public MainClass() {
        JFrame f = new JFrame("AIR-TRACE 10000");
        this.data = new DataModel();
        
        time = 60+(int)(Math.random()*120);
        
        try {
            // Resolved through the class loader, so the path is taken from the classpath root
            // rather than from this package.
            InputStream input = MainClass.class.getClassLoader().getResourceAsStream("res/aircon_icon_32.gif");
            f.setIconImage(ImageIO.read(input));
        } catch (Throwable e) {
            System.out.println("Unable to load icon");
        }
        
        setPreferredSize(new Dimension(800,600));
        
        // Window reaction
        f.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Exits the JVM explicitly because UpdateThread is not a daemon and would
                // otherwise keep the process running after the window closes.
                System.exit(0);
            }
        });
        addMouseListener(this);
        addMouseMotionListener(this);
        f.setContentPane(this);
        f.setResizable(false);
        f.pack();
        f.setVisible(true);
        
        // create a new thread for the simulation and repaint loop
        UpdateThread thread = new UpdateThread(this);
        // From here on, the model and time are changed on this thread while paint and the mouse
        // handlers run on the Swing event thread.
        thread.start();        
    }
    
    /**
     * Reports whether a grid cell exists and holds a non-zero value; coordinates outside 0..399 by
     * 0..299 count as absent, so border lines are also drawn along the grid's outer edge.
     */
    public boolean present(int tx, int ty) {
        if ((tx < 0) || (ty < 0) || (tx >= 400) || (ty >= 300)) {
            return false;
        }
        
        return data.get(tx,ty) != 0;
    }
        
    /**
     * Number of message lines currently revealed in the crash view; it grows every third flash and
     * is capped at messages.length.
     */
    int line = 0;
    
    /**
     * Draws one frame: the crash view if crashed, otherwise the visible cells in two passes, then
     * the control circles, clock, header and, when time is 0, the blinking completion banner.
     */
    public void paint(Graphics grf) {
        Graphics2D g = (Graphics2D) grf;
        g.setColor(Color.black);
        
        if (crashed) {
            // The first paint after a crash draws nothing and only advances flash, leaving the
            // previous frame on screen for one cycle.
            if (flash == 0) {
                g.setColor(Color.white);
                flash++;
                return;
            }
        }
        
        // fill the whole display
        g.fillRect(0,0,800,600);        
        
        if (crashed) {
            if (read) {
                g.setColor(Color.white);
                g.setFont(g.getFont().deriveFont(Font.BOLD | Font.ITALIC, 20.0f));
                for (int i=0;i<line;i++) {
                    g.drawString("# "+messages[i], 10,590 - (line*25) + i*25);
                }
                
                // Tested before flash is incremented below, so a line is added on every third
                // painted frame; the cap keeps line from running past the array.
                if (flash % 3 == 0) {
                    line++;
                    if (line > messages.length-1) {
                        line = messages.length;
                    }
                }
            }
            
            flash++;
            
            if (flash % 2 == 0) {
                g.setColor(Color.yellow);
                g.setFont(g.getFont().deriveFont(Font.BOLD | Font.ITALIC, 30.0f));
                String dis = "SYSTEM CRASH - CORE DUMPED";
                g.drawString(dis, (800 - g.getFontMetrics().stringWidth(dis)) / 2, 40);
            }
            
            return;
        }
        
        // First pass: fans, temperature shading, the two valve kinds and cores, plus a green
        // border on every side that faces an empty or off-grid cell.
        for (int xs=0;xs<40;xs++) {
            for (int ys=0;ys<30;ys++) {
                int tx = xs + xp;
                int ty = ys + yp;
                
                if ((tx < 0) || (ty < 0) || (tx > 399) || (ty > 299)) {
                    continue;
                }
                
                int entity = data.get(tx,ty);
                if (entity != 0) {
                    // Values 2 and 4 draw bright fans, 3 and 5 the same fans darkened; a left
                    // click on the cell swaps within each pair.
                    if ((entity == 2) || (entity == 3)) {
                        drawFan(g, xs*20,ys*20, Color.red,Color.black, entity == 2);
                    } else if ((entity == 4) || (entity == 5)) {
                        drawFan(g, xs*20,ys*20, Color.blue,Color.black, entity == 4);
                    } else if (data.temp(tx,ty) != 0) {
                        int val = (int) data.temp(tx,ty);
                        val /= 500;
                        if (val > 250) {
                            val = 250;
                        }
                        if (val < -250) {
                            val = -220;
                        }
                        if (data.temp(tx,ty) > 0) {
                            g.setColor(new Color(val,0,0));
                            g.fillRect(xs*20, ys*20, 20,20);
                        }
                        if (data.temp(tx,ty) < 0) {
                            g.setColor(new Color(0,0,-val));
                            g.fillRect(xs*20, ys*20, 20,20);
                        }                        
                    }
                    if (entity == 6) {
                        drawHori(g, xs*20, ys*20);
                    }
                    if (entity == 7) {
                        drawVert(g, xs*20,ys*20);
                    }
                    
                    if (entity == 8) {
                        // Temperature is divided by 4000 here and again by 5 inside drawCore
                        // before it becomes the label.
                        drawCore(g, xs*20,ys*20,data.temp(tx,ty) / 4000.0f);
                    }
                    g.setColor(Color.green.darker());
                    if (!present(tx-1,ty)) {
                        g.drawLine(xs*20,ys*20,xs*20,(ys*20)+20);
                    }
                    if (!present(tx+1,ty)) {
                        g.drawLine((xs*20)+20,ys*20,(xs*20)+20,(ys*20)+20);
                    }
                    if (!present(tx,ty-1)) {
                        g.drawLine((xs*20),ys*20,(xs*20)+20,(ys*20));
                    }
                    if (!present(tx,ty+1)) {
                        g.drawLine((xs*20),(ys*20)+20,(xs*20)+20,(ys*20)+20);
                    }
                }
            }
        }
        
        // Second pass redraws only cores, so their labels, which spill above and beside the cell,
        // are not covered by neighbouring cells that the first pass painted afterwards.
        for (int xs=0;xs<40;xs++) {
            for (int ys=0;ys<30;ys++) {
                int tx = xs + xp;
                int ty = ys + yp;
                
                if ((tx < 0) || (ty < 0) || (tx > 399) || (ty > 299)) {
                    continue;
                }
                
                int entity = data.get(tx,ty);
                if (entity != 0) {
                    if (entity == 8) {
                        drawCore(g, xs*20,ys*20,data.temp(tx,ty) / 4000.0f);
                    }
                }
            }
        }

        // These three 20-pixel circles are the buttons tested in mousePressed: red at x 780, blue
        // at 760, yellow at 740.
        g.setColor(Color.red);
        g.fillOval(780,0,20,20);
        g.setColor(Color.blue);
        g.fillOval(760,0,20,20);
        g.setColor(Color.yellow);
        g.fillOval(740,0,20,20);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        g.setFont(g.getFont().deriveFont(Font.BOLD | Font.ITALIC, 30.0f));
        
        String dis;
        // Seconds to MM:SS, e.g. 125 becomes 02:05, right-aligned 5 pixels from the panel's right
        // edge.
        dis = twochar(time / 60)+":"+twochar(time % 60);
        int dst = g.getFontMetrics().stringWidth(dis);
        g.setColor(Color.red);
        g.drawString(dis, 795-dst, 595);
        
        g.setColor(Color.white);
        g.setFont(g.getFont().deriveFont(Font.BOLD | Font.ITALIC, 15.0f));
        g.drawString("[ Operating Temp +/- 12  ]",10,15);
        int l = g.getFontMetrics().stringWidth("[ Operating Temp +/- 12");
        g.setFont(g.getFont().deriveFont(Font.BOLD | Font.ITALIC, 7.0f));
        // A small raised o placed right after the number serves as a degree sign.
        g.drawString("o",10+l,7);
        
        // The banner blinks on even flash values; the grey box is centred on the text with 10
        // pixels to spare on each side.
        if (time == 0) {
            flash++;
            if (flash % 2 == 0) {
                g.setFont(g.getFont().deriveFont(Font.BOLD | Font.ITALIC, 30.0f));
                String display = "[Simulation Time Completed]";
                g.setColor(Color.GRAY);
                g.fillRect((780 - g.getFontMetrics().stringWidth(display)) / 2, 270, 20+g.getFontMetrics().stringWidth(display), 45);
                g.setColor(Color.red);
                g.drawString(display, (800 - g.getFontMetrics().stringWidth(display)) / 2, 300);
            }
        }
    }
    
    /**
     * Move the items in the game universe
     */
    public void logic() {
        // Called twenty times per UpdateThread loop, ten before each repaint.
        data.update();
    }
    
    /**
     * Zero-pads single digits only, so 7 gives 07 and 42 stays 42.
     */
    public String twochar(int value) {
        if (value < 10) {
            return "0"+value;
        }
        return Integer.toString(value);
    }
    
    /**
     * Draws value 6 as green bars down the left and right edges with a small ring in the centre;
     * drawVert draws value 7 the same way rotated, with bars on top and bottom.
     */
    public void drawHori(Graphics2D g, int x, int y) {
        g.setColor(Color.green);
        g.fillRect(x,y,3,20);
        g.fillRect(x+17,y,3,20);
        g.drawOval(x+7,y+7,6,6);
    }
    
    public void drawVert(Graphics2D g, int x, int y) {
        g.setColor(Color.green);
        g.fillRect(x,y,20,3);
        g.fillRect(x,y+17,20,3);
        g.drawOval(x+7,y+7,6,6);        
    }
    
    /**
     * The label is the scaled temperature truncated to an int and divided by 5, e.g. 37.9 gives 37
     * and prints 7.4; it is centred on x+8 with its baseline at the cell top, so it sits in the
     * row above.
     */
    public void drawCore(Graphics2D g, int x, int y, float temp) {
        g.setColor(Color.yellow);
        g.setFont(g.getFont().deriveFont(Font.BOLD));        
        String dp = Float.toString((int) temp / 5.0f);
        int width = g.getFontMetrics().stringWidth(dp);
        
        g.drawString(dp, x+8 - (width/2),y);
        
        g.fillRect(x+2,y+2,16,16);
        g.setColor(Color.yellow.darker());
        g.drawRect(x+2,y+2,16,16);        
    }
    
    /**
     * Draws four overlapping rings around the cell centre, masks their middle with an ellipse in
     * back, then adds a small hub; inactive fans use fore darkened twice. The translate is undone
     * at the end so later drawing uses panel coordinates again.
     */
    public void drawFan(Graphics2D g, int x, int y, Color fore, Color back, boolean active) {
        g.translate(x+10,y+10);
        
        g.setColor(fore);
        if (!active) {
            g.setColor(fore.darker().darker());
        }
        g.drawOval(-10,-5,10,10);
        g.drawOval(0,-5,10,10);
        g.drawOval(-5,-10,10,10);
        g.drawOval(-5,0,10,10);
        
        g.setColor(back);
        g.fillOval(-7,-4,16,8);
        
        g.setColor(fore);
        if (!active) {
            g.setColor(fore.darker().darker());
        }
        g.fillOval(-3,-3,7,6);
        
        g.translate(-(x+10),-(y+10));
    }
        
    /**
     * The entry point into the game
     * 
     * @param args The arguments passed to the game
     */
    public static void main(String[] args) {
        new MainClass();
    }

    /**
     * @see java.awt.event.MouseMotionListener
     */
    public void mouseMoved(MouseEvent e) {
    }

    /**
     * On mouse press start an action
     * 
     * @see java.awt.event.MouseListener
     */
    public void mousePressed(MouseEvent e) {
        // Input is ignored after a crash or once the clock reaches 0.
        if (crashed) {
            return;
        }
        if (time == 0) {
            return;
        }        
        
        lastx = e.getX();
        lasty = e.getY();
        
        // Plain left presses act on the model; any other button, or left with meta held, starts
        // panning instead.
        if ((e.getButton() == MouseEvent.BUTTON1) && ((e.getModifiersEx() & MouseEvent.META_DOWN_MASK) == 0)) {
            // Circle hits are tested as rectangles reaching to the right edge, so the else chain
            // decides: x 790 matches only red although it is also past 760. The press then still
            // falls through to the cell toggle below.
            if ((e.getX() >= 780) && (e.getY() <= 20)) {
                data.switchStuff(true);
            } else if ((e.getX() >= 760) && (e.getY() <= 20)) {
                data.switchStuff(false);
            } else if ((e.getX() >= 740) && (e.getY() <= 20)) {
                data.moveStuff();
            }
            
            // Pixel to grid cell, e.g. x 130 with xp 20 gives cell 26.
            mx = xp + (e.getX() / 20);
            my = yp + (e.getY() / 20);
            
            int entity = data.get(mx,my);
            
            if (entity == 2) {
                data.set(mx,my,3);
            } else if (entity == 3) {
                data.set(mx,my,2);
            }
            
            if (entity == 4) {
                data.set(mx,my,5);
            } else if (entity == 5) {
                data.set(mx,my,4);
            }
            
            if (entity == 7) {
                data.set(mx,my,6);
            } else if (entity == 6) {
                data.set(mx,my,7);
            }
            
            repaint(0);
        } else {
            System.out.println("MOUSE2");
            mouse2 = true;
        }
    }

    /**
     * @see java.awt.event.MouseListener
     */
    public void mouseReleased(MouseEvent e) {
        System.out.println("NO MOUSE2");
        // Any button release ends panning.
        mouse2 = false;
    }

    /**
     * @see java.awt.event.MouseMotionListener
     */
    public void mouseDragged(MouseEvent e) {
        if (crashed) {
            return;
        }
        if (time == 0) {
            return;
        }
        
        if (!mouse2) {
            return;
        }
        
        System.out.println("DRAGGING");
        
        // The view moves in whole cells only once the pointer is more than 20 pixels from the last
        // anchor; e.g. dx 45 shifts xp by 2 and re-anchors at the current x, dropping the 5-pixel
        // remainder. Dragging right lowers xp, so the grid follows the pointer.
        int dx = e.getX() - lastx;
        int dy = e.getY() - lasty;
        if (Math.abs(dx) > 20) {
            lastx = e.getX();
            xp -= dx / 20;
        }
        if (Math.abs(dy) > 20) {
            lasty = e.getY();
            yp -= dy / 20;
        }
        
        repaint(0);
    }

    /**
     * @see java.awt.event.MouseListener
     */
    public void mouseEntered(MouseEvent e) {
    }

    /**
     * @see java.awt.event.MouseListener
     */
    public void mouseExited(MouseEvent e) {
    }

    /**
     * @see java.awt.event.MouseListener
     */
    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Non-daemon loop that drives the simulation from its own thread for as long as gameOn stays
     * true.
     */
    private static class UpdateThread extends Thread {
        private final MainClass panel;
	
        public void run() {
            // Each pass takes about one second: two half-second sleeps, each followed by ten model
            // steps and a repaint, with the clock lowered once in the second half.
            while (panel.gameOn) {
                try {
                    Thread.sleep(500);
                }catch (Exception e) {}
                
                for (int i=0;i<10;i++) {
                    panel.logic();
                }                
                panel.repaint(0);
                
                try {
                    Thread.sleep(500);
                }catch (Exception e) {}
                
                for (int i=0;i<10;i++) {
                    panel.logic();
                }                
                // The clock stops at 0, but the model keeps advancing.
                panel.time--;
                if (panel.time < 0) {
                    panel.time = 0;
                }
                panel.repaint(0);
                
                // Checked on every pass; after the first call sendState returns at once because
                // crashed is already set.
                if (Math.abs(panel.data.getCoreTemp()) > 60) {
                    panel.sendState();
                }
            }
        }

        public UpdateThread(MainClass c) {
            panel = c;
            this.setDaemon(false);
        }
    }
    
    /**
     * Lines for the crash view; the network thread replaces the whole array with the server's
     * reply or an error text, and volatile makes the new array visible to paint.
     */
    volatile String[] messages = new String[] {
        "This message is only shown",
        "if you're a test engineer"
    };
    
    private boolean sentState = false;
    
    /**
     * Sets crashed before starting the thread, so later calls return early and only one connection
     * is made. The thread writes the model state to data.dat and then to the socket, reads a short
     * line count and that many UTF strings, and only then sets read; a zero count leaves messages
     * as it was and read false.
     */
    private void sendState() {
        if (crashed) {
            return;
        }
        
        crashed = true;
        
        Thread t = new Thread() {
            public void run() {            
                try (Socket s = new Socket(NetworkSettings.host,NetworkSettings.port)) {
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            
                    try (DataOutputStream test = new DataOutputStream(new FileOutputStream("data.dat"))) {
                        data.sendState(test);
                    }
            
                    data.sendState(out);
            
                    int lines = in.readShort();
                    System.out.println(lines+" lines from server");
                    if (lines != 0) {
                        messages = new String[lines];
                        for (int i=0;i<messages.length;i++) {
                            messages[i] = in.readUTF();
                            System.out.println(messages[i]);
                        }
                        read = true;
                    } else {
                        System.out.println("Invalid data");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("Unable to connect to the remote world at "+NetworkSettings.host+","+NetworkSettings.port);
                    
                    // Any exception, including a failed connection or a reply that ends early,
                    // shows this fixed text instead.
                    messages = new String[] {
                        "Error: Connection refused 634",
                        "",
                        "Shutdown."                        
                    };
                    read = true;
                }
            }
        };
        t.start();
    }
}
