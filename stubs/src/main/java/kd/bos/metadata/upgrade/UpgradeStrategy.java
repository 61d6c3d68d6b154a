/*
 * Stand-in for the host's upgrade strategy: how the metadata engine writes during an upgrade. In
 * JSON (a Host argument) a strategy names its class under "@class".
 */
package kd.bos.metadata.upgrade;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public interface UpgradeStrategy extends Serializable {
  UpgradeType getUpgradeType();
}
