/*
 * A Runnable base class that carries an integer priority, set at construction and defaulting to
 * -1.
 */
package com.taltalia.eyehd.app;

public abstract class PriorityRunnable implements Runnable{
    public int priority = -1;

    public PriorityRunnable(int priority) {
        this.priority = priority;
    }
}
