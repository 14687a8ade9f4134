/*
 * Stand-in for the AdColony 2.x SDK (com.jirbo.adcolony), which no registry serves; only what mediation.adapters.AdColonyAdapter uses.
 * The adapter registers for these callbacks but handles none, and the stand-in never calls back.
 */
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
}
