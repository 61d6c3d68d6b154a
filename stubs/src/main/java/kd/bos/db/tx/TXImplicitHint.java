/*
 * Stand-in for the host's hint on implicit transactions of the statements up to its close; the
 * stand-in runs statements without a transaction of their own either way.
 */
package kd.bos.db.tx;

public class TXImplicitHint implements AutoCloseable {
  public static TXImplicitHint newHint(boolean implicit) {
    return new TXImplicitHint();
  }

  @Override
  public void close() {
  }
}
