/*
 * Shows the rate_info list as text: each full row of 16 values becomes one line of its last 15,
 * space-joined, and usr_info's 20th value becomes the title.
 */
package com.dravenix.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.util.ArrayList;

// Where PIN login lands: shows the rate rows, one a line, PinActivity's header columns after exep.
public class BaseActivity extends AppCompatActivity {

    static final int COLUMNS = 16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        setTitle(getIntent().getStringArrayListExtra("usr_info").get(19));

        ArrayList<String> rates = getIntent().getStringArrayListExtra("rate_info");
        StringBuilder text = new StringBuilder();
        // 50 values give three lines; the last 2, which do not make a whole row, are dropped.
        for (int row = 0; row + COLUMNS <= rates.size(); row += COLUMNS) {
            text.append(String.join(" ", rates.subList(row + 1, row + COLUMNS)).trim()).append('\n');
        }
        ((TextView) findViewById(R.id.lblRates)).setText(text.toString().trim());
    }
}
