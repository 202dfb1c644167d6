// Stand-in for MPAndroidChart's Description (com.github.mikephil.charting.components):
// only the enabled flag (inherited); the stand-in chart never draws it.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
