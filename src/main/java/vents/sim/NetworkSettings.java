/*
 * Supplies the simulation server address from system properties, with defaults.
 */
package vents.sim;

public interface NetworkSettings {

    String host = System.getProperty("sim.host", "sim-server.example");
    
    int port = Integer.getInteger("sim.port", 12345);
}
