/*
 * Stand-in for the host's kinds of files a pre-upgrade keeps for the final phase; stored by
 * ordinal.
 */
package kd.bos.metadata.upgrade.predata;

public enum PrepFileType {
  KSC, PERM, SCHDATA, PRT, DYN, KSIN, OTHER, DYM, APP
}
