/*
 * Shows a help screen that is forced to right-to-left and opens a separate screen from each
 * button. The four public handlers take a View, which suits layout onClick attributes. Each one
 * starts its target activity with no extras and no result.
 */
package com.dorveria.app.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dorveria.app.R;

public class HelpLoginActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_login);
        // Switches to right-to-left only when the decor view reports left-to-right, so a layout
        // already set to RTL is left as it is.
        if (getWindow().getDecorView().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }

    public void OnBtnHelpParent(View view) {
        Intent intent=new Intent(this, HelpLoginParentActivity.class);
        startActivity(intent);
    }

    public void OnBtnHelpTeacher(View view) {
        Intent intent=new Intent(this, HelpLoginTeacherActivity.class);
        startActivity(intent);
    }

    public void OnBtnHelpEmployee(View view) {
        Intent intent=new Intent(this, HelpLoginEmployeeActivity.class);
        startActivity(intent);
    }

    public void OnbtnHelpDemo(View view) {
        Intent intent=new Intent(this, DemoActivity.class);
        startActivity(intent);
    }
}
