/*
 * Robolectric tests of two settings-screen controls: a grid layout manager whose column count on a
 * 1440 px wide list is expected to be 4 with the "dynamic_columns" preference on and 3 (the count
 * given to its constructor) with it off, and a checkbox preference whose long title must wrap onto
 * several lines.
 */
package com.quadazo.abulqaremabdulqader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
  /**
   * Returns the span count after the list has been laid out twice at 1440 by 600 px, with the
   * preference set as given before the first layout.
   */
  private static int spanCountOnA1440PxWideList(boolean dynamicColumns) {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // commit() writes synchronously, so the preference is already stored when the layout manager
    // runs its first layout.
    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("dynamic_columns", dynamicColumns).commit();
    RecyclerView list = new RecyclerView(activity);
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
    list.setLayoutManager(manager);
    activity.setContentView(list, new ViewGroup.LayoutParams(1440, 600));
    // Runs the main looper's queued work, including the layout pass, so the span count is read
    // after layout rather than before.
    shadowOf(Looper.getMainLooper()).idle();
    // Shown again, the list keeps its count: it is worked out afresh, not from the last one.
    activity.setContentView(new View(activity));
    activity.setContentView(list, new ViewGroup.LayoutParams(1440, 600));
    shadowOf(Looper.getMainLooper()).idle();
    return manager.getSpanCount();
  }

  @Test
  @Config(qualifiers = "w1080dp-h1920dp-mdpi")
  public void gridColumnsFollowTheWidth() {
    // With the mdpi qualifier one dp is one pixel, so the 1440 px list is 1440 dp wide.
    assertEquals(4, spanCountOnA1440PxWideList(true));
    assertEquals(3, spanCountOnA1440PxWideList(false));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE) // measures text for real
  public void checkboxPreferenceTitleWraps() {
    Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
        android.support.v7.preference.R.style.PreferenceThemeOverlay);
    CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
    preference.setTitle("A title far too long for one line of a narrow settings screen, so it wraps");
    // Builds the row the way the preference framework would: the preference layout first, then the
    // checkbox widget inflated into its widget_frame.
    View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
    LayoutInflater.from(context).inflate(preference.getWidgetLayoutResource(),
        (ViewGroup) view.findViewById(android.R.id.widget_frame));
    preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
    // Width is fixed at 480 px and height left open, so the title is measured at that width and
    // can take as many lines as it needs.
    view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
    view.layout(0, 0, 480, view.getMeasuredHeight());
    assertTrue(((TextView) view.findViewById(android.R.id.title)).getLineCount() > 1);
  }
}
