/*
 * Keeps the stop request in one flag that is set once and never cleared.
 */
package com.mivorio.dev712412.app984435;

/**
 * A CancelSignal that may be raised on one thread and read on another.
 */
public class CancelSignalImpl implements CancelSignal {
    /**
     * volatile makes a cancel on one thread visible to the next read on another.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
