// Stand-in for react-native-android-widget's RNWidgetProvider (the JS app's host framework; see
// README): the widgets are rendered by JS, so each update goes to the JS widget task handler.
package com.reactnativeandroidwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class RNWidgetProvider extends AppWidgetProvider {
  /** What JS registers to render a widget: the provider's class simple name and the widget id. */
  public interface WidgetTaskHandler {
    void onWidgetUpdate(String widgetName, int widgetId);
  }

  private static WidgetTaskHandler handler;

  public static void registerWidgetTaskHandler(WidgetTaskHandler widgetTaskHandler) {
    handler = widgetTaskHandler;
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
    if (handler == null) return;
    for (int widgetId : widgetIds) {
      handler.onWidgetUpdate(getClass().getSimpleName(), widgetId);
    }
  }
}
