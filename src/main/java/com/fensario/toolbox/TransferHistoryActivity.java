/*
 * Shows the signed-in user's point-transfer history as a paged list with three filter tabs: all,
 * sent and received. onCreate sets up the edge-to-edge window, reads the token from the user_data
 * preferences, wires the tabs and the list, and then requests page 1 through ApiHelper. Each
 * response is parsed into TransferRecord objects and appended to one shared records list, which
 * HistoryAdapter renders. currentType, currentPage, hasMore and isLoading are state shared by the
 * tab listeners, the scroll listener and the response callback. Switching tabs resets that state
 * and reloads from page 1, while scrolling to the bottom fetches the next page.
 */
package com.fensario.toolbox;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferHistoryActivity extends AppCompatActivity {
    
    // 视图组件
    private View statusBarPlaceholder;
    private ImageView ivBack;
    private TextView tabAll, tabSent, tabReceived;
    private ListView lvHistory;
    private ProgressBar progressBar;
    
    // 数据
    private List<TransferRecord> records = new ArrayList<>();
    private HistoryAdapter adapter;
    /**
     * Sent to the server as the type parameter; the tabs only ever set the three listed values,
     * and updateTabStyles highlights no tab for any other value.
     */
    private String currentType = "all"; // all, sent, received
    /**
     * Next page to request, counted from 1; it advances only after a successful response, so a
     * page that failed is requested again on the next scroll.
     */
    private int currentPage = 1;
    /**
     * Cleared when a response shows the last page has been loaded; while false, the scroll
     * listener requests nothing further.
     */
    private boolean hasMore = true;
    /**
     * Prevents overlapping requests: set before each request and cleared only by the callback of
     * the request that is still current, or by refreshHistory.
     */
    private boolean isLoading = false;
    
    // 用户数据
    private SharedPreferences sharedPreferences;
    private String token;
    private String userId;
    
    // 数据模型
    private static class TransferRecord {
        /**
         * One row of the server's records array; instances are built only through fromJson.
         */
        int id;
        int fromUserId;
        int toUserId;
        String fromUsername;
        String toUsername;
        int points;
        int fee;
        /**
         * Amount shown for sent rows, in place of points.
         */
        int totalDeducted;
        String remark;
        String transferTime;
        String direction; // sent/received
        String peerName; // 对方用户名
        
        /**
         * Required keys (id, both user ids, points, fee, total_deducted, direction, peer_name) are
         * read with getInt or getString, which throw JSONException if a key is absent, and that
         * aborts the whole page in loadHistory. Usernames, remark and time fall back to empty
         * text.
         */
        static TransferRecord fromJson(JSONObject obj) throws JSONException {
            TransferRecord record = new TransferRecord();
            record.id = obj.getInt("id");
            record.fromUserId = obj.getInt("from_user_id");
            record.toUserId = obj.getInt("to_user_id");
            record.fromUsername = obj.optString("from_username", "");
            record.toUsername = obj.optString("to_username", "");
            record.points = obj.getInt("points");
            record.fee = obj.getInt("fee");
            record.totalDeducted = obj.getInt("total_deducted");
            record.remark = obj.optString("remark", "");
            record.transferTime = obj.optString("transfer_time_formatted", "");
            record.direction = obj.getString("direction");
            record.peerName = obj.getString("peer_name");
            return record;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first: initViews looks up its views, and setupClickListeners and
        // loadHistory both need the views and adapter that initViews assigns.
        setContentView(R.layout.activity_transfer_history);
        
        // 设置沉浸式状态栏
        setupStatusBar();
        
        // 初始化视图
        initViews();
        
        // 设置点击事件
        setupClickListeners();
        
        // 加载数据
        loadHistory();
    }
    
    // 设置沉浸式状态栏
    private void setupStatusBar() {
        // Transparent bars plus the layout flags below let the content draw behind the status and
        // navigation bars; initViews then fills the top area with statusBarPlaceholder.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        
        View decorView = getWindow().getDecorView();
        // Starts from the current flags, so bits already set are kept and only new ones are added.
        int flags = decorView.getSystemUiVisibility();
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        
        // The light-bar flags switch the bar icons to a dark colour; both are added only from API
        // 26, where the navigation-bar flag exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        
        decorView.setSystemUiVisibility(flags);
    }
    
    // 初始化视图
    private void initViews() {
        // 获取用户数据
        sharedPreferences = getSharedPreferences("user_data", MODE_PRIVATE);
        // Defaults to empty text when no token has been saved; that value is still sent with every
        // request.
        token = sharedPreferences.getString("token", "");
        userId = sharedPreferences.getString("user_id", "");
        
        // 初始化沉浸式状态栏占位视图
        statusBarPlaceholder = findViewById(R.id.statusBarPlaceholder);
        // The placeholder is optional in the layout. When it is present, its height is set to the
        // status bar height (0 if the dimension cannot be found), so the content below starts
        // under the transparent bar.
        if (statusBarPlaceholder != null) {
            ViewGroup.LayoutParams params = statusBarPlaceholder.getLayoutParams();
            params.height = getStatusBarHeight();
            statusBarPlaceholder.setLayoutParams(params);
        }
        
        // 初始化视图组件
        ivBack = findViewById(R.id.ivBack);
        tabAll = findViewById(R.id.tabAll);
        tabSent = findViewById(R.id.tabSent);
        tabReceived = findViewById(R.id.tabReceived);
        lvHistory = findViewById(R.id.lvHistory);
        progressBar = findViewById(R.id.progressBar);
        
        // 初始化适配器
        adapter = new HistoryAdapter();
        // The adapter reads the records field directly, so any change to that list only needs
        // notifyDataSetChanged.
        lvHistory.setAdapter(adapter);
        
        // 设置初始标签样式
        updateTabStyles("all");
    }
    
    // 设置点击事件
    private void setupClickListeners() {
        // 返回按钮
        ivBack.setOnClickListener(v -> finish());
        
        // 标签切换
        tabAll.setOnClickListener(v -> {
            // Tapping the tab that is already selected does nothing, so no duplicate reload
            // starts; the other two tabs behave the same way.
            if (!currentType.equals("all")) {
                currentType = "all";
                updateTabStyles("all");
                refreshHistory();
            }
        });
        
        tabSent.setOnClickListener(v -> {
            if (!currentType.equals("sent")) {
                currentType = "sent";
                updateTabStyles("sent");
                refreshHistory();
            }
        });
        
        tabReceived.setOnClickListener(v -> {
            if (!currentType.equals("received")) {
                currentType = "received";
                updateTabStyles("received");
                refreshHistory();
            }
        });
        
        // 列表滚动加载更多
        lvHistory.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 不处理
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, 
                                int visibleItemCount, int totalItemCount) {
                // Fires once the last row is visible. For example, a first visible row of 15 plus
                // 5 visible rows reaches a total of 20. totalItemCount > 0 stops the empty list
                // shown during a refresh from triggering a request, and the isLoading and hasMore
                // checks stop repeat calls, since onScroll runs many times per scroll.
                if (!isLoading && hasMore && 
                    (firstVisibleItem + visibleItemCount >= totalItemCount) &&
                    totalItemCount > 0) {
                    loadMore();
                }
            }
        });
    }
    
    // 更新标签样式
    private void updateTabStyles(String selected) {
        // 重置所有标签
        tabAll.setBackgroundResource(R.drawable.tab_left);
        // Every tab is first reset to its unselected drawable and grey text, so only the tab
        // matched below ends up highlighted.
        tabAll.setTextColor(Color.parseColor("#4A5568"));
        
        tabSent.setBackgroundResource(R.drawable.tab_middle);
        tabSent.setTextColor(Color.parseColor("#4A5568"));
        
        tabReceived.setBackgroundResource(R.drawable.tab_right);
        tabReceived.setTextColor(Color.parseColor("#4A5568"));
        
        // 设置选中标签
        if (selected.equals("all")) {
            tabAll.setBackgroundResource(R.drawable.tab_left_selected);
            tabAll.setTextColor(Color.WHITE);
            Log.d("TransferHistory", "切换到全部标签");
        } else if (selected.equals("sent")) {
            tabSent.setBackgroundResource(R.drawable.tab_middle_selected);
            tabSent.setTextColor(Color.WHITE);
            Log.d("TransferHistory", "切换到转出标签");
        } else if (selected.equals("received")) {
            tabReceived.setBackgroundResource(R.drawable.tab_right_selected);
            tabReceived.setTextColor(Color.WHITE);
            Log.d("TransferHistory", "切换到转入标签");
        }
    }
    
    // 刷新记录
    private void refreshHistory() {
        Log.d("TransferHistory", "刷新历史，类型: " + currentType);
        // The list is emptied and redrawn at once, so rows from the old filter are not shown while
        // the new filter loads.
        records.clear();
        adapter.notifyDataSetChanged();
        currentPage = 1;
        hasMore = true;
        // isLoading is cleared so a request still running for the previous tab does not block
        // loadHistory; the check in that request's callback drops its result.
        isLoading = false;
        loadHistory();
    }
    
    // 加载历史记录
    private void loadHistory() {
        if (isLoading) return;
        
        isLoading = true;
        progressBar.setVisibility(View.VISIBLE);
        
        // 构建请求参数
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("type", currentType);
        params.put("page", String.valueOf(currentPage));
        // Page size is fixed at 20 records.
        params.put("limit", "20");
        
        Log.d("TransferHistory", "请求参数: " + params.toString());
        // Type and page are captured when the request is sent, so the callback can tell whether
        // the request is still the current one.
        final String requestType = currentType;
        final int requestPage = currentPage;
        
        // 发送请求
        ApiHelper.asyncPostRequest("get_transfer_history", params, new ApiHelper.ApiCallback() {
            @Override
            public void onResult(String result) {
                Log.d("TransferHistory", "服务器返回: " + result);
                // The result is handled on the UI thread because it touches views, the records
                // list and the paging fields that the listeners also use.
                runOnUiThread(() -> {
                    // 标签已切换或页码已变：丢弃旧请求的结果
                    if (!requestType.equals(currentType) || requestPage != currentPage) return;
                    isLoading = false;
                    progressBar.setVisibility(View.GONE);
                    
                    try {
                        JSONObject jsonResponse = new JSONObject(result);
                        
                        // If success is missing, getBoolean throws, and the user sees the
                        // parse-error toast from the catch below.
                        if (jsonResponse.getBoolean("success")) {
                            JSONObject data = jsonResponse.getJSONObject("data");
                            JSONArray recordsArray = data.getJSONArray("records");
                            
                            // 如果是第一页，清空现有数据
                            if (currentPage == 1) {
                                // Page 1 replaces the list instead of appending to it.
                                records.clear();
                            }
                            
                            // 添加新数据
                            for (int i = 0; i < recordsArray.length(); i++) {
                                JSONObject obj = recordsArray.getJSONObject(i);
                                // A record that lacks a required field throws here; rows added
                                // before it stay in the list, but paging does not advance.
                                TransferRecord record = TransferRecord.fromJson(obj);
                                records.add(record);
                            }
                            
                            adapter.notifyDataSetChanged();
                            
                            // 更新分页信息
                            int totalPages = data.getInt("total_pages");
                            // Example: with total_pages 3, page 1 gives hasMore true and
                            // currentPage 2, while page 3 gives hasMore false and currentPage 4,
                            // so no further request is made. With total_pages 0, an empty first
                            // page also sets hasMore false.
                            hasMore = currentPage < totalPages;
                            currentPage++;
                            
                        } else {
                            // On a server-side failure the message is shown and the paging state
                            // is kept, so the same page is requested again on the next scroll to
                            // the bottom.
                            String message = jsonResponse.optString("message", "获取记录失败");
                            Toast.makeText(TransferHistoryActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(TransferHistoryActivity.this, "数据解析失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
    
    // 加载更多
    private void loadMore() {
        // Repeats the scroll listener's checks, so no request starts while one is running or after
        // the last page.
        if (hasMore && !isLoading) {
            loadHistory();
        }
    }
    
    // 适配器
    private class HistoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return records.size();
        }
        
        @Override
        public Object getItem(int position) {
            return records.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            // Uses the server's record id as the row id.
            return records.get(position).id;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ListView reuses rows, so every field below, including the remark's visibility, is
            // set on each call; otherwise a recycled row would keep its previous record's values.
            if (convertView == null) {
                convertView = LayoutInflater.from(TransferHistoryActivity.this)
                        .inflate(R.layout.item_transfer_record, parent, false);
            }
            
            TransferRecord record = records.get(position);
            
            ImageView ivDirection = convertView.findViewById(R.id.ivDirection);
            TextView tvPeerName = convertView.findViewById(R.id.tvPeerName);
            TextView tvTime = convertView.findViewById(R.id.tvTime);
            TextView tvPoints = convertView.findViewById(R.id.tvPoints);
            TextView tvRemark = convertView.findViewById(R.id.tvRemark);
            
            // 设置方向图标
            if (record.direction.equals("sent")) {
                ivDirection.setImageResource(R.drawable.ic_transfer_out);
                ivDirection.setBackgroundColor(Color.parseColor("#FEEBC8"));
                tvPoints.setText("-" + record.totalDeducted);
                tvPoints.setTextColor(Color.parseColor("#E53E3E"));
            } else {
                ivDirection.setImageResource(R.drawable.ic_transfer_in);
                ivDirection.setBackgroundColor(Color.parseColor("#C6F6D5"));
                tvPoints.setText("+" + record.points);
                tvPoints.setTextColor(Color.parseColor("#38A169"));
            }
            
            tvPeerName.setText(record.peerName);
            tvTime.setText(record.transferTime);
            
            // 显示备注（如果有）
            if (!record.remark.isEmpty() && !record.remark.equals("null")) {
                tvRemark.setVisibility(View.VISIBLE);
                tvRemark.setText("备注：" + record.remark);
            } else {
                tvRemark.setVisibility(View.GONE);
            }
            
            return convertView;
        }
    }
    
    // 获取状态栏高度
    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; the result stays 0 if that
        // identifier is not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
