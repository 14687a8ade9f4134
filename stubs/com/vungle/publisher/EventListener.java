/*
 * Stand-in for the Vungle publisher SDK (com.vungle.publisher), which no registry serves; only what mediation.adapters.VungleAdapter uses.
 * The adapter registers for these callbacks but handles none, and the stand-in never calls back.
 */
package com.vungle.publisher;

public interface EventListener {
}
