/*
 * Shows a product screen whose buttons each open a product image in WebViewActivity, choosing a
 * Korean or a non-Korean image by the device locale. Closing and back navigation share the
 * slide-up/slide-down exit animation.
 */
package com.calravio.pickit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calravio.pickit.commonui.PickitActivity;

import java.util.Locale;

public class ProductActivity extends PickitActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.calravio.victure.R.layout.activity_product);
    }

    public void close(View view){
        finish();
        overridePendingTransition(com.calravio.victure.R.anim.slide_up, com.calravio.victure.R.anim.slide_down);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(com.calravio.victure.R.anim.slide_up, com.calravio.victure.R.anim.slide_down);
    }

    /**
     * Passes the address under the "url" extra key, so WebViewActivity must read that exact key.
     * The transition reuses the same slide pair as closing.
     */
    void goToUrl (Activity activity, String url) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
        overridePendingTransition(com.calravio.victure.R.anim.slide_up, com.calravio.victure.R.anim.slide_down);
       }

    public void onClickM1(View v) {
        // Compares only the language code, so any Korean locale, such as ko_KR, picks the first
        // image and every other language picks the second.
        if (Locale.getDefault().getLanguage().contentEquals("ko")) {
            goToUrl ( this, "http://www.vendor.example/mobile_photo_printer/admin/product/3068133849_s9OmiExq_m1.png");
        } else {
            goToUrl ( this, "http://www.vendor.example/mobile_photo_printer/admin/product/3068133849_MdVguBnE_m1.png");
        }
    }

    public void onClickM2(View v) {
        // Uses the same locale rule as onClickM1, applied to the M2 image pair.
        if (Locale.getDefault().getLanguage().contentEquals("ko")) {
            goToUrl ( this, "http://www.vendor.example/mobile_photo_printer/admin/product/3068133849_YnNZw5Jg_m2.png");
        } else {
            goToUrl ( this, "http://www.vendor.example/mobile_photo_printer/admin/product/990651125_BH3zTvpK_M2_EC8381EC84B8EC84A4EBAA85_ED8E98EC9DB4ECA780_EN.jpg");
        }
    }

    public void onClickS1(View v) {
        // Uses the same locale rule for the S1 image pair.
        if (Locale.getDefault().getLanguage().contentEquals("ko")) {
            goToUrl ( this, "http://www.vendor.example/mobile_photo_printer/admin/product/990651125_XLxm9MCs_Stickit.jpg");
        } else {
            goToUrl ( this, "http://www.vendor.example/mobile_photo_printer/admin/product/990651125_yYk0WweU_Stickit_EN.jpg");
        }
    }
}
