package com.example.guest;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The guest app's launcher activity (guest.apk's manifest names it): it shows a text. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Hello from the guest app");
        setContentView(text);
    }
}
