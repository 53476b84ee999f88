/*
 * Checks with Robolectric that the help menu lays out right to left. It clicks each of the
 * layout's first four children in order and checks that each starts the matching HelpTextActivity
 * subclass, whose tvHelp then shows that screen's string.
 */
package com.dorveria.app.help;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorveria.app.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpLoginActivityTest {
    @Test
    public void eachButtonOpensItsOwnHelpScreen() {
        HelpLoginActivity activity = Robolectric.buildActivity(HelpLoginActivity.class).setup().get();
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.getWindow().getDecorView().getLayoutDirection());
        // The buttons are taken as the first children of the layout's root view, in the same order
        // as screens and texts.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        List<Class<? extends HelpTextActivity>> screens = Arrays.asList(HelpLoginParentActivity.class, HelpLoginTeacherActivity.class,
                HelpLoginEmployeeActivity.class, DemoActivity.class);
        int[] texts = {R.string.help_parent, R.string.help_teacher, R.string.help_employee, R.string.help_demo};
        for (int i = 0; i < screens.size(); i++) {
            buttons.getChildAt(i).performClick();
            // getNextStartedActivity consumes the intent, so each pass of the loop sees only the
            // click it just made.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), started.getComponent().getClassName());
            // The screen is built from the started intent, the way the click would open it.
            HelpTextActivity screen = Robolectric.buildActivity(screens.get(i), started).setup().get();
            assertEquals(activity.getString(texts[i]), ((TextView) screen.findViewById(R.id.tvHelp)).getText().toString());
        }
    }
}
