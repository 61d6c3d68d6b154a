/*
 * Stand-in for the host's BOTP service factory. The stand-in holds no conversion rules, so the
 * rule reader it hands out has no caches to clear.
 */
package kd.bos.service.botp;

import kd.bos.service.botp.metadata.IBOTPMetadataReaderProxy;

public class BOTPServiceFactory {
  private static final IBOTPMetadataReaderProxy READER = new IBOTPMetadataReaderProxy() {
    @Override
    public void clearAllConvertRuleCache() {
    }

    @Override
    public void clearAllWriteBackRuleCache() {
    }
  };

  public static Object getSingletonService(Class<?> type) {
    return type == IBOTPMetadataReaderProxy.class ? READER : null;
  }
}
