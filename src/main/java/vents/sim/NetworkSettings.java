package vents.sim;

/**
 * Connection target for sendState. Interface fields are implicitly public, static and final.
 */
public interface NetworkSettings {

    String host = "sim-server.example";
    
    int port = 12345;
}
