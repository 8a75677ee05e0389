/*
 * Runs a points mall screen: it shows the user's cached point balance, fills a two-column product
 * grid from a remote JSON config (or a built-in list of three items if parsing fails) and lets the
 * user redeem a product for points. Network calls go through ApiHelper, and each callback hops to
 * the UI thread before it touches productList, userPoints or views. The activity and its inner
 * ProductAdapter share one productList instance and the userPoints field, so any change to either
 * must be followed by notifyDataSetChanged for the grid to re-enable or disable its exchange
 * buttons. The isExchanging flag guards a redemption so only one request runs at a time.
 */
package com.fensario.toolbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointsMallActivity extends BaseActivity {
    
    private static final String TAG = "PointsMallActivity";
    
    private View statusBarPlaceholder;
    private View bottomSafeArea;
    private ImageView ivBack;
    private ImageView ivAppIcon;
    private TextView tvAppIcon;
    private TextView tvTitle;
    private TextView tvPoints;
    private RecyclerView rvProducts;
    private Button btnExchangeHistory;
    
    /**
     * Backed by the "user_data" preferences file; points are stored there as a string, not an int,
     * and every read and write here keeps that form.
     */
    private SharedPreferences sharedPreferences;
    private String token;
    private String userId;
    private int userPoints = 0;
    /**
     * Set true in doExchange and reset only inside the request callback, so further taps are
     * ignored while a request is in flight.
     */
    private boolean isExchanging = false;
    /**
     * Becomes true only after the remote config parses and the list is rebuilt; the maintenance
     * early return and the fallback path leave it false.
     */
    private boolean isConfigLoaded = false;
    
    private ProductAdapter productAdapter;
    /**
     * This exact list object is handed to ProductAdapter, so it must be mutated in place
     * (clear/add/sort), never reassigned, or the grid would keep showing the old list.
     */
    private List<ProductItem> productList = new ArrayList<>();
    
    private static final String API_BASE_URL = "https://app.example/assets/api/app/index.php";
    private static final String CONFIG_URL = "https://api.app.example/app/config/shop.json";
    /**
     * Bound to the main looper; onDestroy clears anything queued on it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order below matters: initViews creates the adapter and finds tvPoints before the
        // preferences are read and the list is filled, and the preferences must be assigned before
        // onResume reads them again.
        setContentView(R.layout.activity_points_mall);
        
        setupStatusBar();
        initViews();
        
        sharedPreferences = getSharedPreferences("user_data", MODE_PRIVATE);
        token = sharedPreferences.getString("token", "");
        userId = sharedPreferences.getString("user_id", "");
        // Expects the stored value to be a decimal integer string; "0" is used when nothing has
        // been saved yet.
        userPoints = Integer.parseInt(sharedPreferences.getString("points", "0"));
        
        tvPoints.setText(String.valueOf(userPoints));
        setAppIcon();
        setupListeners();
        
        // Both requests are asynchronous and may finish in either order; each callback re-binds
        // the grid so button states reflect whichever balance is current.
        loadProducts();
        refreshPointsFromServer();
    }
    
    private void setupStatusBar() {
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        
        View decorView = getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        // LAYOUT_FULLSCREEN and HIDE_NAVIGATION let content draw under both system bars, which is
        // why initViews sizes the placeholder views to the bar heights.
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        
        // The light-bar flags give dark system icons on the transparent bars and are only applied
        // from API 26 upward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }
    
    private void initViews() {
        statusBarPlaceholder = findViewById(R.id.statusBarPlaceholder);
        if (statusBarPlaceholder != null) {
            ViewGroup.LayoutParams params = statusBarPlaceholder.getLayoutParams();
            // Pads the top of the layout by the status bar height because the window draws behind
            // it.
            params.height = getStatusBarHeight();
            statusBarPlaceholder.setLayoutParams(params);
        }
        
        bottomSafeArea = findViewById(R.id.bottomSafeArea);
        if (bottomSafeArea != null) {
            ViewGroup.LayoutParams params = bottomSafeArea.getLayoutParams();
            // Called during onCreate, before the decor view is attached, so this height usually
            // comes from the system dimension rather than the live insets.
            params.height = getNavigationBarHeight();
            bottomSafeArea.setLayoutParams(params);
        }
        
        ivBack = findViewById(R.id.ivBack);
        ivAppIcon = findViewById(R.id.ivAppIcon);
        tvAppIcon = findViewById(R.id.tvAppIcon);
        tvTitle = findViewById(R.id.tvTitle);
        tvPoints = findViewById(R.id.tvPoints);
        rvProducts = findViewById(R.id.rvProducts);
        btnExchangeHistory = findViewById(R.id.btnExchangeHistory);
        
        btnExchangeHistory.setVisibility(View.GONE);
        tvTitle.setText("积分商城");
        
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        rvProducts.setLayoutManager(layoutManager);
        productAdapter = new ProductAdapter(this, productList);
        rvProducts.setAdapter(productAdapter);
        rvProducts.setHasFixedSize(true);
    }
    
    private void setAppIcon() {
        // If the package manager cannot supply the launcher icon, a text emoji is shown in place
        // of the image.
        try {
            ivAppIcon.setImageDrawable(getPackageManager().getApplicationIcon(getPackageName()));
            ivAppIcon.setVisibility(View.VISIBLE);
            tvAppIcon.setVisibility(View.GONE);
        } catch (Exception e) {
            ivAppIcon.setVisibility(View.GONE);
            tvAppIcon.setVisibility(View.VISIBLE);
            tvAppIcon.setText("🎁");
        }
    }
    
    private void setupListeners() {
        ivBack.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.click_scale));
            finish();
        });
    }
    
    private void loadProducts() {
        ApiHelper.asyncGetRequest(CONFIG_URL, new ApiHelper.ApiCallback() {
            @Override
            public void onResult(String result) {
                runOnUiThread(() -> {
                    try {
                        JSONObject json = new JSONObject(result);
                        // A config with enabled set to false shows its message (or a default
                        // notice) and returns before clearing the list, so whatever the grid
                        // already holds stays on screen; a missing key counts as enabled.
                        if (!json.optBoolean("enabled", true)) {
                            String message = json.optString("message", "商城维护中");
                            Toast.makeText(PointsMallActivity.this, message, Toast.LENGTH_LONG).show();
                            return;
                        }
                        
                        // A missing "products" array or a missing required field in any item
                        // throws JSONException, which discards the partly built list and switches
                        // to the three default products.
                        JSONArray productsArray = json.getJSONArray("products");
                        productList.clear();
                        
                        for (int i = 0; i < productsArray.length(); i++) {
                            JSONObject obj = productsArray.getJSONObject(i);
                            // Items with status 0 are hidden; items without a status field are
                            // shown.
                            if (obj.optInt("status", 1) == 0) continue;
                            
                            ProductItem item = new ProductItem(
                                obj.getString("id"),
                                obj.getString("name"),
                                obj.getString("description"),
                                obj.getInt("points"),
                                obj.getString("type")
                            );
                            // Optional styling fields fall back to the same defaults the
                            // ProductItem constructor sets, and the names are resolved to
                            // drawables at bind time.
                            item.iconBg = obj.optString("icon_bg", "bg_product_default");
                            item.iconRes = obj.optString("icon_res", "ic_gift");
                            item.sort = obj.optInt("sort", 999);
                            productList.add(item);
                        }
                        
                        // Ascending by sort; items without one get 999 and land last. For example
                        // sort values 2, missing and 1 come out as 1, 2, 999; ArrayList sorting is
                        // stable, so ties keep their config order.
                        productList.sort((a, b) -> Integer.compare(a.sort, b.sort));
                        productAdapter.notifyDataSetChanged();
                        isConfigLoaded = true;
                        Log.d(TAG, "商品加载成功: " + productList.size() + "个商品");
                        
                    } catch (JSONException e) {
                        Log.e(TAG, "解析商品配置失败", e);
                        Toast.makeText(PointsMallActivity.this, "加载商品失败，使用默认配置", Toast.LENGTH_SHORT).show();
                        loadDefaultProducts();
                    }
                });
            }
        });
    }
    
    /**
     * Fallback catalogue with fixed ids, prices and types; icon, background and sort keep the
     * constructor defaults, and isConfigLoaded is not set.
     */
    private void loadDefaultProducts() {
        productList.clear();
        productList.add(new ProductItem("1", "普通代理", "解锁代理权限", 500, "agent"));
        productList.add(new ProductItem("2", "高级代理", "高级代理权限", 1000, "agent"));
        productList.add(new ProductItem("3", "解绑所有设备", "抹除所有设备绑定", 1299, "unbind"));
        productAdapter.notifyDataSetChanged();
    }
    
    private void refreshPointsFromServer() {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        
        // Reads the user profile with the saved token; an empty token is still sent when none was
        // stored.
        ApiHelper.asyncPostRequest("get_user_info", params, new ApiHelper.ApiCallback() {
            @Override
            public void onResult(String result) {
                runOnUiThread(() -> {
                    try {
                        JSONObject json = new JSONObject(result);
                        // Only a response with success true changes anything; a failed or
                        // unparseable response leaves the displayed and stored points unchanged.
                        if (json.optBoolean("success")) {
                            JSONObject data = json.getJSONObject("data");
                            // If the server omits points, the current value is kept rather than
                            // being reset to 0.
                            userPoints = data.optInt("points", userPoints);
                            
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // Saved as a string so onCreate and onResume can read it back with
                            // getString and parseInt.
                            editor.putString("points", String.valueOf(userPoints));
                            editor.apply();
                            
                            tvPoints.setText(String.valueOf(userPoints));
                            // Re-binding is needed because each card's enabled state depends on
                            // userPoints.
                            productAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "刷新积分失败", e);
                    }
                });
            }
        });
    }
    
    private void exchangeProduct(ProductItem product) {
        // A client-side pre-check only: with 600 points a 1000-point item stops here with a toast,
        // while the server still decides the real outcome.
        if (isExchanging) return;
        if (userPoints < product.points) {
            Toast.makeText(this, "积分不足", Toast.LENGTH_SHORT).show();
            return;
        }
        
        String message = "确定兑换「" + product.name + "」吗？\n需要 " + product.points + " 积分";
        // Device unbinding gets a stronger confirmation text because it clears every device
        // binding.
        if ("unbind".equals(product.type)) {
            message = "确定要解绑所有设备吗？\n这将清除所有设备绑定记录。\n需要 " + product.points + " 积分";
        }
        
        new AlertDialog.Builder(this)
            .setTitle("确认兑换")
            .setMessage(message)
            .setPositiveButton("确定", (dialog, which) -> {
                // The request starts only after the user confirms; cancelling leaves isExchanging
                // untouched.
                doExchange(product);
            })
            .setNegativeButton("取消", null)
            .show();
    }
    
    private void doExchange(ProductItem product) {
        // Set before the dialog and request so a second confirmation arriving meanwhile is
        // rejected by exchangeProduct.
        isExchanging = true;
        
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("处理中...");
        // Not cancelable, so the user cannot dismiss it and act again before the callback resets
        // the flag.
        progressDialog.setCancelable(false);
        progressDialog.show();
        
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        
        String action;
        // The product type picks the server action; every non-unbind type is sent as an agent
        // exchange, with the product name as the agent type.
        if ("unbind".equals(product.type)) {
            action = "unbindDevice";
        } else {
            action = "exchange_agent";
            params.put("agent_type", product.name);
        }
        
        ApiHelper.asyncPostRequest(action, params, new ApiHelper.ApiCallback() {
            @Override
            public void onResult(String result) {
                runOnUiThread(() -> {
                    // The dialog is dismissed and the flag cleared before parsing, so a malformed
                    // response still unlocks the screen.
                    progressDialog.dismiss();
                    isExchanging = false;
                    
                    try {
                        JSONObject jsonResponse = new JSONObject(result);
                        boolean success = jsonResponse.optBoolean("success", false);
                        String message = jsonResponse.optString("message", "");
                        
                        if (success) {
                            // The new balance is fetched from the server instead of subtracting
                            // locally, so the deducted amount is whatever the server applied.
                            refreshPointsFromServer();
                            String successMessage;
                            if ("unbind".equals(product.type)) {
                                successMessage = "设备解绑成功！\n" + message;
                            } else {
                                successMessage = "恭喜您成功兑换" + product.name + "！\n" + message;
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                // Agent status and level are recorded locally only for agent
                                // exchanges; the saved level is the product's display name.
                                editor.putBoolean("is_agent", true);
                                editor.putString("agent_level", product.name);
                                editor.apply();
                            }
                            new AlertDialog.Builder(PointsMallActivity.this)
                                .setTitle("兑换成功")
                                .setMessage(successMessage)
                                .setPositiveButton("确定", null)
                                .show();
                        } else {
                            // Shows the server's message when it sends a non-empty one, otherwise
                            // a generic failure text.
                            Toast.makeText(PointsMallActivity.this, !message.isEmpty() ? message : "兑换失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(PointsMallActivity.this, "兑换失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Shows the cached balance at once, then asks the server; since onResume also follows
        // onCreate, a fresh launch issues two balance requests.
        userPoints = Integer.parseInt(sharedPreferences.getString("points", "0"));
        tvPoints.setText(String.valueOf(userPoints));
        productAdapter.notifyDataSetChanged();
        refreshPointsFromServer();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every callback and message still queued on mainHandler for this activity.
        mainHandler.removeCallbacksAndMessages(null);
    }
    
    // ==================== BaseActivity 方法重写 ====================
    
    @Override
    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; returns 0 when the resource
        // does not exist.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    
    @Override
    public int getNavigationBarHeight() {
        // Live insets are preferred; they are null until the view is attached, and a zero bottom
        // inset also falls through to the system navigation_bar_height dimension, then to 0.
        WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
        if (insets != null && insets.getSystemWindowInsetBottom() > 0) {
            return insets.getSystemWindowInsetBottom();
        }
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }
    
    @Override
    protected int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, e.g. 16 dp at density 2.75 gives 44.0 and returns 44.
        return Math.round(dp * density);
    }
    
    // ==================== 内部类 ====================
    
    public static class ProductItem {
        public String id;
        public String name;
        public String description;
        public int points;
        public String type;
        public String iconBg;
        public String iconRes;
        public int sort;
        
        /**
         * Styling fields start at the same defaults the config parser falls back to, so default
         * products and config products render alike.
         */
        public ProductItem(String id, String name, String description, int points, String type) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.points = points;
            this.type = type;
            this.iconBg = "bg_product_default";
            this.iconRes = "ic_gift";
            this.sort = 999;
        }
    }
    
    /**
     * Non-static so bound cards can read the activity's userPoints and call exchangeProduct; it
     * holds the activity's productList by reference rather than a copy.
     */
    public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {
        
        private Context context;
        private List<ProductItem> productList;
        
        public ProductAdapter(Context context, List<ProductItem> productList) {
            this.context = context;
            this.productList = productList;
        }
        
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_points_product, parent, false);
            return new ViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ProductItem product = productList.get(position);
            holder.tvName.setText(product.name);
            holder.tvDescription.setText(product.description);
            holder.tvPoints.setText(String.valueOf(product.points));
            
            // getIdentifier returns 0 for an unknown name, so an unrecognised icon_bg from the
            // config falls back to the default background instead of failing.
            int bgResId = getResources().getIdentifier(product.iconBg, "drawable", getPackageName());
            if (bgResId != 0) {
                holder.ivIcon.setBackgroundResource(bgResId);
            } else {
                holder.ivIcon.setBackgroundResource(R.drawable.bg_product_default);
            }
            
            // The same name lookup and fallback apply to the foreground icon.
            int iconResId = getResources().getIdentifier(product.iconRes, "drawable", getPackageName());
            if (iconResId != 0) {
                holder.ivIcon.setImageResource(iconResId);
            } else {
                holder.ivIcon.setImageResource(R.drawable.ic_gift);
            }
            
            // Each bind sets every button property on both branches because recycled holders keep
            // the state of the item they last showed.
            if (userPoints < product.points) {
                holder.btnExchange.setEnabled(false);
                holder.btnExchange.setText("积分不足");
                holder.btnExchange.setBackgroundResource(R.drawable.button_gray_rounded);
            } else {
                holder.btnExchange.setEnabled(true);
                holder.btnExchange.setText("兑换");
                holder.btnExchange.setBackgroundResource(R.drawable.button_gradient_blue_purple);
            }
            
            // The listener is replaced on every bind so a recycled button always acts on the
            // product now shown at its position.
            holder.btnExchange.setOnClickListener(v -> {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.click_scale));
                exchangeProduct(product);
            });
        }
        
        @Override
        public int getItemCount() {
            return productList.size();
        }
        
        /**
         * Caches the row's child views once per inflated layout so binding avoids repeated
         * findViewById calls.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView ivIcon;
            TextView tvName;
            TextView tvDescription;
            TextView tvPoints;
            Button btnExchange;
            
            public ViewHolder(View itemView) {
                super(itemView);
                ivIcon = itemView.findViewById(R.id.ivIcon);
                tvName = itemView.findViewById(R.id.tvName);
                tvDescription = itemView.findViewById(R.id.tvDescription);
                tvPoints = itemView.findViewById(R.id.tvPoints);
                btnExchange = itemView.findViewById(R.id.btnExchange);
            }
        }
    }
}
