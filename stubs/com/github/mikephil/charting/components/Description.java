/*
 * Stand-in for MPAndroidChart (not served by the registries): keeps what the chart is given and
 * draws nothing.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
