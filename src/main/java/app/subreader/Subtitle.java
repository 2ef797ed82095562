package app.subreader;

import java.util.List;

/**
 * A stream's subtitle in one language. Cue times are in milliseconds of stream time.
 */
public class Subtitle {
  public String language;
  public List<Cue> cues;

  public static class Cue {
    public String text;
    public double timeIn;
    public double timeOut;
  }
}
