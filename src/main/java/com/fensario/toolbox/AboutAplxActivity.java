/*
 * Shows an about screen with the app's own icon and a back control, drawn edge to edge behind
 * transparent status and navigation bars. onCreate inflates the layout, then setupViews sizes a
 * top and a bottom spacer view from the bar heights so content clears the system bars, and
 * setupStatusBar sets the window flags that let the layout extend under those bars. The height and
 * dp helpers override BaseActivity versions, and getNavigationBarHeight defers to the base class
 * when the window reports no bottom inset.
 */
package com.fensario.toolbox;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AboutAplxActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_aplx);
        
        // 初始化视图
        setupViews();
        
        // 设置状态栏透明
        setupStatusBar();
    }

    private void setupViews() {
        // 设置应用图标
        ImageView ivAppIcon = findViewById(R.id.ivAppIcon);
        // 使用系统图标或应用图标
        try {
            // getApplicationIcon throws NameNotFoundException if the package lookup fails; the
            // catch falls back to the platform's default app icon.
            ivAppIcon.setImageDrawable(getPackageManager().getApplicationIcon(getPackageName()));
        } catch (Exception e) {
            ivAppIcon.setImageResource(android.R.drawable.sym_def_app_icon);
        }

        // 返回按钮
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // 设置顶部安全区域高度（状态栏）
        View statusBarPlaceholder = findViewById(R.id.statusBarPlaceholder);
        // The spacer is optional in the layout, so a layout without it skips sizing instead of
        // crashing.
        if (statusBarPlaceholder != null) {
            ViewGroup.LayoutParams params = statusBarPlaceholder.getLayoutParams();
            params.height = getStatusBarHeight();
            statusBarPlaceholder.setLayoutParams(params);
        }
        
        // 设置底部安全区域高度（导航栏）
        View bottomSafeArea = findViewById(R.id.bottomSafeArea);
        if (bottomSafeArea != null) {
            ViewGroup.LayoutParams params = bottomSafeArea.getLayoutParams();
            // 加上额外边距，确保有足够的间隙
            params.height = getNavigationBarHeight() + dpToPx(20);
            bottomSafeArea.setLayoutParams(params);
        }
    }

    private void setupStatusBar() {
        // 沉浸式状态栏和导航栏，使用透明背景
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
        
        // 设置状态栏和导航栏图标为深色
        View decorView = getWindow().getDecorView();
        // Starting from the current flags keeps any bits already set on the decor view.
        int flags = decorView.getSystemUiVisibility();
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // Both light-bar flags are added only from API 26, where the navigation one exists; below
        // that the bar icons keep their default light color.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * 获取状态栏高度
     */
    @Override
    public int getStatusBarHeight() {
        int result = 0;
        // Returns 0 when the platform has no such dimen, leaving the top spacer collapsed.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * 获取导航栏高度
     */
    @Override
    public int getNavigationBarHeight() {
        // Called from onCreate through setupViews, the decor view is not yet attached, so the
        // insets are null and the BaseActivity value is used.
        android.view.WindowInsets windowInsets = getWindow().getDecorView().getRootWindowInsets();
        if (windowInsets != null && windowInsets.getSystemWindowInsetBottom() > 0) {
            return windowInsets.getSystemWindowInsetBottom();
        }
        return super.getNavigationBarHeight();
    }

    /**
     * dp转px
     */
    @Override
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 20 dp at density 2.625 is 52.5, which becomes 53.
        return Math.round(dp * density);
    }
}
