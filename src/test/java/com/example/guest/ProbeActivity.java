package com.example.guest;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

/** The input probe's target: a button that says when it is tapped, and the probe's text commit. */
public class ProbeActivity extends Activity {
    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        button = new Button(this);
        button.setText(getClass().getSimpleName());
        button.setOnClickListener(view -> button.setText("Tapped"));
        setContentView(button);
    }

    /** The probe's "text" command shows the text. */
    public String commitProbeText(String text) {
        button.setText(text);
        return "shown";
    }

    /** A second activity to stack over the first. */
    public static class Second extends ProbeActivity {
    }
}
