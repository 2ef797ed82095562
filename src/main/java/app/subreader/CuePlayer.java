package app.subreader;

/**
 * Speaks cues for BackgroundPlayer. A player that can't tell whether it is busy is always available.
 */
public interface CuePlayer {
  void play(Subtitle.Cue cue);

  void stop();

  default boolean available() {
    return true;
  }
}
