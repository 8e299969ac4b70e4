// Stand-in for Instagram's web site (www.instagram.com): an HTTP server on 127.0.0.1 that builds post pages, stories
// pages and the story query from the posts and stories it is given, and serves their media files.
package stubs.instagram;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers, under baseUrl():
 * p|reel|tv/CODE/: PostPage (the owner's ProfilePage, is_private true, for a private post asked without a sessionid
 * cookie; is_private false while tooManyRequests); stories/USER/[ID/]: StoriesPage with the user's id, or
 * LoginAndSignupPage without a sessionid cookie; graphql/query/?...variables={"reel_ids":["USER ID"]...}: reels_media;
 * media/CODE/FILE and media/stories/USER/FILE: the files (a Range header gets 206 and that part); anything else 404.
 * A folder (addFolder, main) holds a subfolder per post named by its shortcode: media files (*.jpg, *.png images,
 * *.mp4 videos; more than one makes a sidecar, in name order), post.txt (first line the owner, the rest the caption),
 * and an empty file "private" for a private post; stories/USER/ holds USER's story items (item id = file name
 * without extension; user id = USER.hashCode() & 0x7fffffff).
 */
public final class InstagramSite {
    public static final class Post {
        final String owner, caption, userId;
        final List<String> paths = new ArrayList<>();
        public volatile boolean isPrivate;

        Post(String owner, String caption, String userId) {
            this.owner = owner;
            this.caption = caption;
            this.userId = userId;
        }
    }

    private final HttpServer server;
    private final Map<String, Post> posts = new ConcurrentHashMap<>(), stories = new ConcurrentHashMap<>();
    private final Map<String, File> media = new ConcurrentHashMap<>();
    public volatile boolean tooManyRequests;

    public InstagramSite(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } finally {
                ex.close();
            }
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public Post addPost(String shortcode, String owner, String caption, File... files) {
        Post p = add("media/" + shortcode + "/", new Post(owner, caption, null), files);
        posts.put(shortcode, p);
        return p;
    }

    public void addStory(String user, String userId, File... items) {
        stories.put(user, add("media/stories/" + user + "/", new Post(user, "", userId), items));
    }

    public void addFolder(File root) throws IOException {
        for (File d : root.listFiles(File::isDirectory)) {
            if (d.getName().equals("stories")) {
                for (File u : d.listFiles(File::isDirectory)) addStory(u.getName(), String.valueOf(u.getName().hashCode() & 0x7fffffff), mediaIn(u));
                continue;
            }
            File txt = new File(d, "post.txt");
            String[] info = (txt.exists() ? new String(Files.readAllBytes(txt.toPath()), UTF_8) : "").split("\n", 2);
            addPost(d.getName(), info[0].trim(), info.length > 1 ? info[1].trim() : "", mediaIn(d)).isPrivate = new File(d, "private").exists();
        }
    }

    private static File[] mediaIn(File dir) {
        File[] files = dir.listFiles((d, n) -> n.matches(".*\\.(jpg|png|mp4)"));
        Arrays.sort(files);
        return files;
    }

