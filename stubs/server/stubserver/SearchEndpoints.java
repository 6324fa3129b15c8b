package stubserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the app server stand-in: the voice pack and share hall searches, answered from the
 * small catalogue beside it (search-catalogue.json), matching the keyword in the names; each
 * share-hall avatar path it hands out is served as the placeholder avatar.png beside it.
 */
public class SearchEndpoints {

    /** How many searches each path has answered, so a test can tell a request was sent. */
    public volatile int voiceSearches;
    public volatile int shareSearches;

    private final Map<String, List<Map<String, Object>>> catalogue;

    SearchEndpoints(AppServer server) {
        byte[] avatar;
        try (Reader in = new InputStreamReader(SearchEndpoints.class.getResourceAsStream("search-catalogue.json"), StandardCharsets.UTF_8);
             InputStream png = SearchEndpoints.class.getResourceAsStream("avatar.png")) {
            catalogue = new Gson().fromJson(in, new TypeToken<Map<String, List<Map<String, Object>>>>() { }.getType());
            avatar = png.readAllBytes();
        } catch (Exception e) {
            throw new IllegalStateException("search-catalogue.json or avatar.png is missing", e);
        }
        for (Map<String, Object> share : catalogue.get("share")) {
            server.route(share.get("qqAvatar").toString(), request -> avatar);
        }
        server.route("/voice/v2/search", request -> {
            voiceSearches++;
            return AppServer.result("00000", "ok", match("voice", request, server));
        });
        server.route("/share/v2/search", request -> {
            shareSearches++;
            return AppServer.result("00000", "ok", match("share", request, server));
        });
    }

    private List<Map<String, Object>> match(String part, Map<String, Object> request, AppServer server) {
        String keyword = String.valueOf(request.get("keyword")).trim().toLowerCase(Locale.ROOT);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> item : catalogue.get(part)) {
            if (!keyword.isEmpty() && item.get("name").toString().toLowerCase(Locale.ROOT).contains(keyword)) {
                Map<String, Object> copy = new LinkedHashMap<>(item);
                if (copy.containsKey("qqAvatar")) {
                    copy.put("qqAvatar", server.baseUrl() + copy.get("qqAvatar"));
                }
                found.add(copy);
            }
        }
        return found;
    }
}
