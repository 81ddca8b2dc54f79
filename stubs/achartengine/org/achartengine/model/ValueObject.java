// Stand-in for the charting library's value object (the charting library PopupView calls under its
// shortened names cannot be had from a registry): what a chart reports for a tapped point.
package org.achartengine.model;

/**
 * A value that a chart finds under a screen point.
 */
public abstract class ValueObject {
}