    private Post add(String prefix, Post p, File[] files) {
        for (File f : files) {
            p.paths.add(prefix + f.getName());
            media.put(prefix + f.getName(), f);
        }
        return p;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1), cookie = ex.getRequestHeaders().getFirst("Cookie");
        boolean session = cookie != null && cookie.contains("sessionid");
        String[] s = path.split("/");
        File file = media.get(path);
        Post p;
        if (file != null) {
            byte[] b = Files.readAllBytes(file.toPath());
            String type = file.getName().endsWith(".mp4") ? "video/mp4" : file.getName().endsWith(".png") ? "image/png" : "image/jpeg";
            // Only the single "bytes=FROM-" or "bytes=FROM-TO" form is matched here; suffix ranges
            // such as "bytes=-500" and lists of ranges fail the match and get the whole file with
            // 200, whereas an HTTP server that follows the Range standard answers them with 206
            // and the asked parts.
            Matcher r = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
            if (r.matches()) {
                // No start past the end is refused here, where a standard server answers 416; an
                // end past the file is cut down to the last byte, so for a 1000-byte file
                // "bytes=900-5000" gives "bytes 900-999/1000" and 100 bytes.
                int from = Integer.parseInt(r.group(1)), to = r.group(2).isEmpty() ? b.length - 1 : Math.min(Integer.parseInt(r.group(2)), b.length - 1);
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
                send(ex, 206, type, Arrays.copyOfRange(b, from, to + 1));
            } else send(ex, 200, type, b);
        } else if (s.length == 2 && s[0].matches("p|reel|tv") && (p = posts.get(s[1])) != null) {
            page(ex, tooManyRequests || p.isPrivate && !session
                    ? "\"ProfilePage\":[{\"graphql\":{\"user\":{\"username\":" + q(p.owner) + ",\"is_private\":" + !tooManyRequests + "}}}]"
                    : "\"PostPage\":[{\"graphql\":{\"shortcode_media\":" + postJson(s[1], p) + "}}]");
        } else if (s[0].equals("stories") && (s.length == 2 || s.length == 3) && (!session || stories.containsKey(s[1]))) {
            page(ex, session ? "\"StoriesPage\":[{\"user\":{\"id\":" + q(stories.get(s[1]).userId) + "}}]" : "\"LoginAndSignupPage\":[{}]");
        } else if (path.equals("graphql/query/")) {
            Matcher m = Pattern.compile("\"reel_ids\":\\[\"([^\"]*)\"").matcher(String.valueOf(ex.getRequestURI().getQuery()));
            StringBuilder b = new StringBuilder("{\"data\":{\"reels_media\":[");
            String id = m.find() ? m.group(1) : null;
            for (Post st : stories.values()) if (st.userId.equals(id)) b.append(reelJson(st));
            send(ex, 200, "application/json", b.append("]},\"status\":\"ok\"}").toString().getBytes(UTF_8));
        } else {
            send(ex, 404, "text/plain", "Not found".getBytes(UTF_8));
        }
    }

    private String postJson(String code, Post p) {
        BigInteger id = BigInteger.ZERO;
        for (char c : code.toCharArray()) id = id.shiftLeft(6).add(BigInteger.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".indexOf(c)));
        StringBuilder b = new StringBuilder("{\"id\":\"" + id + "\",\"shortcode\":" + q(code) + ",\"owner\":{\"username\":" + q(p.owner)
                + ",\"profile_pic_url\":" + q(picUrl(p)) + "},\"edge_media_to_caption\":{\"edges\":["
                + (p.caption.isEmpty() ? "" : "{\"node\":{\"text\":" + q(p.caption) + "}}") + "]}");
        if (p.paths.size() == 1) return b.append(',').append(fileJson(p.paths.get(0))).append('}').toString();
        return b.append(",\"edge_sidecar_to_children\":{\"edges\":[").append(p.paths.stream().map(path -> "{\"node\":{" + fileJson(path) + "}}")
                .collect(Collectors.joining(","))).append("]}}").toString();
    }

    private String fileJson(String path) {
        return path.endsWith(".mp4") ? "\"is_video\":true,\"video_url\":" + q(baseUrl() + path) : "\"is_video\":false,\"display_url\":" + q(baseUrl() + path);
    }

    private String reelJson(Post st) {
        return "{\"user\":{\"username\":" + q(st.owner) + ",\"profile_pic_url\":" + q(picUrl(st)) + "},\"items\":[" + st.paths.stream().map(path -> {
            String url = q(baseUrl() + path), name = path.substring(path.lastIndexOf('/') + 1);
            return "{\"id\":" + q(name.substring(0, name.lastIndexOf('.'))) + (path.endsWith(".mp4")
                    ? ",\"__typename\":\"GraphStoryVideo\",\"video_resources\":[{\"src\":" + url + "}]}" : ",\"__typename\":\"GraphStoryImage\",\"display_url\":" + url + "}");
        }).collect(Collectors.joining(",")) + "]}";
    }

    private String picUrl(Post p) {
        return p.paths.isEmpty() ? "" : baseUrl() + p.paths.get(0);
    }

    private static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' || c == '<' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    private static void page(HttpExchange ex, String entry) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><body><script type=\"text/javascript\">window._sharedData = {\"entry_data\":{"
                + entry + "},\"hostname\":\"127.0.0.1\"};</script></body></html>").getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    public static void main(String[] args) throws IOException {
        InstagramSite site = new InstagramSite(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        site.addFolder(new File(args[0]));
        System.out.println(site.baseUrl());
    }
}
