package javax.microedition.sensor;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for JSR-256 SensorConnection (absent from MicroEmulator; the program only uses it when
 * the microedition.sensor.version property is set, which the emulator does not do).
 */
public interface SensorConnection extends Connection {

    Data[] getData(int bufferSize) throws IOException;
}
