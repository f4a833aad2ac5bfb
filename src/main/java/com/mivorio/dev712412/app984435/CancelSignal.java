/*
 * A one-way stop flag: cancel raises it, and the working thread checks isCancelled between steps.
 */
package com.mivorio.dev712412.app984435;

/**
 * Asks a running load or save to stop; the worker polls isCancelled.
 */
public interface CancelSignal {
    void cancel();

    boolean isCancelled();
}
