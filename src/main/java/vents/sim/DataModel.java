package vents.sim;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The 400x300 grid of cell codes and temperatures. Codes: 0 empty (no air), 1 duct, 2/3 red fan
 * on/off, 4/5 blue fan on/off, 6 vent with walls left and right (passes air only up and down),
 * 7 vent with walls top and bottom (only left and right), 8 the core.
 */
public class DataModel {
    
    /**
     * Cells are indexed [x][y] with x in 0..399 and y in 0..299. get and sendState both rely on
     * these bounds.
     */
    private static final int WIDTH = 400;
    private static final int HEIGHT = 300;
    
    /** An active red fan holds this temperature, an active blue fan its negative. */
    private static final float FAN_TEMP = 1000000;
    
    /** Fraction of the difference exchanged with each neighbour per update. */
    private static final float FLOW = 0.2f;
    
    private int[][] codes = new int[WIDTH][HEIGHT];
    /**
     * All temperatures start at 0.
     */
    private float[][] temps = new float[WIDTH][HEIGHT];
    
    /**
     * Builds the starting level: a core at (40,35) with ducts to a red fan on the left and above
     * it and a blue fan on the right and below it, each path with an open vent halfway.
     */
    public DataModel() {
        int cx = 40;
        int cy = 35;
        for (int i=-8;i<=8;i++) {
            codes[cx+i][cy] = 1;
            codes[cx][cy+i] = 1;
        }
        codes[cx][cy] = 8;
        codes[cx-8][cy] = 2;
        codes[cx][cy-8] = 2;
        codes[cx+8][cy] = 4;
        codes[cx][cy+8] = 4;
        codes[cx-4][cy] = 7;
        codes[cx+4][cy] = 7;
        codes[cx][cy-4] = 6;
        codes[cx][cy+4] = 6;
    }
    
    /**
     * Anything off the grid reads as 0 (no air). Because of this, update never indexes temps
     * outside the grid.
     */
    public int get(int x, int y) {
        if ((x < 0) || (y < 0) || (x >= WIDTH) || (y >= HEIGHT)) {
            return 0;
        }
        return codes[x][y];
    }
    
    /**
     * There is no bounds check: x outside 0..399 or y outside 0..299 throws
     * ArrayIndexOutOfBoundsException.
     */
    public void set(int x, int y, int code) {
        codes[x][y] = code;
    }
    
    public float temp(int x, int y) {
        return temps[x][y];
    }
    
    /**
     * True when air passes from a cell with the given code in the direction (dx,dy): a vent's
     * walls block the two sides it is drawn with.
     */
    private boolean opens(int code, int dx, int dy) {
        if (code == 6) {
            return dx == 0;
        }
        if (code == 7) {
            return dy == 0;
        }
        return true;
    }
    
    /**
     * One step of heat flow over the whole grid, computed from the previous step's values.
     */
    public void update() {
        // A fresh array, so every cell is computed from the old values and the scan order cannot
        // change the result.
        float[][] next = new float[WIDTH][HEIGHT];
        int[][] dirs = {{-1,0},{1,0},{0,-1},{0,1}};
        for (int x=0;x<WIDTH;x++) {
            for (int y=0;y<HEIGHT;y++) {
                int code = codes[x][y];
                // An empty cell gets 0 in next, so a cell set to code 0 loses its heat on the next
                // update.
                if (code == 0) {
                    continue;
                }
                // Active fans are fixed sources that ignore their neighbours. Off fans (3, 5) fall
                // through and conduct like ducts.
                if (code == 2) {
                    next[x][y] = FAN_TEMP;
                    continue;
                }
                if (code == 4) {
                    next[x][y] = -FAN_TEMP;
                    continue;
                }
                float t = temps[x][y];
                for (int[] d : dirs) {
                    int n = get(x+d[0],y+d[1]);
                    // Both cells must let air through along this axis, so the exchange is
                    // symmetric. For example, a duct beside a 6 exchanges nothing to the left or
                    // right, in either direction.
                    if ((n != 0) && opens(code,d[0],d[1]) && opens(n,d[0],d[1])) {
                        // Example: at 0 beside a neighbour at 100, the cell gains 20 per update.
                        // With four open neighbours it keeps 0.2 of its old value plus 0.2 of each
                        // neighbour's.
                        t += FLOW * (temps[x+d[0]][y+d[1]] - temps[x][y]);
                    }
                }
                next[x][y] = t;
            }
        }
        temps = next;
    }
    
    /**
     * Swaps every red fan (true) or every blue fan (false) between on and off.
     */
    public void switchStuff(boolean red) {
        swap(red ? 2 : 4, red ? 3 : 5);
    }
    
    /**
     * Turns every vent between its two directions.
     */
    public void moveStuff() {
        swap(6,7);
    }
    
    /**
     * The else-if makes sure a cell just changed to b is not turned back to a.
     */
    private void swap(int a, int b) {
        for (int x=0;x<WIDTH;x++) {
            for (int y=0;y<HEIGHT;y++) {
                if (codes[x][y] == a) {
                    codes[x][y] = b;
                } else if (codes[x][y] == b) {
                    codes[x][y] = a;
                }
            }
        }
    }
    
    /**
     * The core's temperature / 4000, the unit of the crash check (beyond +/-60).
     */
    public float getCoreTemp() {
        // Returns the first core found, scanning x then y, or 0 when there is no core.
        for (int x=0;x<WIDTH;x++) {
            for (int y=0;y<HEIGHT;y++) {
                if (codes[x][y] == 8) {
                    // Example: 240000 gives 60, the edge of the crash range.
                    return temps[x][y] / 4000.0f;
                }
            }
        }
        return 0;
    }
    
    /**
     * Writes the grid size, then row by row each cell's code and temperature.
     */
    public void sendState(DataOutputStream out) throws IOException {
        // A 4-byte header, then 5 bytes per cell with y as the outer loop, 600004 bytes in all.
        // Cell (x,y) sits at 4 + (y*400+x)*5.
        out.writeShort(WIDTH);
        out.writeShort(HEIGHT);
        for (int y=0;y<HEIGHT;y++) {
            for (int x=0;x<WIDTH;x++) {
                out.writeByte(codes[x][y]);
                out.writeFloat(temps[x][y]);
            }
        }
        out.flush();
    }
}
