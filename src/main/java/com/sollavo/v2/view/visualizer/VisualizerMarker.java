/*
 * Declares a final class with no members, so its instances hold no state.
 */
package com.sollavo.v2.view.visualizer;

public final class VisualizerMarker {
}
