/*
 * Stand-in for the plugin market's server (getConfig, getLatestVersion and the file downloads it
 * hands out), which can't be had: it answers on this machine's loopback from a catalogue folder.
 *
 * Catalogue: collections.json lists the collections, each with its configureID, type, description
 * and plugin folders. A plugin folder holds plugin.json (the plugin's texts, style and resource
 * names), icon.png, pictures/*.png and the plugin bundle (*.apk), plus the resource file named by
 * pluginResName when there is one. A file's id is "<plugin folder>/<path in the folder>".
 */
package com.huawei.pluginmarket.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Runs an HTTP server on the loopback address, with a cached pool of daemon threads, that answers
 * two POST endpoints taking JSON and a GET file endpoint from a catalogue folder. It reads
 * collections.json and plugin.json again on every request. getConfig finds the collection whose
 * configureID matches and lists its plugins. Each plugin is its plugin.json plus file ids, the
 * bundle size in KiB rounded up, and the Bundle-Version from the bundle's manifest.
 * getLatestVersion gives each file a download URL built from the request's Host header, a SHA-256
 * key and its modified time as ver. It also gives a per-id download count, kept in a concurrent
 * map for the server's lifetime. A file id resolves only to the icon, pictures, bundle or resource
 * file of a folder listed in collections.json; any other id gets a 404 or resultCode 1. A body
 * that fails to parse or lacks a field the code reads gets a 400 with resultCode 1. Each exchange
 * is closed in the finally block.
 */
public final class PluginMarketServer {
    private static final String CONFIG_PATH = "/servicesupport/updateserver/getConfig";
    private static final String LATEST_VERSION_PATH = "/servicesupport/updateserver/getLatestVersion";
    private static final String FILES_PATH = "/files/";

    private static final int RESULT_OK = 0;
    private static final int RESULT_NOT_FOUND = 1;

    /**
     * countDownloads value of a request that reports a finished download.
     */
    private static final String COUNT_DOWNLOAD = "2";

    private final File catalogue;
    private final HttpServer httpServer;
    private final Map<String, AtomicInteger> downloads = new ConcurrentHashMap<>();

    private PluginMarketServer(File catalogue, HttpServer httpServer) {
        this.catalogue = catalogue;
        this.httpServer = httpServer;
    }

