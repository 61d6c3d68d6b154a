/*
 * Stand-in for the host's reader of conversion (BOTP) rules, of which the upgrade clears the caches.
 */
package kd.bos.service.botp.metadata;

public interface IBOTPMetadataReaderProxy {
  void clearAllConvertRuleCache();

  void clearAllWriteBackRuleCache();
}
