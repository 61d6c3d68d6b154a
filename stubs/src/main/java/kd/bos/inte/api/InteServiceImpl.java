/*
 * Stand-in for the host's internationalisation service: this host installs no multilingual
 * packages, so the latest install time is 0.
 */
package kd.bos.inte.api;

public class InteServiceImpl implements IInteService {
  @Override
  public Long getLastestMultiLangPackageInstallTime() {
    return 0L;
  }
}
