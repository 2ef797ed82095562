package app.subreader.example;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: mvn -q test -Dtest=Example -Dcalls=example/local.txt (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  @Test
  public void replay() throws Exception {
    new Host(true).runAll(Files.readAllLines(Paths.get(System.getProperty("calls"))));
  }
}
