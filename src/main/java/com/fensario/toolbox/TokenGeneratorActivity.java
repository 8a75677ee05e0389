/*
 * Opens the token page in whichever app handles the view intent, shows a short error if none can
 * be started, and closes itself either way without a layout.
 */
package com.fensario.toolbox;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/**
 * 用户标识符生成：标识符在网站上生成，这里打开浏览器到生成页后关闭本页。
 */
public class TokenGeneratorActivity extends BaseActivity {
    static final String TOKEN_URL = "https://portal.example/vendor/token/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TOKEN_URL)));
        } catch (Exception e) {
            Toast.makeText(this, "无法打开链接", Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
