package com.garriza.jozz;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current track, play order and modes. Its identifier tells one list
 * from another; for the bundled list it is the list's audio folder in the app's assets.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum Source {
        AUTOMATIC
    }

    /**
     * Why the list moves on: a person asked for the next track, or the track ended.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    String id;
    String identifier;
    String title;
    String description;
    String website;
    String author;
    String imageUrl;
    String path;
    String audioFolder;
    String activityClass;
    Source source;
    ShuffleMode shuffleMode;
    RepeatMode repeatMode;
    Builder.ExpandState expandState;
    List<AudioItem> items;
    List<Integer> shuffleOrder;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    private int currentIndex;

    private Playlist(Builder builder) {
        identifier = builder.identifier != null ? builder.identifier : builder.path;
        id = identifier;
        title = builder.title;
        description = builder.description;
        website = builder.website;
        author = builder.author;
        imageUrl = builder.imageUrl;
        path = builder.path;
        audioFolder = builder.path;
        activityClass = builder.activityClass;
        source = builder.source;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        expandState = builder.expandState;
        items = builder.items;
        shuffleOrder = builder.shuffleOrder;
        currentIndex = isValidIndex(builder.currentIndex) ? builder.currentIndex : (items.isEmpty() ? -1 : 0);
    }

    /**
     * The list that loader read from its file.
     */
    Playlist(PlaylistLoader loader, Context context) {
        this(loader.loaded);
    }

    /**
     * A list can be expanded while the device has a network connection.
     */
    static boolean isExpandable(Context context) {
        NetworkChecker.init(context);
        return NetworkChecker.isAvailable();
    }

    /**
     * Called before a new list is handed to the player. Lists need no preparation.
     */
    static void prepare() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isSameAs(Playlist other) {
        return other != null && EqualsHelper.equal(identifier, other.identifier);
    }

    /**
     * Makes a new random play order.
     */
    void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * The play order: the shuffled one in SHUFFLE mode, made first where the list has none of its
     * size, else the list's own.
     */
    private int trackAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return shuffleOrder.get(position);
    }

    private int positionOf(int index) {
        for (int position = 0; position < items.size(); position++) {
            if (trackAt(position) == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order and returns true, or returns false at the end of the
     * list. A track that ended stays current under ONE_TRACK, and the end wraps to the start
     * under ALL_TRACKS.
     */
    boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order and returns true, or returns false at the start
     * of the list, which wraps to the end under ALL_TRACKS.
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Makes a list straight from the track arrays.
     */
    public static class Builder {

        public enum ExpandState {
            /** Built from the arrays as they are. */
            FIXED,
            PENDING,
            RUNNING,
            EXPANDED,
            CANCELLED,
            FAILED
        }

        String identifier;
        String title;
        String description;
        String website;
        String author;
        String imageUrl;
        String path;
        String activityClass;
        Source source = Source.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        ExpandState expandState = ExpandState.FIXED;
        ArrayList<AudioItem> items = new ArrayList<>();
        List<Integer> shuffleOrder;
        int currentIndex = -1;

        public Builder(Context context) {
            if (context != null) {
                activityClass = context.getClass().getName();
            }
        }

        /**
         * One track for each file, with the title, description and type at the same index.
         */
        Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i])));
            }
            return this;
        }

        Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Makes a list from the track arrays, replacing each remote playlist file (.pls or .m3u) by
     * the streams that it lists. Fetching is slow, so it runs on a worker thread and can be
     * cancelled from another; cancel is checked between entries.
     */
    public static class PlaylistBuilder extends Builder {

        volatile ExpandState state = ExpandState.PENDING;

        PlaylistBuilder(String identifier, String title) {
            super(null);
            this.identifier = identifier;
            this.path = identifier;
            this.title = title;
            this.expandState = ExpandState.EXPANDED;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            for (int i = 0; i < files.length && state == ExpandState.RUNNING; i++) {
                AudioItem.Type type = AudioItem.Type.parse(types[i]);
                if (type == AudioItem.Type.PLS || type == AudioItem.Type.M3U) {
                    try {
                        items.addAll(readStreams(files[i], type, titles[i], descriptions[i]));
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (!isCancelled()) {
                            state = ExpandState.FAILED;
                        }
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            return this;
        }

        /**
         * The expanded list, or null when an entry could not be expanded.
         */
        @Override
        Playlist build() {
            if (state == ExpandState.FAILED) {
                return null;
            }
            if (state == ExpandState.RUNNING) {
                state = ExpandState.EXPANDED;
            }
            return super.build();
        }

        /**
         * Reads the streams that a .pls (FileN= and TitleN= lines) or .m3u (URL lines, each
         * optionally after an #EXTINF line that ends with its title) file lists.
         */
        static List<AudioItem> readStreams(String url, AudioItem.Type type, String title, String description)
                throws IOException {
            List<AudioItem> streams = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            String nextTitle = null;
            for (String line : fetch(url).split("\r?\n")) {
                line = line.trim();
                if (type == AudioItem.Type.PLS) {
                    int equals = line.indexOf('=');
                    String key = equals > 0 ? line.substring(0, equals).toLowerCase() : "";
                    if (key.startsWith("file")) {
                        streams.add(new AudioItem(line.substring(equals + 1).trim(), title, description, AudioItem.Type.STREAM));
                    } else if (key.startsWith("title")) {
                        titles.add(line.substring(equals + 1).trim());
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    nextTitle = line.substring(line.indexOf(',') + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    AudioItem stream = new AudioItem(line, title, description, AudioItem.Type.STREAM);
                    if (nextTitle != null && nextTitle.length() > 0) {
                        stream.title = nextTitle;
                    }
                    streams.add(stream);
                    nextTitle = null;
                }
            }
            // A file that lists several streams names each by its own title.
            for (int i = 0; i < streams.size() && streams.size() > 1 && i < titles.size(); i++) {
                streams.get(i).title = titles.get(i);
            }
            if (streams.isEmpty()) {
                throw new IOException("No stream in " + url);
            }
            return streams;
        }

        private static String fetch(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                return readText(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }
    }

    static String readText(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) > 0; ) {
                text.append(buffer, 0, n);
            }
        } finally {
            reader.close();
        }
        return text.toString();
    }

    /**
     * Saves a list to a JSON file in the app's files folder, with the time it was saved, and
     * loads such a file back. A load can be cancelled from another thread.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        volatile LoadState state = LoadState.PENDING;
        long timestamp;
        private final Playlist playlist;
        private Builder loaded;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        void save(Context context, String filename) throws IOException {
            try {
                JSONObject json = new JSONObject();
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("identifier", playlist.identifier);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("website", playlist.website);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("path", playlist.path);
                json.put("activityClass", playlist.activityClass);
                json.put("source", playlist.source.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("expandState", playlist.expandState.name());
                json.put("currentIndex", playlist.currentIndex);
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
                }
                json.put("items", items);
                FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Reads the file; throws FileNotFoundException when there is none. A file that does not
         * parse leaves the state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            File file = new File(context.getFilesDir(), filename);
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            if (state == LoadState.PENDING) {
                state = LoadState.RUNNING;
            }
            String text = readText(new FileInputStream(file));
            try {
                JSONObject json = new JSONObject(text);
                Builder builder = new Builder(null);
                builder.identifier = json.optString("identifier", null);
                builder.title = json.optString("title", null);
                builder.description = json.optString("description", null);
                builder.website = json.optString("website", null);
                builder.author = json.optString("author", null);
                builder.imageUrl = json.optString("imageUrl", null);
                builder.path = json.optString("path", null);
                builder.activityClass = json.optString("activityClass", null);
                builder.source = Source.valueOf(json.getString("source"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.expandState = Builder.ExpandState.valueOf(json.getString("expandState"));
                builder.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    builder.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        builder.shuffleOrder.add(order.getInt(i));
                    }
                }
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.Type.valueOf(entry.getString("type")));
                    item.album = entry.optString("album", null);
                    item.artist = entry.optString("artist", null);
                    item.year = entry.optString("year", null);
                    builder.items.add(item);
                }
                timestamp = json.getLong("timestamp");
                loaded = builder;
                if (state == LoadState.RUNNING) {
                    state = LoadState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                if (state == LoadState.RUNNING) {
                    state = LoadState.FAILED;
                }
            }
        }
    }
}
