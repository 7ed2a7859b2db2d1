/*
 * Unit of work with a needsInstall query and a run step that may throw any Throwable.
 */
package task;

public interface Task {

    boolean needsInstall();

    void run() throws Throwable;
}
