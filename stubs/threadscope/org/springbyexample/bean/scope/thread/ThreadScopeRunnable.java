/*
 * Stand-in for spring-by-example's ThreadScopeRunnable (spring-by-example-bean), which no registry here serves.
 * The original runs a task and then drops the beans of its thread scope; this program defines no thread-scoped
 * beans, so what is left to do is to run the task. Compiled into the program (build-helper add-source).
 */
package org.springbyexample.bean.scope.thread;

public class ThreadScopeRunnable implements Runnable {
    private final Runnable target;

    public ThreadScopeRunnable(Runnable target) {
        this.target = target;
    }

    @Override
    public void run() {
        target.run();
    }
}
