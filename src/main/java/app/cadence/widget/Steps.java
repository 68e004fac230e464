/*
 * Subclasses RNWidgetProvider without overriding anything, so all its widget behaviour is
 * inherited unchanged.
 */
package app.cadence.widget;

import com.reactnativeandroidwidget.RNWidgetProvider;

public class Steps extends RNWidgetProvider {}
