/*
 * Stand-in for the host's message publisher of one queue.
 */
package kd.bos.mq;

public interface MessagePublisher {
  void publish(Object message);

  void close();
}
