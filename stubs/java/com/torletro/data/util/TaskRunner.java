/* Stand-in for the GL grid renderer of com.torletro.data (not part of the first commit, never constructed by it): plain members only, so the grid classes compile. */
package com.torletro.data.util;

public class TaskRunner {
    public interface TaskContext {
        boolean isCancelled();
    }

    public interface LoadTask {
        Object run(TaskContext context);
    }
}
