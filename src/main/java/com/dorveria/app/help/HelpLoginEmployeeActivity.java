package com.dorveria.app.help;

import com.dorveria.app.R;

/**
 * Tells how an employee signs in.
 */
public class HelpLoginEmployeeActivity extends HelpTextActivity {
    public HelpLoginEmployeeActivity() {
        super(R.string.help_employee);
    }
}
