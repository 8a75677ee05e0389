package stubs;

import java.net.URL;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stand-in for the config host https://api.appconfig.example/app/config/ (files under stubs/data/www/app/config), its patch files and the update package. */
class StartupConfig {
    static final String CONFIG = "/app/config/";
    static final String[] FILES = {"app_status.json", "security_config.json", "update_config.json", "announcement.json", "video_manifest.json"};

    static void register(StubServer server) {
        try {
            // served as the real host writes JSON: compact, non-ASCII escaped
            for (String name : FILES) server.putJson(CONFIG + name, server.json(CONFIG + name));
            // the update package that update_config.json links to
            server.putFile(new URL(server.json(CONFIG + "update_config.json").getString("download_url")).getPath(),
                    bytes("toolbox.apk", 256 * 1024));
            // each patch file the manifest names, as large as its size_mb says
            JSONArray videos = server.json(CONFIG + "video_manifest.json").getJSONArray("videos");
            for (int i = 0; i < videos.length(); i++) {
                JSONObject video = videos.getJSONObject(i);
                server.putFile(new URL(video.getString("url")).getPath(),
                        bytes(video.getString("id"), video.getInt("size_mb") * 1024 * 1024));
            }
        } catch (Exception e) {
            throw new IllegalStateException("startup config", e);
        }
    }

    /** Stand-in file content: the same bytes for the same name on every run. */
    static byte[] bytes(String name, int size) {
        byte[] data = new byte[size];
        new Random(name.hashCode()).nextBytes(data);
        return data;
    }
}
