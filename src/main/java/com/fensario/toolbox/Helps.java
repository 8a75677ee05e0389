/*
 * Shows a scrolling in-app tutorial built from one mixed list of small model objects.
 * createFlatList fills a List<Object> in display order, and HelpsFlatAdapter maps each object's
 * class to a view type, inflates one of five holder layouts and copies the object's fields into
 * its views. Video cards turn a relative folder and file name into a path under a fixed
 * shared-storage folder and hand that file to an external player through a FileProvider content
 * URI. The folder card lists the .mp4 files it finds on disk in a toast, and link cards open their
 * URL through ACTION_VIEW. The list is built once in onCreate and is not changed afterwards.
 */
package com.fensario.toolbox;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Helps extends AppCompatActivity {
    
    /**
     * Root folder for the tutorial videos on shared external storage, evaluated once when the
     * class loads; the trailing slash lets callers append a folder name directly, so base + "Logs"
     * names the Logs folder.
     */
    private static final String VIDEO_BASE_PATH = 
        Environment.getExternalStorageDirectory().getAbsolutePath() + "/Helps mp4/";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helps);
        
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar must become the support action bar before getSupportActionBar() can return
        // it in the next lines.
        setSupportActionBar(toolbar);
        
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Only the up arrow is kept; the default activity title is suppressed.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        
        // The up arrow just closes this screen instead of navigating to a declared parent
        // activity.
        toolbar.setNavigationOnClickListener(v -> finish());
        
        // 实现平铺展示的RecyclerView
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // A LinearLayoutManager stacks the cards in one vertical column, in the same order as the
        // list.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        
        // 创建平铺的数据列表
        List<Object> flatList = createFlatList();
        // The adapter keeps this same list instance; nothing adds to it later, so no notify calls
        // are needed.
        HelpsFlatAdapter adapter = new HelpsFlatAdapter(flatList);
        recyclerView.setAdapter(adapter);
    }
    
    /**
     * Builds the content in display order: the order of the add calls is exactly the on-screen
     * order, with the header first and the footer last. The class of each object chooses its card
     * style in getItemViewType, so the constructor used here decides how an entry looks, not just
     * what it says.
     */
    private List<Object> createFlatList() {
        List<Object> flatList = new ArrayList<>();
        
        // ========== 头部信息 ==========
        flatList.add(new HeaderItem("Aplx Helps", "Aplx 完整使用教程"));
        
        // ========== 账号关键凭证 ==========
        flatList.add(new SectionTitle("账号关键凭证"));
        // The fourth argument is shown in the separate highlighted code box (tvKamiCode), while
        // the first three fill the title and both content lines.
        flatList.add(new KamiItem(
            "账号关键凭证",
            "当您购买完以后会有一串卡密",
            "类似于<ABCD−1234-5478-EFGH>\n# 这串卡密是你注册账号的关键",
            "ABCD−1234-5478-EFGH"
        ));
        
        // ========== 1-3. 官网与下载注册 ==========
        flatList.add(new SectionTitle("1-3. 官网与下载注册"));
        // The second argument is the visible text and the third is the URL opened when the card is
        // tapped; here they happen to be the same string.
        flatList.add(new LinkItem(
            "1. 打开 官网",
            "https://site.example",
            "https://site.example"
        ));
        flatList.add(new LinkItem(
            "2. 右上角有一个用户后台(下载)，如果实在找不到，请访问",
            "下载用户后台",
            "https://site.example/assets/download/appusers/app_sign.apk"
        ));
        
        // Each inner array is one question and answer row: bind reads index 0 as the question and
        // index 1 as the answer, so every row needs at least two entries.
        String[][] faqs1 = {
            {"Q [没有QQ邮箱怎么办]", "A <用自动填充，然后看QQ消息>"},
            {"Q [网络错误怎么办]", "A <等待60秒后重试，不需要大退重进>"}
        };
        // With both content lines null, bind skips both content setters and leaves the second line
        // hidden, so the card shows the title plus the FAQ rows.
        flatList.add(new FaqItem(
            "3. 下载好用户后台，点击下方的\"我的\"，然后点击\"注册\"，去注册账号",
            null, null, faqs1
        ));
        
        // ========== 4. 登录验证 ==========
        flatList.add(new SectionTitle("4. 登录验证"));
        // A null third argument keeps the second content line hidden.
        flatList.add(new NormalItem(
            "4. 登录账号",
            "ps: 注册好以后理论上会自动登录，如果登录了，请第一时间签到验证账号是否登录成功，避免假登录造成问题，如果说用户不存在，请退出登录后重新登录",
            null
        ));
        
        // ========== 5-7. 标识符生成 ==========
        flatList.add(new SectionTitle("5-7. 标识符生成"));
        flatList.add(new NormalItem(
            "5. 登录好账号以后，点击\"首页\"，然后点击\"用户标识符生成\"，然后会自动跳转浏览器",
            "这里输入用户名密码，如果不会，推荐查看售后群群公告视频教程，教程位于 /tokens 文件夹内部",
            null
        ));
        
        // Tokens视频1
        flatList.add(new VideoItem(
            "🎬 Tokens视频教程 - 旧版本",
            "/Helps mp4/Tokens/",
            "Screenrecorder-2026-02-06-21-42-16-474.mp4",
            "旧版本标识符生成教程"
        ));
        
        // Tokens视频2  
        flatList.add(new VideoItem(
            "🎬 Tokens视频教程 - 新版本",
            "/Helps mp4/Tokens/",
            "新版本教程Screenrecorder-0.mp4",
            "新版本标识符生成教程"
        ));
        
        // Both content lines null: setText(null) leaves the first line empty and the second stays
        // hidden, giving a title-only card.
        flatList.add(new NormalItem(
            "6. 生成好用户标识符 token.txt，下载这个文件",
            null, null
        ));
        // Both content lines are set, so bind makes the second line visible.
        flatList.add(new NormalItem(
            "7. 下载路径说明",
            "下载好以后理论上会保存在 /sdcard/download/ 中，但是也不排除是其它路径。",
            "推荐使用 edge 浏览器和 via 浏览器，因为它们可以固定你的下载路径。"
        ));
        
        // ========== 8. 文件移动 ==========
        flatList.add(new SectionTitle("8. 文件移动（最容易出错）"));
        // WarningItem cards get a red title and the warning background colour in bind.
        flatList.add(new WarningItem(
            "再次声明，我推荐你看视频教程，不要没有耐心还来问，视频教程在 /tokens 文件夹内",
            "接下来是文字教程方面，如果某些专业术语看不懂，我建议你询问 gemini 和 deepseek",
            null
        ));
        
        // Download视频
        flatList.add(new VideoItem(
            "📥 Download目录视频教程",
            "/Helps mp4/Download/",
            "Screenrecorder-2026-02-06-21-45-44-275.mp4",
            "文件下载及定位教程"
        ));
        
        // The URL goes straight into Uri.parse and ACTION_VIEW, so a plain http address is opened
        // the same way as https ones.
        flatList.add(new LinkItem(
            "使用 MT 管理器操作",
            "[下载MT管理器]",
            "http://mt2.cn"
        ));
        
        // Plain NormalItem entries reuse the generic card; a long first argument just wraps inside
        // the title view.
        flatList.add(new NormalItem(
            "结构说明：屏幕的最上方是路径，点击即可跳转。屏幕中间1分为二，左边是一块文件，右边是一块文件，它是一个图形化双文件的逻辑定位。",
            null, null
        ));
        
        // The double newlines inside the single content string are what separate the numbered
        // steps visually within one TextView.
        flatList.add(new NormalItem(
            "操作流程：",
            "1. 定位到你的 token 文件路径(通常位于 /sdcard/download/ 中)。\n\n2. 正常，你的文件在左侧，也就是屏幕1分为二的左侧。\n\n3. 然后在右侧划一下，点击上方的路径定位到 helps 的路径，也就是 /storage/emulated/0/Android/data/com.netease.x19/files/\n\n4. 接下来长按 token 文件，点击移动，然后确定，这样就移动过去了。",
            null
        ));
        
        // Logs视频
        flatList.add(new VideoItem(
            "📋 Logs视频教程 1",
            "/Helps mp4/Logs/",
            "Screenrecorder-2026-02-06-21-52-42-989.mp4",
            "Logs工具教程 - 第一部分"
        ));
        
        // Consecutive entries for the same folder each get their own tappable card; they share
        // only the display path.
        flatList.add(new VideoItem(
            "📋 Logs视频教程 2",
            "/Helps mp4/Logs/",
            "Screenrecorder-2026-02-06-21-53-26-624.mp4",
            "Logs工具教程 - 第二部分"
        ));
        
        // Logs视频文件夹
        flatList.add(new VideoFolderItem(
            "📁 Logs工具教程",
            "/Helps mp4/Logs/",
            "Tools均在Github上/\n包含多个Logs视频教程",
            "Logs"
        ));
        
        // ErrorItem titles get a warning-sign prefix in bind, and bind never reads the third
        // argument for this type.
        flatList.add(new ErrorItem(
            "注意！不要犯以下问题：",
            "1. 在 /storage/emulated/0/Android/data/com.netease.x19/files/ 里创建文件夹，也就是把文件变成了 token.txt/ 文件夹，这个问题15%的人都会犯！",
            null
        ));
        
        // ========== 9-10. 框架与模块 ==========
        flatList.add(new SectionTitle("9-10. 框架与模块"));
        
        // Xposed视频
        flatList.add(new VideoItem(
            "🔧 Xposed框架配置",
            "/Helps mp4/Xposed/",
            "Screenrecorder-2026-02-06-21-46-59-393.mp4",
            "Xposed框架安装与配置教程"
        ));
        
        // Title-only step card; see the null handling described for NormalItem.
        flatList.add(new NormalItem(
            "9. 接下来打开 fpa 框架，给予框架\"读取应用列表\"的权限",
            null, null
        ));
        // Same title-only layout as the previous step.
        flatList.add(new NormalItem(
            "10. 点击 Aplx 底包，勾选内部的模块和你玩的模块即可使用",
            null, null
        ));
        
        // 注册视频
        flatList.add(new VideoItem(
            "📱 注册流程视频教程",
            "/Helps mp4/Register/",
            "Screenrecorder-2026-02-06-21-46-59-393.mp4",
            "注册账号完整流程"
        ));
        
        // ========== 视频目录结构 ==========
        flatList.add(new SectionTitle("📁 完整视频教程目录"));
        // The tree text goes into tvStructure; bind hides the path, file name and description
        // views for this type.
        flatList.add(new VideoStructureItem(
            "Helps mp4/ 目录结构",
            getVideoDirectoryStructure()
        ));
        
        // ========== 售后须知 ==========
        flatList.add(new SectionTitle("售后须知"));
        // Second warning card; same red title and tinted background as the earlier one.
        flatList.add(new WarningItem(
            "教程均在用户后台和群公告的链接里",
            "如果你连注册也不会，那么请联系我退款谢谢。如果说你要是不会，但是又不看群教程，那请你自己退群，我们会使用仅退货，谢谢你的配合。",
            null
        ));
        
        // ========== Footer ==========
        flatList.add(new FooterItem("2026. Aplx & Corvin", "AUTHENTIC TUTORIAL"));
        
        // The returned list is handed to the adapter as is.
        return flatList;
    }
    
    /**
     * Returns fixed text describing the expected folder layout; it is not read from disk, so it
     * does not reflect missing or renamed files and must be edited by hand whenever the VideoItem
     * entries change.
     */
    private String getVideoDirectoryStructure() {
        return "📂 Helps mp4/\n" +
               "├── 📁 Download/\n" +
               "│   └── Screenrecorder-2026-02-06-21-45-44-275.mp4\n" +
               "├── 📁 Logs/\n" +
               "│   ├── Tools均在Github上/\n" +
               "│   ├── Screenrecorder-2026-02-06-21-52-42-989.mp4\n" +
               "│   └── Screenrecorder-2026-02-06-21-53-26-624.mp4\n" +
               "├── 📁 Register/\n" +
               "│   └── Screenrecorder-2026-02-06-21-46-59-393.mp4\n" +
               "├── 📁 Tokens/\n" +
               "│   ├── Screenrecorder-2026-02-06-21-42-16-474.mp4\n" +
               "│   └── 新版本教程Screenrecorder-0.mp4\n" +
               "└── 📁 Xposed/\n" +
               "    └── Screenrecorder-2026-02-06-21-46-59-393.mp4";
    }
    
    // 数据模型
    public static class HeaderItem {
        /**
         * Shown only by HeaderViewHolder.
         */
        public String title, subtitle;
        public HeaderItem(String title, String subtitle) {
            this.title = title;
            this.subtitle = subtitle;
        }
    }
    
    public static class SectionTitle {
        public String title;
        /**
         * Shown only by SectionViewHolder as a plain heading row.
         */
        public SectionTitle(String title) { this.title = title; }
    }
    
    public static class NormalItem {
        /**
         * content2 null means the second line stays hidden; a non-null value makes it visible.
         */
        public String title, content1, content2;
        public NormalItem(String title, String content1, String content2) {
            this.title = title;
            this.content1 = content1;
            this.content2 = content2;
        }
    }
    
    public static class LinkItem {
        /**
         * displayText is what the card shows; url is only used when the card is tapped.
         */
        public String title, displayText, url;
        public LinkItem(String title, String displayText, String url) {
            this.title = title;
            this.displayText = displayText;
            this.url = url;
        }
    }
    
    public static class KamiItem {
        /**
         * kamiCode fills the code box, which bind makes visible only for this type.
         */
        public String title, content1, content2, kamiCode;
        public KamiItem(String title, String content1, String content2, String kamiCode) {
            this.title = title;
            this.content1 = content1;
            this.content2 = content2;
            this.kamiCode = kamiCode;
        }
    }
    
    public static class FaqItem {
        public String title, content1, content2;
        /**
         * bind iterates faqs directly, so it must be non-null, and each row needs at least two
         * strings.
         */
        public String[][] faqs;
        public FaqItem(String title, String content1, String content2, String[][] faqs) {
            this.title = title;
            this.content1 = content1;
            this.content2 = content2;
            this.faqs = faqs;
        }
    }
    
    public static class WarningItem {
        /**
         * Same fields as NormalItem; the class itself is what selects the warning styling.
         */
        public String title, content1, content2;
        public WarningItem(String title, String content1, String content2) {
            this.title = title;
            this.content1 = content1;
            this.content2 = content2;
        }
    }
    
    public static class ErrorItem {
        /**
         * content2 is stored but the ErrorItem branch of bind does not display it.
         */
        public String title, content1, content2;
        public ErrorItem(String title, String content1, String content2) {
            this.title = title;
            this.content1 = content1;
            this.content2 = content2;
        }
    }
    
    public static class VideoItem {
        /**
         * path is the text shown on the card, in the form "/Helps mp4/Tokens/"; getFullPath
         * derives the disk location from it.
         */
        public String title, path, fileName, description;
        public VideoItem(String title, String path, String fileName, String description) {
            this.title = title;
            this.path = path;
            this.fileName = fileName;
            this.description = description;
        }
        /**
         * Strips the "/Helps mp4/" prefix and joins the rest to the base folder; for "/Helps
         * mp4/Logs/" and "a.mp4" this yields base + "Logs/" + "/" + "a.mp4", and java.io.File
         * collapses the repeated separator when the path is opened.
         */
        public String getFullPath() {
            return VIDEO_BASE_PATH + path.replace("/Helps mp4/", "") + "/" + fileName;
        }
    }
    
    public static class VideoFolderItem {
        /**
         * folderName is appended to VIDEO_BASE_PATH for the disk listing, while path is only
         * displayed.
         */
        public String title, path, description, folderName;
        public VideoFolderItem(String title, String path, String description, String folderName) {
            this.title = title;
            this.path = path;
            this.description = description;
            this.folderName = folderName;
        }
    }
    
    public static class VideoStructureItem {
        /**
         * structure is a preformatted multi-line string shown verbatim.
         */
        public String title, structure;
        public VideoStructureItem(String title, String structure) {
            this.title = title;
            this.structure = structure;
        }
    }
    
    public static class FooterItem {
        /**
         * Both values are shown as plain text by FooterViewHolder.
         */
        public String year, text;
        public FooterItem(String year, String text) {
            this.year = year;
            this.text = text;
        }
    }
    
    // 适配器：将平铺的列表转换为RecyclerView
    public class HelpsFlatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * These constants must stay distinct, because onCreateViewHolder switches on them to pick
         * a layout and holder class.
         */
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_FOOTER = 1;
        private static final int TYPE_SECTION = 2;
        private static final int TYPE_NORMAL = 3;
        private static final int TYPE_LINK = 4;
        private static final int TYPE_KAMI = 5;
        private static final int TYPE_FAQ = 6;
        private static final int TYPE_WARNING = 7;
        private static final int TYPE_ERROR = 8;
        private static final int TYPE_VIDEO = 9;
        private static final int TYPE_VIDEO_FOLDER = 10;
        private static final int TYPE_VIDEO_STRUCTURE = 11;
        
        /**
         * The same list the activity built; positions index straight into it.
         */
        private List<Object> items;
        
        public HelpsFlatAdapter(List<Object> items) {
            this.items = items;
        }
        
        /**
         * The model classes are unrelated, so the order of the instanceof checks does not change
         * the result; NormalItem and any unrecognised object fall through to TYPE_NORMAL and get
         * the generic card.
         */
        @Override
        public int getItemViewType(int position) {
            Object item = items.get(position);
            if (item instanceof HeaderItem) return TYPE_HEADER;
            if (item instanceof FooterItem) return TYPE_FOOTER;
            if (item instanceof SectionTitle) return TYPE_SECTION;
            if (item instanceof LinkItem) return TYPE_LINK;
            if (item instanceof KamiItem) return TYPE_KAMI;
            if (item instanceof FaqItem) return TYPE_FAQ;
            if (item instanceof WarningItem) return TYPE_WARNING;
            if (item instanceof ErrorItem) return TYPE_ERROR;
            if (item instanceof VideoItem) return TYPE_VIDEO;
            if (item instanceof VideoFolderItem) return TYPE_VIDEO_FOLDER;
            if (item instanceof VideoStructureItem) return TYPE_VIDEO_STRUCTURE;
            return TYPE_NORMAL;
        }
        
        @Override
        public int getItemCount() {
            // The count comes straight from the list, which is never modified after construction.
            return items.size();
        }
        
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating from the parent's context keeps the RecyclerView's theme on the inflated
            // cards.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            
            // The three video types share item_help_video, and NORMAL, LINK, KAMI, FAQ, WARNING
            // and ERROR all fall to the default generic card; inflating with attachToRoot false
            // leaves attaching to RecyclerView.
            switch (viewType) {
                case TYPE_HEADER:
                    return new HeaderViewHolder(inflater.inflate(R.layout.item_help_header, parent, false));
                case TYPE_FOOTER:
                    return new FooterViewHolder(inflater.inflate(R.layout.item_help_footer, parent, false));
                case TYPE_SECTION:
                    return new SectionViewHolder(inflater.inflate(R.layout.item_help_section, parent, false));
                case TYPE_VIDEO:
                case TYPE_VIDEO_FOLDER:
                case TYPE_VIDEO_STRUCTURE:
                    return new VideoViewHolder(inflater.inflate(R.layout.item_help_video, parent, false));
                default:
                    return new ItemViewHolder(inflater.inflate(R.layout.item_help_card, parent, false));
            }
        }
        
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Dispatch below goes by holder class, and each cast relies on getItemViewType and
            // onCreateViewHolder pairing that holder with the matching model class; a mismatch
            // throws ClassCastException at the cast.
            Object item = items.get(position);
            
            if (holder instanceof HeaderViewHolder) {
                HeaderItem header = (HeaderItem) item;
                ((HeaderViewHolder) holder).tvTitle.setText(header.title);
                ((HeaderViewHolder) holder).tvSubtitle.setText(header.subtitle);
            } 
            else if (holder instanceof FooterViewHolder) {
                FooterItem footer = (FooterItem) item;
                ((FooterViewHolder) holder).tvYear.setText(footer.year);
                ((FooterViewHolder) holder).tvText.setText(footer.text);
            }
            else if (holder instanceof SectionViewHolder) {
                SectionTitle section = (SectionTitle) item;
                ((SectionViewHolder) holder).tvTitle.setText(section.title);
            }
            else if (holder instanceof VideoViewHolder) {
                ((VideoViewHolder) holder).bind(item);
            }
            else if (holder instanceof ItemViewHolder) {
                ((ItemViewHolder) holder).bind(item);
            }
        }
        
        // 视频相关ViewHolder
        class VideoViewHolder extends RecyclerView.ViewHolder {
            /**
             * The card is the click target for playback or folder listing.
             */
            CardView cardView;
            /**
             * tvStructure is used only for the directory tree; the other four are used by the
             * video and folder cards.
             */
            TextView tvTitle, tvPath, tvFileName, tvDescription, tvStructure;
            
            VideoViewHolder(View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.cardView);
                tvTitle = itemView.findViewById(R.id.tvVideoTitle);
                tvPath = itemView.findViewById(R.id.tvVideoPath);
                tvFileName = itemView.findViewById(R.id.tvVideoFileName);
                tvDescription = itemView.findViewById(R.id.tvVideoDescription);
                tvStructure = itemView.findViewById(R.id.tvVideoStructure);
            }
            
            /**
             * Each branch sets the visibility of tvStructure, and the structure branch also hides
             * the three detail views it does not use.
             */
            void bind(Object item) {
                if (item instanceof VideoItem) {
                    VideoItem video = (VideoItem) item;
                    tvTitle.setText(video.title);
                    tvPath.setText("📁 " + video.path);
                    tvFileName.setText("🎬 " + video.fileName);
                    tvDescription.setText(video.description);
                    tvStructure.setVisibility(View.GONE);
                    
                    // The full path is computed when the card is tapped, so a file copied in after
                    // the list was shown can still be played.
                    cardView.setOnClickListener(v -> {
                        playVideo(video.getFullPath(), video.fileName);
                    });
                }
                else if (item instanceof VideoFolderItem) {
                    VideoFolderItem folder = (VideoFolderItem) item;
                    tvTitle.setText(folder.title);
                    tvPath.setText("📁 " + folder.path);
                    tvFileName.setText("📂 目录包含多个视频文件");
                    tvDescription.setText(folder.description);
                    tvStructure.setVisibility(View.GONE);
                    
                    // Tapping lists the folder's current contents from disk rather than the fixed
                    // structure text.
                    cardView.setOnClickListener(v -> {
                        listVideosInFolder(folder.folderName);
                    });
                }
                else if (item instanceof VideoStructureItem) {
                    VideoStructureItem structure = (VideoStructureItem) item;
                    tvTitle.setText(structure.title);
                    tvPath.setVisibility(View.GONE);
                    tvFileName.setVisibility(View.GONE);
                    tvDescription.setVisibility(View.GONE);
                    tvStructure.setVisibility(View.VISIBLE);
                    tvStructure.setText(structure.structure);
                }
            }
        }
        
        // 视频播放函数
        private void playVideo(String fullPath, String fileName) {
            // The file's presence is checked first so a missing video produces a toast with its
            // path instead of reaching FileProvider.
            File videoFile = new File(fullPath);
            if (videoFile.exists()) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The authority string must equal the provider declared in the manifest;
                    // getUriForFile throws IllegalArgumentException for a file outside the
                    // provider's configured paths, which the catch turns into the "cannot play"
                    // toast.
                    Uri uri = FileProvider.getUriForFile(
                        Helps.this,
                        "com.fensario.toolbox.fileprovider",
                        videoFile
                    );
                    intent.setDataAndType(uri, "video/mp4");
                    // The content URI is unreadable to the player without this temporary read
                    // grant.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // If no app can handle video/mp4, startActivity throws
                    // ActivityNotFoundException, which the catch below also reports.
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(Helps.this, "无法播放视频: " + fileName, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Helps.this, "视频文件不存在: " + fullPath, Toast.LENGTH_LONG).show();
            }
        }
        
        private void listVideosInFolder(String folderName) {
            // VIDEO_BASE_PATH already ends in a slash, so "Logs" becomes the Logs folder under the
            // base.
            File dir = new File(VIDEO_BASE_PATH + folderName);
            if (dir.exists() && dir.isDirectory()) {
                // The filter accepts only an all-lowercase or all-uppercase .mp4 suffix, so a name
                // ending in ".Mp4" is skipped.
                File[] files = dir.listFiles((d, name) -> name.endsWith(".mp4") || name.endsWith(".MP4"));
                // listFiles returns null on an I/O error and an empty array when nothing matches;
                // both reach the "no MP4 files" toast.
                if (files != null && files.length > 0) {
                    StringBuilder videoList = new StringBuilder();
                    // A heading with the folder, then one line per file; the order is whatever
                    // listFiles returns, which is unspecified.
                    videoList.append("📁 /Helps mp4/").append(folderName).append("/\n\n");
                    for (File file : files) {
                        videoList.append("🎬 ").append(file.getName()).append("\n");
                    }
                    // All names go into a single long toast, so a large folder produces a long
                    // message.
                    Toast.makeText(Helps.this, videoList.toString(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(Helps.this, "目录中没有MP4视频文件", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Covers both a missing path and a path that is a plain file rather than a folder.
                Toast.makeText(Helps.this, "目录不存在: " + VIDEO_BASE_PATH + folderName, Toast.LENGTH_SHORT).show();
            }
        }
        
        // 头部ViewHolder
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            /**
             * Looked up once per holder so binding only sets text.
             */
            TextView tvTitle, tvSubtitle;
            HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvHeaderTitle);
                tvSubtitle = itemView.findViewById(R.id.tvHeaderSubtitle);
            }
        }
        
        // 底部ViewHolder
        class FooterViewHolder extends RecyclerView.ViewHolder {
            /**
             * The footer's two text views, looked up once per holder.
             */
            TextView tvYear, tvText;
            FooterViewHolder(View itemView) {
                super(itemView);
                tvYear = itemView.findViewById(R.id.tvFooterYear);
                tvText = itemView.findViewById(R.id.tvFooterText);
            }
        }
        
        // 分区标题ViewHolder
        class SectionViewHolder extends RecyclerView.ViewHolder {
            /**
             * Single heading view for section rows.
             */
            TextView tvTitle;
            SectionViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvSectionTitle);
            }
        }
        
        // 通用卡片ViewHolder
        class ItemViewHolder extends RecyclerView.ViewHolder {
            /**
             * The card is recoloured per type and is the click target for link cards.
             */
            CardView cardView;
            TextView tvTitle, tvContent1, tvContent2, tvKamiCode;
            /**
             * The code box and FAQ list are optional regions that bind shows only for their own
             * types.
             */
            ViewGroup kamiContainer, faqContainer;
            
            ItemViewHolder(View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.cardView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvContent1 = itemView.findViewById(R.id.tvContent1);
                tvContent2 = itemView.findViewById(R.id.tvContent2);
                kamiContainer = itemView.findViewById(R.id.kamiContainer);
                tvKamiCode = itemView.findViewById(R.id.tvKamiCode);
                faqContainer = itemView.findViewById(R.id.faqContainer);
            }
            
            /**
             * Holders are recycled across types, so bind first resets the shared optional parts
             * and each branch then turns on only what its type needs.
             */
            void bind(Object item) {
                // 隐藏所有特殊容器
                kamiContainer.setVisibility(View.GONE);
                faqContainer.setVisibility(View.GONE);
                tvContent2.setVisibility(View.GONE);
                // Resets the background so a recycled holder from a warning or error card does not
                // keep the tinted colour.
                cardView.setCardBackgroundColor(getColor(android.R.color.white));
                
                if (item instanceof NormalItem) {
                    NormalItem normal = (NormalItem) item;
                    tvTitle.setText(normal.title);
                    tvContent1.setText(normal.content1);
                    // The second line is shown only when content2 is present; otherwise the reset
                    // above leaves it hidden.
                    if (normal.content2 != null) {
                        tvContent2.setVisibility(View.VISIBLE);
                        tvContent2.setText(normal.content2);
                    }
                }
                else if (item instanceof LinkItem) {
                    LinkItem link = (LinkItem) item;
                    tvTitle.setText(link.title);
                    // Blue title marks the card as tappable.
                    tvTitle.setTextColor(getColor(R.color.ios_blue));
                    tvContent1.setText(link.displayText);
                    
                    // The listener captures this item's URL, and rebinding the holder to another
                    // link replaces it.
                    cardView.setOnClickListener(v -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.url));
                        startActivity(intent);
                    });
                }
                else if (item instanceof KamiItem) {
                    KamiItem kami = (KamiItem) item;
                    tvTitle.setText(kami.title);
                    tvContent1.setText(kami.content1);
                    tvContent2.setVisibility(View.VISIBLE);
                    tvContent2.setText(kami.content2);
                    // Only KamiItem reveals the code box hidden by the reset above.
                    kamiContainer.setVisibility(View.VISIBLE);
                    tvKamiCode.setText(kami.kamiCode);
                }
                else if (item instanceof FaqItem) {
                    FaqItem faq = (FaqItem) item;
                    tvTitle.setText(faq.title);
                    if (faq.content1 != null) tvContent1.setText(faq.content1);
                    if (faq.content2 != null) {
                        tvContent2.setVisibility(View.VISIBLE);
                        tvContent2.setText(faq.content2);
                    }
                    
                    // 展开FAQ
                    faqContainer.setVisibility(View.VISIBLE);
                    // Removing the old rows is required because a recycled holder may still carry
                    // rows from a previous FAQ item, which would otherwise pile up.
                    faqContainer.removeAllViews();
                    for (String[] qa : faq.faqs) {
                        // Inflating with faqContainer as parent but attachToRoot false gives each
                        // row that container's layout params before addView attaches it.
                        View faqView = LayoutInflater.from(itemView.getContext())
                            .inflate(R.layout.item_faq, faqContainer, false);
                        TextView tvQ = faqView.findViewById(R.id.tvQ);
                        TextView tvA = faqView.findViewById(R.id.tvA);
                        tvQ.setText(qa[0]);
                        tvA.setText(qa[1]);
                        faqContainer.addView(faqView);
                    }
                }
                else if (item instanceof WarningItem) {
                    WarningItem warning = (WarningItem) item;
                    tvTitle.setText(warning.title);
                    tvTitle.setTextColor(getColor(R.color.ios_red));
                    tvContent1.setText(warning.content1);
                    if (warning.content2 != null) {
                        tvContent2.setVisibility(View.VISIBLE);
                        tvContent2.setText(warning.content2);
                    }
                    // Overrides the white background set at the top of bind.
                    cardView.setCardBackgroundColor(getColor(R.color.ios_warning_bg));
                }
                else if (item instanceof ErrorItem) {
                    ErrorItem error = (ErrorItem) item;
                    // The prefix is added here rather than stored in the model.
                    tvTitle.setText("⚠️ " + error.title);
                    tvTitle.setTextColor(getColor(R.color.ios_red));
                    tvContent1.setText(error.content1);
                    // Same tinted background as warning cards, overriding the white reset.
                    cardView.setCardBackgroundColor(getColor(R.color.ios_warning_bg));
                }
            }
        }
    }
}
