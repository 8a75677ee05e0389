/*
 * Shows the tutorial entry, the signed-in user's feedback list and the bottom navigation. Tapping
 * the feedback card asks the server for the list with the stored token. The answer is parsed on
 * the UI thread into row texts and a matching list of ids, and a tapped row opens the detail page
 * with the id at the same position. The id list is replaced only after a complete successful
 * parse, so rows and ids stay aligned.
 */
package com.fensario.toolbox;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tools screen: the tutorial, the signed-in user's feedback list and bottom navigation.
 */
public class ToolsPage extends BaseActivity {

    private CardView tutorialButton, feedbackButton;
    private LinearLayout homeNav, profileNav;
    private ListView lvFeedback;
    /**
     * Only read here; the token is the one the profile page's login stored.
     */
    private SharedPreferences sharedPreferences;
    // The feedback ids in the order of the list's rows
    private final List<Integer> feedbackIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tools);

        sharedPreferences = getSharedPreferences("user_data", MODE_PRIVATE);

        setupViews();
    }

    private void setupViews() {
        tutorialButton = findViewById(R.id.tutorialButton);
        feedbackButton = findViewById(R.id.feedbackButton);
        homeNav = findViewById(R.id.homeNav);
        profileNav = findViewById(R.id.profileNav);
        lvFeedback = findViewById(R.id.lvFeedback);

        tutorialButton.setOnClickListener(v -> startActivity(new Intent(this, Helps.class)));
        feedbackButton.setOnClickListener(v -> loadFeedbackList());

        // position indexes feedbackIds, which matches the adapter's rows because showFeedbackList
        // sets both together.
        lvFeedback.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, FeedbackDetailActivity.class);
            // The cast unboxes the Integer so the extra is stored as an int.
            intent.putExtra("feedback_id", (int) feedbackIds.get(position));
            startActivity(intent);
        });

        // finish() makes the bottom-navigation pages replace each other instead of piling up on
        // the back stack.
        homeNav.setOnClickListener(v -> { startActivity(new Intent(this, HomePage.class)); finish(); });
        profileNav.setOnClickListener(v -> { startActivity(new Intent(this, ProfilePage.class)); finish(); });
    }

    private void loadFeedbackList() {
        Map<String, String> params = new HashMap<>();
        // When signed out an empty token is sent, and the server's refusal is shown as a toast.
        params.put("token", sharedPreferences.getString("token", ""));
        ApiHelper.asyncPostRequest("get_feedback_list", params, new ApiHelper.ApiCallback() {
            @Override
            public void onResult(String result) {
                // The callback arrives on a worker thread, so the views are only touched after
                // posting to the UI thread.
                runOnUiThread(() -> showFeedbackList(result));
            }
        });
    }

    private void showFeedbackList(String result) {
        // Built in locals first, so a parse error partway through leaves the current rows and ids
        // untouched.
        List<Integer> ids = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(result);
            // optBoolean treats a missing success field as false.
            if (!json.optBoolean("success")) {
                Toast.makeText(this, json.optString("message", "加载失败"), Toast.LENGTH_SHORT).show();
                return;
            }
            JSONArray list = json.getJSONArray("data");
            for (int i = 0; i < list.length(); i++) {
                JSONObject feedback = list.getJSONObject(i);
                // A row without an id aborts the whole list through JSONException, while title and
                // status_text fall back to empty; {"id":7,"title":"Crash","status_text":"Open"}
                // gives row "Crash  [Open]" and id 7.
                ids.add(feedback.getInt("id"));
                rows.add(feedback.optString("title") + "  [" + feedback.optString("status_text") + "]");
            }
        } catch (JSONException e) {
            Toast.makeText(this, "数据解析失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty list still replaces the adapter, clearing any rows shown earlier.
        if (rows.isEmpty()) {
            Toast.makeText(this, "暂无反馈记录", Toast.LENGTH_SHORT).show();
        }
        feedbackIds.clear();
        feedbackIds.addAll(ids);
        lvFeedback.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
