/*
 * Displays the installed app's version name on the info screen and lets the user close the screen
 * or jump to PreviewActivity through the test print path. Closing and back navigation both finish
 * with the same slide-up/slide-down pair, while the forward jump slides in from the right.
 */
package com.calravio.pickit;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.preview.PreviewActivity;

public class InfoActivity extends PickitActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.calravio.victure.R.layout.activity_info);

        // Reads this package's own PackageInfo. If versionName were 3.1, the view would show the
        // current_version label, then a colon and a space, then 3.1.
        try {
            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView tv = (TextView) findViewById(com.calravio.victure.R.id.textview_info_version);
            String versionString = getString(R.string.current_version);
            tv.setText(versionString + ": " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void close(View view){
        finish();
        overridePendingTransition(com.calravio.victure.R.anim.slide_up, com.calravio.victure.R.anim.slide_down);
    }

    public void testPrint(View view) {
        Log.d("test", "Test print");

        Intent printIntent = new Intent(this, PreviewActivity.class);
        startActivity(printIntent);

        overridePendingTransition(com.calravio.victure.R.anim.slide_in_right, com.calravio.victure.R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(com.calravio.victure.R.anim.slide_up, com.calravio.victure.R.anim.slide_down);
    }
}
