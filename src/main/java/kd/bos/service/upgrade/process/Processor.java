/*
 * A single-method step contract: execute takes no arguments, so each implementation carries its
 * own context from construction.
 */
package kd.bos.service.upgrade.process;

public interface Processor {
    void execute();
}
