package vents.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataModelTest {
    
    /** The core temperature of largest size over the given number of updates. */
    private static float extreme(DataModel model, int updates) {
        // Starts at 0, so a run that never leaves 0 returns exactly 0.
        float extreme = 0;
        for (int i=0;i<updates;i++) {
            model.update();
            // Compares sizes but keeps the sign, so a cold extreme comes back negative.
            if (Math.abs(model.getCoreTemp()) > Math.abs(extreme)) {
                extreme = model.getCoreTemp();
            }
        }
        return extreme;
    }
    
    @Test
    public void heatPassesDuctsOffFansAndOpenVentsOnly() {
        DataModel model = new DataModel();
        // Rows far from the starting level, each fed by an active red fan at x=10.
        int[][] rows = {
            {2, 5, 1, 0, 1},    // off blue fan, duct, gap, duct
            {2, 6, 1},          // vent with walls left and right
            {2, 7, 1}           // vent with walls top and bottom
        };
        for (int r=0;r<rows.length;r++) {
            for (int i=0;i<rows[r].length;i++) {
                // Rows sit at y = 200, 210 and 220, away from the starting level and far enough
                // apart that no two rows touch.
                model.set(10+i,200+10*r,rows[r][i]);
            }
        }
        extreme(model,100);
        
        // The duct at x=12 warms through the off blue fan. The duct at x=14 lies beyond the empty
        // gap at x=13.
        assertTrue(model.temp(12,200) > 0);
        assertEquals(0, model.temp(14,200), 0);
        // The 6 at x=11 blocks the fan on its left and the duct on its right.
        assertEquals(0, model.temp(11,210), 0);
        assertEquals(0, model.temp(12,210), 0);
        assertTrue(model.temp(12,220) > 0);
    }
    
    @Test
    public void startingLevelLeavesRangeOnlyWhenAFanGroupIsSwitched() {
        assertTrue(Math.abs(extreme(new DataModel(), 3600)) <= 60);
        
        DataModel blueOff = new DataModel();
        blueOff.switchStuff(false);
        assertTrue(extreme(blueOff, 400) > 60);
        
        DataModel redOff = new DataModel();
        redOff.switchStuff(true);
        assertTrue(extreme(redOff, 400) < -60);
        
        // Turned vents close every path to the core.
        DataModel closed = new DataModel();
        // Every vent turns, so the 7s at x=36 and x=44 become 6s and the 6s become 7s. This blocks
        // all four paths to the core.
        closed.moveStuff();
        closed.switchStuff(false);
        assertEquals(0, extreme(closed, 400), 0);
    }
}
