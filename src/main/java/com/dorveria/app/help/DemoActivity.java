package com.dorveria.app.help;

import com.dorveria.app.R;

/**
 * Tells what the demo is.
 */
public class DemoActivity extends HelpTextActivity {
    public DemoActivity() {
        super(R.string.help_demo);
    }
}
