/*
 * Shows a list of past announcements fetched as JSON over HTTP. onCreate wires the views and
 * starts the load. A background thread runs the GET and hands the body to the UI thread. There the
 * announcements array is turned into items, sorted newest first, and handed to the RecyclerView
 * adapter. The activity and its adapter hold the same list instance, so the activity refills that
 * list in place and then calls notifyDataSetChanged. Four show methods switch between the loading,
 * content, empty and error panels; each makes one panel visible and hides the rest.
 */
package com.fensario.toolbox;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Hislog extends BaseActivity {
    private static final String TAG = "Hislog";
    private RecyclerView rvAnnouncements;
    private View layoutLoading;
    private View layoutEmpty;
    private View layoutError;
    private Button btnRetry;
    private ImageView ivBack;
    private TextView tvTitle;
    /**
     * Only parseAnnouncements fills this list, and it runs on the UI thread. The adapter keeps a
     * reference to this same object, so the list must be cleared and refilled in place, never
     * reassigned, or the adapter would keep showing the old instance.
     */
    private List<AnnouncementItem> announcementList = new ArrayList<>();
    private AnnouncementAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: 开始创建历史公告页面");
        setContentView(R.layout.activity_hislog);

        // The order matters: setupListeners and loadAnnouncements use the views and the adapter
        // that initViews assigns.
        initViews();
        setupListeners();
        loadAnnouncements();
    }

    private void initViews() {
        Log.d(TAG, "initViews: 初始化视图");

        // 初始化视图
        ivBack = findViewById(R.id.ivBack);
        tvTitle = findViewById(R.id.tvTitle);
        rvAnnouncements = findViewById(R.id.rvAnnouncements);
        layoutLoading = findViewById(R.id.layoutLoading);
        layoutEmpty = findViewById(R.id.layoutEmpty);
        layoutError = findViewById(R.id.layoutError);
        btnRetry = findViewById(R.id.btnRetry);

        // 设置标题
        tvTitle.setText("历史公告");
        Log.d(TAG, "initViews: 标题设置完成");

        // 设置RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Normal top-to-bottom layout, so index 0 of the sorted list, the newest announcement, is
        // drawn at the top.
        layoutManager.setReverseLayout(false);
        layoutManager.setStackFromEnd(false);
        rvAnnouncements.setLayoutManager(layoutManager);
        Log.d(TAG, "initViews: RecyclerView布局管理器设置完成");

        // 创建适配器
        adapter = new AnnouncementAdapter(this, announcementList);
        rvAnnouncements.setAdapter(adapter);
        Log.d(TAG, "initViews: 适配器设置完成");
    }

    private void setupListeners() {
        Log.d(TAG, "setupListeners: 设置监听器");
        ivBack.setOnClickListener(v -> {
            Log.d(TAG, "返回按钮点击");
            finish();
            // The fade pair is applied right after finish so the page fades out instead of using
            // the default exit transition.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        });

        // findViewById returns null when the layout has no view with this id, so the listener is
        // attached only when the button exists.
        if (btnRetry != null) {
            btnRetry.setOnClickListener(v -> {
                Log.d(TAG, "重试按钮点击");
                showLoading();
                loadAnnouncements();
            });
        }
    }

    private void loadAnnouncements() {
        Log.d(TAG, "loadAnnouncements: 开始加载历史公告");
        // Switches to the loading panel before the thread starts, so retries also hide any
        // previous error or empty panel.
        showLoading();

        // All network I/O runs on this plain thread. Every view change goes back through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                BufferedReader reader = null;
                try {
                    String urlString = "https://api.portal.example/announcement/hislog.json";
                    Log.d(TAG, "请求URL: " + urlString);
                    URL url = new URL(urlString);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // Connect and read each time out after 15 seconds. A timeout throws, which
                    // ends in the outer catch and the error panel.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Charset", "utf-8");
                    conn.setRequestProperty("User-Agent", "AcmeToolbox/1.0");

                    int responseCode = conn.getResponseCode();
                    Log.d(TAG, "响应码: " + responseCode);

                    StringBuilder response = new StringBuilder();
                    // A 2xx response reads the normal stream. Any other code reads the error
                    // stream, so an error body still goes through the JSON checks below and
                    // normally ends in showError because it has no announcements field.
                    if (responseCode >= 200 && responseCode < 300) {
                        reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    } else {
                        reader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
                    }

                    String line;
                    // Lines are joined without separators; JSON does not depend on the line
                    // breaks.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }

                    final String result = response.toString();
                    Log.d(TAG, "返回数据: " + result);

                    // Parsing is posted to the UI thread because parseAnnouncements mutates the
                    // list that the adapter reads and then notifies the adapter.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonResponse = new JSONObject(result);
                                Log.d(TAG, "JSON解析成功");

                                // Three outcomes: a missing field shows the error panel, an empty
                                // array shows the empty panel, and anything else is parsed and
                                // shown.
                                if (jsonResponse.has("announcements")) {
                                    JSONArray announcements = jsonResponse.getJSONArray("announcements");
                                    Log.d(TAG, "获取到announcements数组，长度: " + announcements.length());

                                    if (announcements.length() > 0) {
                                        parseAnnouncements(announcements);
                                        showContent();
                                        Log.d(TAG, "公告加载成功，显示内容");
                                    } else {
                                        Log.d(TAG, "公告数组为空");
                                        showEmpty();
                                    }
                                } else {
                                    Log.e(TAG, "JSON中不存在announcements字段");
                                    showError();
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "JSON解析异常", e);
                                e.printStackTrace();
                                showError();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure while connecting or reading (bad URL, timeout, I/O) lands here
                    // and shows the error panel. JSON problems are handled inside the UI runnable
                    // instead.
                    Log.e(TAG, "网络请求异常", e);
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showError();
                        }
                    });
                } finally {
                    // The reader is closed before the connection is disconnected. Failures while
                    // closing are only printed, so they never replace the panel already chosen.
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Rebuilds announcementList from the JSON array. Each element becomes one item with a sortable
     * Date and a display string. The list is sorted newest first and the adapter is notified at
     * the end, even when parsing stops early.
     */
    private void parseAnnouncements(JSONArray announcements) {
        Log.d(TAG, "parseAnnouncements: 开始解析公告数据，数量=" + announcements.length());
        // Clearing first makes a retry replace the earlier items instead of appending to them.
        announcementList.clear();

        try {
            // The formatters use the default locale and are created per call, so nothing is shared
            // between loads.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            SimpleDateFormat dateFormatWithoutTime = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat displayFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

            for (int i = 0; i < announcements.length(); i++) {
                JSONObject announcement = announcements.getJSONObject(i);

                // 获取日期
                String dateStr = announcement.optString("date", "");

                // 获取内容
                String contentStr = announcement.optString("content", "");
                // Literal backslash-u escapes in the content are turned into characters by the
                // override below.
                contentStr = decodeUnicode(contentStr);

                // 获取作者
                String author = announcement.optString("author", "");

                // 获取位置/职务
                String position = announcement.optString("position", "");

                // 解析日期
                Date date = null;
                // The raw date text is the fallback label, so an unparsable date still shows its
                // original text.
                String displayDate = dateStr;

                try {
                    // 尝试解析完整日期时间格式
                    if (dateStr.contains(":")) {
                        date = dateFormat.parse(dateStr);
                        displayDate = displayFormat.format(date);
                    } else {
                        // 只有日期，没有时间
                        date = dateFormatWithoutTime.parse(dateStr);
                        displayDate = dateStr;
                    }
                } catch (ParseException e) {
                    Log.e(TAG, "日期解析失败: " + dateStr, e);
                    // The epoch value makes items with unparsable dates sort after every parsed
                    // date, so they end up at the bottom.
                    date = new Date(0); // 使用默认日期避免崩溃
                }

                // 处理空值
                if (author == null || author.isEmpty()) {
                    // An empty author gets a fixed fallback label.
                    author = "系统";
                }
                if (position == null || position.isEmpty()) {
                    // An empty position gets a fixed fallback label. That label does not contain
                    // the substring the adapter checks, so such items get the blue divider.
                    position = "Acme 开发组";
                }

                AnnouncementItem item = new AnnouncementItem(date, displayDate, contentStr, author, position);
                announcementList.add(item);
            }

            // 按日期降序排序（最新的在前）
            announcementList.sort((a1, a2) -> {
                // 处理null值
                if (a1.date == null && a2.date == null) return 0;
                // Null dates go last. Otherwise a2 is compared to a1, which gives descending
                // order: a later date returns negative and comes first.
                if (a1.date == null) return 1;
                if (a2.date == null) return -1;
                return a2.date.compareTo(a1.date);
            });

            Log.d(TAG, "排序完成，列表大小: " + announcementList.size());
            // These logs make it easy to confirm the order: the first entry should be the newest
            // and the last the oldest.
            if (announcementList.size() > 0) {
                Log.d(TAG, "第一条公告日期（应该是最新）: " + announcementList.get(0).displayDate);
                Log.d(TAG, "最后一条公告日期（应该是最旧）: " + announcementList.get(announcementList.size() - 1).displayDate);
            }

        } catch (JSONException e) {
            // If a JSONException stops the loop partway, the items added so far stay in the list
            // unsorted. Control still reaches the adapter refresh below, and the caller still
            // shows the content panel.
            Log.e(TAG, "JSON解析异常", e);
            e.printStackTrace();
        }

        // A full refresh is needed because the list was changed in place without item-level
        // notifications.
        adapter.notifyDataSetChanged();
        Log.d(TAG, "适配器已刷新");
    }

    // 重写decodeUnicode方法，提供本页面特定的实现
    @Override
    public String decodeUnicode(String unicodeString) {
        if (unicodeString == null || !unicodeString.contains("\\u")) {
            return unicodeString;
        }

        StringBuilder result = new StringBuilder();
        int i = 0;

        while (i < unicodeString.length()) {
            if (unicodeString.charAt(i) == '\\' &&
                    i + 1 < unicodeString.length() &&
                    unicodeString.charAt(i + 1) == 'u') {

                if (i + 5 < unicodeString.length()) {
                    String hexCode = unicodeString.substring(i + 2, i + 6);
                    try {
                        int unicode = Integer.parseInt(hexCode, 16);
                        result.append((char) unicode);
                        i += 6;
                        continue;
                    } catch (NumberFormatException e) {
                        // On invalid hex only the backslash is emitted. Scanning resumes at the
                        // 'u', so the bad sequence is copied literally.
                        result.append(unicodeString.charAt(i));
                        i++;
                    }
                } else {
                    result.append(unicodeString.charAt(i));
                    i++;
                }
            } else {
                result.append(unicodeString.charAt(i));
                i++;
            }
        }

        return result.toString();
    }

    /**
     * Each show method posts through runOnUiThread, so it can be called from any thread. Each one
     * null-guards the panels.
     */
    private void showLoading() {
        Log.d(TAG, "显示加载状态");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (layoutLoading != null) {
                    layoutLoading.setVisibility(View.VISIBLE);
                }
                if (rvAnnouncements != null) {
                    rvAnnouncements.setVisibility(View.GONE);
                }
                if (layoutEmpty != null) {
                    layoutEmpty.setVisibility(View.GONE);
                }
                if (layoutError != null) {
                    layoutError.setVisibility(View.GONE);
                }
            }
        });
    }

    private void showContent() {
        Log.d(TAG, "显示内容状态");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (layoutLoading != null) {
                    layoutLoading.setVisibility(View.GONE);
                }
                if (rvAnnouncements != null) {
                    rvAnnouncements.setVisibility(View.VISIBLE);
                }
                if (layoutEmpty != null) {
                    layoutEmpty.setVisibility(View.GONE);
                }
                if (layoutError != null) {
                    layoutError.setVisibility(View.GONE);
                }
            }
        });
    }

    private void showEmpty() {
        Log.d(TAG, "显示空状态");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (layoutLoading != null) {
                    layoutLoading.setVisibility(View.GONE);
                }
                if (rvAnnouncements != null) {
                    rvAnnouncements.setVisibility(View.GONE);
                }
                if (layoutEmpty != null) {
                    layoutEmpty.setVisibility(View.VISIBLE);
                }
                if (layoutError != null) {
                    layoutError.setVisibility(View.GONE);
                }
            }
        });
    }

    private void showError() {
        Log.e(TAG, "显示错误状态");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (layoutLoading != null) {
                    layoutLoading.setVisibility(View.GONE);
                }
                if (rvAnnouncements != null) {
                    rvAnnouncements.setVisibility(View.GONE);
                }
                if (layoutEmpty != null) {
                    layoutEmpty.setVisibility(View.GONE);
                }
                if (layoutError != null) {
                    layoutError.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * date is used only for sorting, while displayDate is the text bound to the row.
     */
    public static class AnnouncementItem {
        public Date date;
        public String displayDate;
        public String content;
        public String author;
        public String position;

        public AnnouncementItem(Date date, String displayDate, String content, String author, String position) {
            this.date = date;
            this.displayDate = displayDate;
            this.content = content;
            this.author = author;
            this.position = position;
        }
    }

    /**
     * Binds AnnouncementItem objects to rows of item_announcement. It reads the list the activity
     * passes in, so it sees whatever the activity last put there once notified.
     */
    public class AnnouncementAdapter extends RecyclerView.Adapter<AnnouncementAdapter.ViewHolder> {
        private List<AnnouncementItem> announcementList;
        private Context context;

        public AnnouncementAdapter(Context context, List<AnnouncementItem> announcementList) {
            this.context = context;
            this.announcementList = announcementList;
            Log.d(TAG, "Adapter创建，当前数据量: " + (announcementList != null ? announcementList.size() : 0));
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Log.d(TAG, "onCreateViewHolder: 创建Item视图");
            View view = LayoutInflater.from(context).inflate(R.layout.item_announcement, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // position indexes straight into the shared list, which is valid as long as the list
            // changes only before a notify call.
            AnnouncementItem item = announcementList.get(position);

            // 设置日期
            holder.tvDate.setText(item.displayDate);

            // 设置内容
            holder.tvContent.setText(item.content);

            // 设置作者
            holder.tvAuthor.setText(item.author);

            // 设置位置/职务
            holder.tvPosition.setText(item.position);

            // 根据职位设置不同的颜色
            if (item.position != null && item.position.contains("安全组")) {
                // Positions containing the checked substring get a red divider; every other
                // position, including null, gets blue.
                holder.vDivider.setBackgroundColor(Color.parseColor("#E53E3E")); // 红色
            } else {
                holder.vDivider.setBackgroundColor(Color.parseColor("#4299e1")); // 蓝色
            }

            Log.d(TAG, "onBindViewHolder: 绑定位置" + position + ", 日期=" + item.displayDate);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows rather than throwing.
            int count = announcementList != null ? announcementList.size() : 0;
            Log.d(TAG, "getItemCount: " + count);
            return count;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvDate;
            TextView tvContent;
            TextView tvAuthor;
            TextView tvPosition;
            View vDivider;

            /**
             * The child views are looked up once per holder and reused on every bind. Each missing
             * id is logged separately.
             */
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvDate = itemView.findViewById(R.id.tvDate);
                tvContent = itemView.findViewById(R.id.tvContent);
                tvAuthor = itemView.findViewById(R.id.tvAuthor);
                tvPosition = itemView.findViewById(R.id.tvPosition);
                vDivider = itemView.findViewById(R.id.vDivider);

                if (tvDate == null) Log.e(TAG, "ViewHolder: tvDate 为 null");
                if (tvContent == null) Log.e(TAG, "ViewHolder: tvContent 为 null");
                if (tvAuthor == null) Log.e(TAG, "ViewHolder: tvAuthor 为 null");
                if (tvPosition == null) Log.e(TAG, "ViewHolder: tvPosition 为 null");
                if (vDivider == null) Log.e(TAG, "ViewHolder: vDivider 为 null");
            }
        }
    }

    /**
     * Uses the system status_bar_height dimension. It returns 0 when the identifier cannot be
     * found.
     */
    @Override
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
