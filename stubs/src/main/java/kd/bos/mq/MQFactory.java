/*
 * Stand-in for the host's message queue: a publisher of a region's queue adds the messages to that
 * queue in this process, where nothing in the project consumes them.
 */
package kd.bos.mq;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MQFactory {
  private static final MQFactory INSTANCE = new MQFactory();
  private final Map<String, Queue<Object>> queues = new ConcurrentHashMap<>();

  public static MQFactory get() {
    return INSTANCE;
  }

  public MessagePublisher createSimplePublisher(String region, String queue) {
    Queue<Object> q = queues.computeIfAbsent(region + "." + queue, k -> new ConcurrentLinkedQueue<>());
    return new MessagePublisher() {
      @Override
      public void publish(Object message) {
        q.add(message);
      }

      @Override
      public void close() {
      }
    };
  }
}
