package com.dorveria.app.help;

import com.dorveria.app.R;

/**
 * Tells how a parent signs in.
 */
public class HelpLoginParentActivity extends HelpTextActivity {
    public HelpLoginParentActivity() {
        super(R.string.help_parent);
    }
}
