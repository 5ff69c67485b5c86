/*
 * Shows the help screen, rewriting one help string at runtime before it is displayed, and offers
 * buttons that either close the screen with a slide animation or open the device's system
 * settings.
 */
package com.calravio.pickit;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.calravio.pickit.commonui.PickitActivity;

public class HelpActivity extends PickitActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.calravio.victure.R.layout.activity_help);

        // The two replace calls swap substrings of help_new_2 for "Photo Printer". If the lookup
        // or the cast throws, help_text_2 keeps the text set in its layout.
        try {
            String helpNew2 = getString(R.string.help_new_2).replace("AGFAPHOTO", "Photo Printer")
                    .replace("instant", "Photo Printer");
            TextView helpText2 = (TextView) findViewById(com.calravio.victure.R.id.help_text_2);
            helpText2.setText(helpNew2);
        } catch (Exception e) {

        }
    }

    public void close(View view){
        finish();
        // Called right after finish so that the exit uses slide_up/slide_down instead of the
        // default transition.
        overridePendingTransition(com.calravio.victure.R.anim.slide_up, com.calravio.victure.R.anim.slide_down);
    }

    public void settings(View view) {
        startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(com.calravio.victure.R.anim.slide_up, com.calravio.victure.R.anim.slide_down);
    }
}
