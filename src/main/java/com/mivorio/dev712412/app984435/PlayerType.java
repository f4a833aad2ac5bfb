/*
 * A single constant, so any switch over PlayerType has only one case.
 */
package com.mivorio.dev712412.app984435;

/**
 * How the player screens hand tracks to AudioService; they all stream through it.
 */
public enum PlayerType {
    STREAM
}
