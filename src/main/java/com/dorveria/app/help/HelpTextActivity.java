package com.dorveria.app.help;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorveria.app.R;

/**
 * One help screen opened from HelpLoginActivity: shows the help text given by the subclass.
 */
public class HelpTextActivity extends AppCompatActivity {
    public final int helpText;

    public HelpTextActivity(int helpText) {
        this.helpText = helpText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ((TextView) findViewById(R.id.tvHelp)).setText(helpText);
    }
}
