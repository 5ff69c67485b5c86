/*
 * Runs a welcome screen that starts on a landing layout and, once the user taps begin, switches to
 * a swipeable ViewPager with four indicator dots. A page-change listener keeps the dots in step
 * with the selected page. Both landing buttons get rounded, semi-transparent backgrounds built in
 * code. The main and viewPager fields are set in onCreate and used by begin, so begin must not run
 * before onCreate. Close and back navigation both exit with the slide-up/slide-down pair.
 */
package com.calravio.pickit;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.PickitActivity;

public class WelcomeActivity extends PickitActivity {
    /**
     * Landing layout that begin hides; assigned in onCreate.
     */
    RelativeLayout main;
    /**
     * Pager that begin shows; its pages come from a CustomPagerAdapter built with this activity.
     */
    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.calravio.victure.R.layout.activity_welcome);

        main = (RelativeLayout)findViewById(com.calravio.victure.R.id.welcome_main);
        viewPager = (ViewPager)findViewById(com.calravio.victure.R.id.welcome_viewpager);

        CustomPagerAdapter customPagerAdapter = new CustomPagerAdapter(this);
        viewPager.setAdapter(customPagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Looks up the four dots again on every page selection; any failure stops the
                // update for that selection.
                try {

                    ImageView tab1 = (ImageView) findViewById(com.calravio.victure.R.id.welcome_tabdot1);
                    ImageView tab2 = (ImageView) findViewById(com.calravio.victure.R.id.welcome_tabdot2);
                    ImageView tab3 = (ImageView) findViewById(com.calravio.victure.R.id.welcome_tabdot3);
                    ImageView tab4 = (ImageView) findViewById(com.calravio.victure.R.id.welcome_tabdot4);

                    // Clears all four dots first so that only the selected one ends up filled. For
                    // example, moving from page 0 to page 2 empties dot 1 and fills dot 3. A
                    // position past 3 leaves every dot empty.
                    tab1.setImageResource(com.calravio.victure.R.drawable.welcome_tab_dot_empty);
                    tab2.setImageResource(com.calravio.victure.R.drawable.welcome_tab_dot_empty);
                    tab3.setImageResource(com.calravio.victure.R.drawable.welcome_tab_dot_empty);
                    tab4.setImageResource(com.calravio.victure.R.drawable.welcome_tab_dot_empty);

                    switch (position) {
                        case 0:
                            tab1.setImageResource(com.calravio.victure.R.drawable.welcome_tab_dot_filled);
                            break;
                        case 1:
                            tab2.setImageResource(com.calravio.victure.R.drawable.welcome_tab_dot_filled);
                            break;
                        case 2:
                            tab3.setImageResource(com.calravio.victure.R.drawable.welcome_tab_dot_filled);
                            break;
                        case 3:
                            tab4.setImageResource(com.calravio.victure.R.drawable.welcome_tab_dot_filled);
                            break;
                    }

                } catch (Exception e) {

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        Button b1 = (Button) findViewById(com.calravio.victure.R.id.welcome_begin);
        Button b2 = (Button) findViewById(com.calravio.victure.R.id.welcome_skip);

        // The same 60 radius is passed for all four corners, so both buttons get the same rounded
        // shape. Each button gets its own GradientDrawable with the same semi-transparent black
        // fill.
        float radius = 60f;
        try {
            GradientDrawable gradientDrawableCamera = new GradientDrawable();
            gradientDrawableCamera.setColor(0xAA000000);
            Utils.setCornerRadius(gradientDrawableCamera, radius, radius, radius, radius);
            b1.setBackground(gradientDrawableCamera);

            GradientDrawable gradientDrawableProduct = new GradientDrawable();
            gradientDrawableProduct.setColor(0xAA000000);
            Utils.setCornerRadius(gradientDrawableProduct, radius, radius, radius, radius);
            b2.setBackground(gradientDrawableProduct);
        } catch (Exception | Error e) {

        }
    }

    public void begin(View view) {
        // Swaps the landing layout for the pager and makes the dot row visible alongside it.
        main.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);

        findViewById(com.calravio.victure.R.id.welcome_tabdots).setVisibility(View.VISIBLE);
    }

    public void close(View view){
        // Calling overridePendingTransition right after finish applies these animations to this
        // exit.
        finish();
        overridePendingTransition(com.calravio.victure.R.anim.slide_up, com.calravio.victure.R.anim.slide_down);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(com.calravio.victure.R.anim.slide_up, com.calravio.victure.R.anim.slide_down);
    }
}
