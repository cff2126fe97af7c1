package javax.microedition.sensor;

/**
 * Stand-in for JSR-256 Data (absent from MicroEmulator): one channel's values from a sensor.
 */
public interface Data {

    int[] getIntValues();
}
