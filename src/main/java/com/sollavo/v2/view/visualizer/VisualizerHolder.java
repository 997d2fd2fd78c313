/*
 * An empty final class with no fields or methods, which cannot be subclassed.
 */
package com.sollavo.v2.view.visualizer;

public final class VisualizerHolder {
}