    /**
     * Starts a server for the catalogue on the loopback address.
     *
     * @param catalogue catalogue folder
     * @param port port, or 0 for any free one
     * @return the running server
     * @throws IOException when the port cannot be bound
     */
    public static PluginMarketServer start(File catalogue, int port) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final PluginMarketServer server = new PluginMarketServer(catalogue, httpServer);
        httpServer.createContext("/", exchange -> server.handle(exchange));
        httpServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "PluginMarketServer");
            thread.setDaemon(true);
            return thread;
        }));
        httpServer.start();
        log("serving " + catalogue.getAbsolutePath() + " on port " + server.getPort());
        return server;
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    public void stop() {
        httpServer.stop(0);
    }

    private static void log(String message) {
        System.out.println("[PluginMarketServer] " + message);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            if ("POST".equals(method) && CONFIG_PATH.equals(path)) {
                JsonObject request = readJson(exchange);
                sendJson(exchange, 200, getConfig(request.get("configureID").getAsString()));
            } else if ("POST".equals(method) && LATEST_VERSION_PATH.equals(path)) {
                sendJson(exchange, 200, getLatestVersion(readJson(exchange), exchange.getRequestHeaders().getFirst("Host")));
            } else if ("GET".equals(method) && path.startsWith(FILES_PATH)) {
                sendFile(exchange, path.substring(FILES_PATH.length()));
            } else {
                log(method + " " + path + " -> 404");
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (RuntimeException e) {
            // A body that is not the JSON the API takes.
            log("bad request: " + e);
            JsonObject error = new JsonObject();
            error.addProperty("resultCode", RESULT_NOT_FOUND);
            sendJson(exchange, 400, error);
        } finally {
            exchange.close();
        }
    }

    private static JsonObject readJson(HttpExchange exchange) throws IOException {
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static void sendJson(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        log(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + code + " " + body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * getConfig: the collection of the configureID, with its plugins, as the JSON text of a
     * one-element array in "result".
     */
    private JsonObject getConfig(String configureId) throws IOException {
        JsonObject response = new JsonObject();
        response.addProperty("resultType", "config");
        for (JsonElement element : readCatalogueJson("collections.json").getAsJsonArray()) {
            JsonObject collection = element.getAsJsonObject();
            if (!configureId.equals(collection.get("configureID").getAsString())) {
                continue;
            }
            JsonArray captureModels = new JsonArray();
            for (JsonElement pluginDir : collection.getAsJsonArray("plugins")) {
                JsonObject plugin = getPlugin(pluginDir.getAsString());
                if (plugin != null) {
                    captureModels.add(plugin);
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("type", collection.get("type").getAsString());
            result.addProperty("description", collection.get("description").getAsString());
            result.add("captureModels", captureModels);
            JsonArray results = new JsonArray();
            results.add(result);
            response.addProperty("resultCode", RESULT_OK);
            response.addProperty("description", collection.get("description").getAsString());
            response.addProperty("result", results.toString());
            return response;
        }
        response.addProperty("resultCode", RESULT_NOT_FOUND);
        response.addProperty("info", "no configuration " + configureId);
        return response;
    }

    /**
     * A plugin as the market lists it: its plugin.json and the ids, name, size and version of its
     * files. Null when the folder holds no plugin bundle.
     */
    private JsonObject getPlugin(String pluginDir) throws IOException {
        File directory = new File(catalogue, pluginDir);
        File bundle = findBundle(directory);
        if (bundle == null) {
            log("no plugin bundle in " + directory);
            return null;
        }
        JsonObject plugin = readCatalogueJson(pluginDir + "/plugin.json").getAsJsonObject();
        plugin.addProperty("iconId", pluginDir + "/icon.png");
        JsonArray pictureIdList = new JsonArray();
        for (String picture : listPictures(directory)) {
            pictureIdList.add(pluginDir + "/pictures/" + picture);
        }
        plugin.add("pictureIdList", pictureIdList);
        plugin.addProperty("pluginFileId", pluginDir + "/" + bundle.getName());
        plugin.addProperty("pluginFileName", bundle.getName());
        plugin.addProperty("fileSize", String.valueOf((bundle.length() + 1023) / 1024));
        plugin.addProperty("version", getBundleVersion(bundle));
        File resFile = getResFile(directory, plugin);
        if (resFile != null) {
            plugin.addProperty("pluginResId", pluginDir + "/" + resFile.getName());
        }
        return plugin;
    }

    /**
     * getLatestVersion: the details of one file ({"fileId", "ver", "countDownloads"}) or of a batch
     * ({"isBatch": "1", "fileId": [...]}). countDownloads "2" counts a download of the file first.
     */
    private JsonObject getLatestVersion(JsonObject request, String host) throws IOException {
        if (!request.has("isBatch")) {
            return getFileDetail(request, host);
        }
        JsonArray fileInfos = new JsonArray();
        for (JsonElement element : request.getAsJsonArray("fileId")) {
            fileInfos.add(getFileDetail(element.getAsJsonObject(), host));
        }
        JsonObject response = new JsonObject();
        response.addProperty("resultCode", RESULT_OK);
        response.add("fileInfos", fileInfos);
        return response;
    }

    private JsonObject getFileDetail(JsonObject parameter, String host) throws IOException {
        String fileId = parameter.get("fileId").getAsString();
        JsonObject detail = new JsonObject();
        detail.addProperty("fileId", fileId);
        File file = findFile(fileId);
        if (file == null) {
            detail.addProperty("resultCode", RESULT_NOT_FOUND);
            return detail;
        }
        AtomicInteger count = downloads.computeIfAbsent(fileId, id -> new AtomicInteger());
        JsonElement countDownloads = parameter.get("countDownloads");
        if (countDownloads != null && COUNT_DOWNLOAD.equals(countDownloads.getAsString())) {
            count.incrementAndGet();
        }
        detail.addProperty("resultCode", RESULT_OK);
        detail.addProperty("downloadUrl", "http://" + host + FILES_PATH + fileId);
        detail.addProperty("key", sha256(file));
        // The version is the file's time in milliseconds; the market shows it as the update date.
        detail.addProperty("ver", String.valueOf(file.lastModified()));
        if (file.getName().endsWith(".apk")) {
            detail.addProperty("verInfo", getBundleVersion(file));
        }
        detail.addProperty("downloads", String.valueOf(count.get()));
        return detail;
    }

    /**
     * Streams a file, with its length so that the client can show the progress.
     */
    private void sendFile(HttpExchange exchange, String fileId) throws IOException {
        File file = findFile(fileId);
        if (file == null) {
            log("GET " + fileId + " -> 404");
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        log("GET " + fileId + " -> 200 " + file.length() + " bytes");
        exchange.getResponseHeaders().set("Content-Type",
                file.getName().endsWith(".png") ? "image/png" : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /**
     * The file of an id, when the id names the icon, a picture, the bundle or the resource file of
     * a plugin listed in collections.json; null otherwise.
     */
    private File findFile(String fileId) throws IOException {
        int separator = fileId.indexOf('/');
        if (separator <= 0) {
            return null;
        }
        String pluginDir = fileId.substring(0, separator);
        if (!isListed(pluginDir)) {
            return null;
        }
        return getFiles(pluginDir).get(fileId);
    }

    private boolean isListed(String pluginDir) throws IOException {
        for (JsonElement element : readCatalogueJson("collections.json").getAsJsonArray()) {
            for (JsonElement listed : element.getAsJsonObject().getAsJsonArray("plugins")) {
                if (pluginDir.equals(listed.getAsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    private Map<String, File> getFiles(String pluginDir) throws IOException {
        File directory = new File(catalogue, pluginDir);
        Map<String, File> files = new LinkedHashMap<>();
        File icon = new File(directory, "icon.png");
        if (icon.isFile()) {
            files.put(pluginDir + "/icon.png", icon);
        }
        for (String picture : listPictures(directory)) {
            files.put(pluginDir + "/pictures/" + picture, new File(directory, "pictures/" + picture));
        }
        File bundle = findBundle(directory);
        if (bundle != null) {
            files.put(pluginDir + "/" + bundle.getName(), bundle);
        }
        File resFile = getResFile(directory, readCatalogueJson(pluginDir + "/plugin.json").getAsJsonObject());
        if (resFile != null) {
            files.put(pluginDir + "/" + resFile.getName(), resFile);
        }
        return files;
    }

    private static String[] listPictures(File directory) {
        String[] pictures = new File(directory, "pictures").list((dir, name) -> name.endsWith(".png"));
        if (pictures == null) {
            return new String[0];
        }
        Arrays.sort(pictures);
        return pictures;
    }

    /**
     * The plugin bundle: the folder's .apk file that is not the resource file.
     */
    private File findBundle(File directory) throws IOException {
        File pluginJson = new File(directory, "plugin.json");
        if (!pluginJson.isFile()) {
            return null;
        }
        JsonObject plugin = readCatalogueJson(directory.getName() + "/plugin.json").getAsJsonObject();
        File resFile = getResFile(directory, plugin);
        File[] bundles = directory.listFiles((dir, name) -> name.endsWith(".apk"));
        if (bundles == null) {
            return null;
        }
        Arrays.sort(bundles);
        for (File bundle : bundles) {
            if (!bundle.equals(resFile)) {
                return bundle;
            }
        }
        return null;
    }

    private static File getResFile(File directory, JsonObject plugin) {
        JsonElement pluginResName = plugin.get("pluginResName");
        if (pluginResName == null) {
            return null;
        }
        File resFile = new File(directory, pluginResName.getAsString());
        return resFile.isFile() ? resFile : null;
    }

    private static String getBundleVersion(File bundle) throws IOException {
        try (JarFile jarFile = new JarFile(bundle)) {
            Manifest manifest = jarFile.getManifest();
            return manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-Version");
        }
    }

    private JsonElement readCatalogueJson(String name) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(new File(catalogue, name)),
                StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    /**
     * SHA-256 of the file's contents in lower-case hex: the key the market checks a download
     * against.
     */
    private static String sha256(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            for (int len = in.read(buffer); len != -1; len = in.read(buffer)) {
                digest.update(buffer, 0, len);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
