/*
 * Receives one asynchronous outcome, either a value or an error.
 */
package app.subreader;

public interface AsyncListener<T, E> {
  void onValue(T value);

  void onError(E error);
}
