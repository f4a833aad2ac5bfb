package com.mivorio.dev712412.app984435;

/**
 * Marks an object a screen holds while a cache operation may still report back to it.
 */
public interface PendingAction {
}
