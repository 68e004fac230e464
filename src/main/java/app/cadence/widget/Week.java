/*
 * Subclasses RNWidgetProvider with an empty body, so every behaviour comes from that class.
 */
package app.cadence.widget;

import com.reactnativeandroidwidget.RNWidgetProvider;

public class Week extends RNWidgetProvider {}
