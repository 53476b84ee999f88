package com.dorveria.app.help;

import com.dorveria.app.R;

/**
 * Tells how a teacher signs in.
 */
public class HelpLoginTeacherActivity extends HelpTextActivity {
    public HelpLoginTeacherActivity() {
        super(R.string.help_teacher);
    }
}
