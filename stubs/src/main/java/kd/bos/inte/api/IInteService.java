/*
 * Stand-in for the host's internationalisation service.
 */
package kd.bos.inte.api;

public interface IInteService {
  Long getLastestMultiLangPackageInstallTime();
}
