package com.calravio.pickit;

import android.app.Application;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the template sets bundled under assets/templates into the cache dir at start, where the
 * select screens read them.
 */
public class PickitApplication extends Application {
    static final String TEMPLATES = "templates";

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            copyAssets(TEMPLATES, getCacheDir());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Copies an asset file, or a folder with everything under it, into the target folder. */
    void copyAssets(String assetPath, File target) throws IOException {
        AssetManager assets = getAssets();
        String[] children = assets.list(assetPath);
        if (children.length > 0) {
            for (String child : children) {
                copyAssets(assetPath + "/" + child, new File(target, child));
            }
            return;
        }
        target.getParentFile().mkdirs();
        try (InputStream in = assets.open(assetPath); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
