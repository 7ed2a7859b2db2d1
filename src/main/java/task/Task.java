package task;

public interface Task {

    boolean isCompleted();

    void run() throws Throwable;
}
