package com.galravo.ProtoEngine.runner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: launches MainActivity and plays the calls file named by -Dcalls, one call a line.
 * Run by name: mvn -q test -Dtest=StartApp -Dcalls=FILE [-Dsecure=true for a secure lock screen]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean is true only for -Dsecure=true; the lines run in file order, each
        // call waiting for its first answer.
        App app = App.start(Boolean.getBoolean("secure"));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            app.run(line);
        }
    }
}
