/*
 * Shows a scrollable list of free SOCKS5 proxies gathered from several public lists, and a
 * double-click on a row passes that proxy's address to McVPN.setVpnEnabled. The first time the
 * screen opens, fetchVpns reads every source on a background thread into the static CACHED_VPNS
 * list and removes duplicate ip:port pairs. It then starts geolocation lookups for entries whose
 * country is unknown and queues populateList on the client thread. populateList rebuilds the rows
 * from a copy of that list, and each VpnEntry constructor starts at most one SOCKS5 probe per
 * proxy and one flag download per country code. Each probe or lookup result updates the shared
 * record and queues populateList again, so the list re-sorts as results arrive. The caches are
 * static and outlive the screen, so reopening it reuses the fetched list instead of fetching
 * again.
 */
package com.example.mcvpn.gui;

import com.example.mcvpn.McVPN;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4280;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * One instance per opening of the screen; it keeps the screen to return to, while everything
 * fetched or measured lives in the static caches and is shared by all instances.
 */
public class VpnListScreen extends class_437 {
    private final class_437 parent;
    private VpnListWidget vpnList;
    /**
     * Shared by all screen instances and by the fetch, lookup and probe threads; every bulk read
     * or write in this class goes through synchronized(CACHED_VPNS), and the VpnEntryData records
     * in it are updated in place rather than replaced.
     */
    private static final List<VpnEntryData> CACHED_VPNS = new ArrayList<>();
    /**
     * Maps a lower-case country code such as "de" to its texture id; the id is stored before its
     * download finishes, so each code is requested at most once per run, even if that download
     * fails.
     */
    private static final Map<String, class_2960> FLAG_CACHE = new HashMap<>();
    /**
     * Keyed by IP; PENDING is stored while a lookup runs and FAILED after a failure, so
     * geoEnrichAsync sends at most one request per IP; a concurrent map because the results are
     * written from pool threads.
     */
    private static final Map<String, Geo> GEO_CACHE = new ConcurrentHashMap<>();
    /**
     * Always answers with a direct connection, so the geolocation and flag requests ignore
     * ProxySelector.getDefault(), which the list download uses.
     */
    private static final ProxySelector NO_PROXY_SELECTOR = new ProxySelector() {
        @Override
        public List<java.net.Proxy> select(java.net.URI uri) {
            // A one-element list containing only NO_PROXY means every URI is connected directly.
            return java.util.Collections.singletonList(java.net.Proxy.NO_PROXY);
        }
        @Override
        public void connectFailed(java.net.URI uri, java.net.SocketAddress sa, java.io.IOException ioe) { }
    };
    /**
     * Set at the start of fetchVpns and cleared in its finally block; method_25426 checks it to
     * avoid starting a second fetch, and method_25394 uses it to draw "Loading...".
     */
    private boolean loading = false;
    /**
     * Starts on, so only proxies that have already passed the probe are listed; with the cache
     * warm the list fills in as probe results arrive.
     */
    private boolean filterAliveOnly = true;
    private VpnButton filterButton;

    /**
     * The parent is kept so that method_25419 can put it back on screen when this one closes.
     */
    public VpnListScreen(class_437 parent) {
        super(class_2561.method_43470("VPN List"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Rows are 40 px high and start 32 px from the top, with the widget 64 px shorter than the
        // screen; a row holds the 32 px flag drawn 2 px below its top.
        this.vpnList = new VpnListWidget(this.field_22787, this.field_22789, this.field_22790 - 64, 32, 40, 0);
        this.method_37063(this.vpnList);
        // Filter toggle button at top-right
        this.filterButton = new VpnButton(this.field_22789 - 140, 8, 130, 20, class_2561.method_43470(getFilterLabel()), button -> {
            this.filterAliveOnly = !this.filterAliveOnly;
            this.filterButton.method_25355(class_2561.method_43470(getFilterLabel()));
            this.populateList();
        });
        this.method_37063(this.filterButton);

        // Populate or fetch list
        if (CACHED_VPNS.isEmpty() && !loading) {
            fetchVpns();
        } else {
            this.populateList();
        }
    }

    /**
     * Runs the five sources one after another on a pool thread, each in its own try block, so a
     * failing source is logged and the rest still run; loading is cleared in finally even after an
     * unexpected error.
     */
    private void fetchVpns() {
        loading = true;
        CompletableFuture.runAsync(() -> {
            try {
                // Follows every redirect, including from HTTPS to HTTP, and uses the default proxy
                // selector for all list downloads.
                HttpClient client = HttpClient.newBuilder()
                        .followRedirects(HttpClient.Redirect.ALWAYS)
                        .proxy(ProxySelector.getDefault())
                        .build();

                // Source 1: JSON list of socks5 proxies.
                try {
                    String source1 = "https://raw.githubusercontent.com/sunny9577/proxy-scraper/master/proxies.json";
                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create(source1))
                            .header("User-Agent", "Mozilla/5.0")
                            .build();
                    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

                    // Expects a JSON object whose "socks5" array holds objects with "ip", "port"
                    // and an optional "country"; any other shape adds nothing.
                    com.google.gson.JsonObject json = new Gson().fromJson(response.body(), com.google.gson.JsonObject.class);
                    if (json != null && json.has("socks5") && json.get("socks5").isJsonArray()) {
                        JsonArray data = json.getAsJsonArray("socks5");
                        // Holding the lock for the whole loop means a populateList snapshot sees
                        // either none or all of this source's entries.
                        synchronized(CACHED_VPNS) {
                            for (com.google.gson.JsonElement element : data) {
                                try {
                                    com.google.gson.JsonObject obj = element.getAsJsonObject();
                                    String ip = obj.get("ip").getAsString();
                                    int port = obj.get("port").getAsInt();
                                    // A missing country becomes "Unknown", which later makes the
                                    // entry a candidate for geolocation lookup.
                                    String countryCode = obj.has("country") ? obj.get("country").getAsString() : "Unknown";
                                    String countryName = countryCode;
                                    try {
                                        if (!"Unknown".equalsIgnoreCase(countryCode)) {
                                            // Turns a two-letter code into an English name, e.g.
                                            // "DE" gives "Germany"; a blank result falls back to
                                            // the code itself.
                                            countryName = new java.util.Locale("", countryCode).getDisplayCountry(java.util.Locale.ENGLISH);
                                            if (countryName == null || countryName.isBlank()) countryName = countryCode;
                                        }
                                    } catch (Throwable ignored) { }
                                    CACHED_VPNS.add(new VpnEntryData(countryName, countryCode, "Unknown", ip, port));
                                } catch (Exception ignored) { }
                            }
                        }
                    }
                } catch (Exception e) {
                    McVPN.LOGGER.error("Failed to fetch from Source 1", e);
                }

                // Source 2: GeoNode (provides region for some proxies)
                try {
                    String source2 = "https://proxylist.geonode.com/api/proxy-list?limit=500&page=1&sort_by=lastChecked&sort_type=desc&protocols=socks5";
                    HttpRequest request2 = HttpRequest.newBuilder()
                            .uri(URI.create(source2))
                            .header("User-Agent", "Mozilla/5.0")
                            .build();
                    HttpResponse<String> response2 = client.send(request2, HttpResponse.BodyHandlers.ofString());
                    com.google.gson.JsonObject json2 = new Gson().fromJson(response2.body(), com.google.gson.JsonObject.class);
                    if (json2 != null && json2.has("data") && json2.get("data").isJsonArray()) {
                        JsonArray data2 = json2.getAsJsonArray("data");
                        synchronized (CACHED_VPNS) {
                            for (com.google.gson.JsonElement element : data2) {
                                try {
                                    com.google.gson.JsonObject obj = element.getAsJsonObject();
                                    String ip = obj.get("ip").getAsString();
                                    // This source sends the port as a string, so it is parsed; a
                                    // value that is not a number throws, and the element is
                                    // skipped.
                                    int port = Integer.parseInt(obj.get("port").getAsString());
                                    // There is no presence check here, so an element without
                                    // "country" throws and is skipped as a whole.
                                    String countryCode = obj.get("country").getAsString();
                                    String countryName = countryCode;
                                    try {
                                        countryName = new java.util.Locale("", countryCode).getDisplayCountry(java.util.Locale.ENGLISH);
                                        if (countryName == null || countryName.isBlank()) countryName = countryCode;
                                    } catch (Throwable ignored) { }
                                    // A missing region and a JSON null region are both shown as
                                    // "Unknown".
                                    String region = obj.has("region") && !obj.get("region").isJsonNull() ? obj.get("region").getAsString() : "Unknown";
                                    CACHED_VPNS.add(new VpnEntryData(countryName, countryCode, region, ip, port));
                                } catch (Exception ignored) { }
                            }
                        }
                    }
                } catch (Exception e) {
                    McVPN.LOGGER.error("Failed to fetch from Source 2", e);
                }

                // Source 3: Proxyscan, filtered to the European country list.
                try {
                    // Joins all 31 codes with commas, e.g. "DE,FR,NL,...,MT", so one request
                    // covers every listed country.
                    String codes = String.join(",", EU_CODES);
                    String proxyscanUrl = "https://www.proxyscan.io/api/proxy?type=socks5&limit=100&last_check=3600&country=" + codes;
                    HttpRequest request3 = HttpRequest.newBuilder()
                            .uri(URI.create(proxyscanUrl))
                            .header("User-Agent", "Mozilla/5.0")
                            .build();
                    HttpResponse<String> response3 = client.send(request3, HttpResponse.BodyHandlers.ofString());
                    // Parsed as a generic element because a usable reply is a top-level array; any
                    // other reply, such as an object, is ignored.
                    com.google.gson.JsonElement root = new Gson().fromJson(response3.body(), com.google.gson.JsonElement.class);
                    if (root != null && root.isJsonArray()) {
                        JsonArray arr = root.getAsJsonArray();
                        for (com.google.gson.JsonElement el : arr) {
                            try {
                                com.google.gson.JsonObject obj = el.getAsJsonObject();
                                String ip = obj.get("Ip").getAsString();
                                int port = obj.get("Port").getAsInt();
                                String countryCode = null;
                                String countryName = null;
                                if (obj.has("Location") && obj.get("Location").isJsonObject()) {
                                    com.google.gson.JsonObject loc = obj.getAsJsonObject("Location");
                                    if (loc.has("countryCode") && !loc.get("countryCode").isJsonNull()) countryCode = loc.get("countryCode").getAsString();
                                    if (loc.has("country") && !loc.get("country").isJsonNull()) countryName = loc.get("country").getAsString();
                                }
                                // A missing or blank country code becomes "Unknown", which
                                // qualifies the entry for lookup; a missing name then falls back
                                // to the code.
                                if (countryCode == null || countryCode.isBlank()) countryCode = "Unknown";
                                if (countryName == null || countryName.isBlank()) countryName = countryCode;
                                // Unlike the other sources, the lock is taken per entry here, so a
                                // snapshot taken meanwhile can hold part of this source.
                                synchronized (CACHED_VPNS) {
                                    CACHED_VPNS.add(new VpnEntryData(countryName, countryCode, "Unknown", ip, port));
                                }
                            } catch (Exception ignored) {}
                        }
                    }
                } catch (Exception e) {
                    McVPN.LOGGER.error("Failed to fetch from Proxyscan", e);
                }

                // Source 4: ProxyScrape, one request per country code
                try {
                    // Sends one request per country code, so 31 requests in sequence; a failure
                    // for one code is swallowed and the loop moves on to the next.
                    for (String cc : EU_CODES) {
                        try {
                            String url = "https://api.proxyscrape.com/v3/free-proxy-list/get?request=displayproxies&proxy_format=ipport&format=text&protocol=socks5&timeout=3000&country=" + cc;
                            HttpRequest requestPS = HttpRequest.newBuilder()
                                    .uri(URI.create(url))
                                    .header("User-Agent", "Mozilla/5.0")
                                    .build();
                            HttpResponse<String> responsePS = client.send(requestPS, HttpResponse.BodyHandlers.ofString());
                            String body = responsePS.body();
                            if (body == null || body.isBlank()) continue;
                            // The reply is plain text with one ip:port per line; the trim below
                            // also removes a trailing carriage return.
                            String[] lines = body.split("\n");
                            synchronized (CACHED_VPNS) {
                                for (String l : lines) {
                                    try {
                                        l = l.trim();
                                        if (l.isEmpty()) continue;
                                        String[] parts = l.split(":");
                                        if (parts.length < 2) continue;
                                        String ip = parts[0].trim();
                                        int port = Integer.parseInt(parts[1].trim());
                                        // Map code to English country name
                                        String name;
                                        try {
                                            // Each line takes the country of the request that
                                            // returned it, because this format carries no country
                                            // of its own.
                                            name = new java.util.Locale("", cc).getDisplayCountry(java.util.Locale.ENGLISH);
                                            if (name == null || name.isBlank()) name = cc;
                                        } catch (Throwable t) { name = cc; }
                                        CACHED_VPNS.add(new VpnEntryData(name, cc, "Unknown", ip, port));
                                    } catch (Exception ignored) {}
                                }
                            }
                        } catch (Exception ignored) { }
                    }
                } catch (Exception e) {
                    McVPN.LOGGER.error("Failed to fetch from ProxyScrape EU", e);
                }

                // Source 5: Final fallback if still very low count
                if (CACHED_VPNS.size() < 100) {
                    try {
                        String source5 = "https://raw.githubusercontent.com/TheSpeedX/SOCKS-List/master/socks5.txt";
                        HttpRequest request5 = HttpRequest.newBuilder()
                                .uri(URI.create(source5))
                                .header("User-Agent", "Mozilla/5.0")
                                .build();
                        HttpResponse<String> response5 = client.send(request5, HttpResponse.BodyHandlers.ofString());
                        String[] lines = response5.body().split("\n");
                        synchronized (CACHED_VPNS) {
                            for (String line : lines) {
                                try {
                                    line = line.trim();
                                    if (line.isEmpty()) continue;
                                    String[] parts = line.split(":");
                                    if (parts.length >= 2) {
                                        String ip = parts[0];
                                        int port = Integer.parseInt(parts[1]);
                                        CACHED_VPNS.add(new VpnEntryData("Unknown", "Unknown", "Unknown", ip, port));
                                    }
                                } catch (Exception ignored) { }
                            }
                        }
                    } catch (Exception e) {
                        McVPN.LOGGER.error("Failed to fetch from Source 3", e);
                    }
                }

                // De-duplicate by ip:port to avoid duplicates across sources
                synchronized (CACHED_VPNS) {
                    // Keeps the first record for each ip:port, so source order decides which one
                    // survives: an address found by the first source with region "Unknown" wins
                    // over the same address found later with a region.
                    List<VpnEntryData> unique = new ArrayList<>();
                    java.util.Set<String> seen = new java.util.HashSet<>();
                    for (VpnEntryData d : CACHED_VPNS) {
                        String key = d.ip + ":" + d.port;
                        if (seen.add(key)) unique.add(d);
                    }
                    // The list is refilled in place rather than swapped because the field is final
                    // and shared with other threads.
                    CACHED_VPNS.clear();
                    CACHED_VPNS.addAll(unique);
                }

                // Post-process: enrich entries with country/region via ip-api (best effort)
                int enriched = 0;
                synchronized (CACHED_VPNS) {
                    for (VpnEntryData d : CACHED_VPNS) {
                        // A record qualifies if either its name or its code equals "Unknown",
                        // ignoring case; IPs already in GEO_CACHE still count toward the cap even
                        // though geoEnrichAsync returns at once for them.
                        if (("Unknown".equalsIgnoreCase(d.country) || "Unknown".equalsIgnoreCase(d.countryCode)) && enriched < 150) {
                            enriched++;
                            geoEnrichAsync(d);
                        }
                    }
                }

                // Queued on the client thread because populateList changes the widget; it runs
                // even if some or all sources failed.
                class_310.method_1551().execute(this::populateList);
            } catch (Exception e) {
                McVPN.LOGGER.error("Global fetch error", e);
            } finally {
                loading = false;
            }
        });
    }

    /**
     * The PENDING marker is stored synchronously, before the task starts, so a repeat call for the
     * same IP returns early; a successful result is written into the shared record on the client
     * thread, followed by a full re-sort.
     */
    private void geoEnrichAsync(VpnEntryData data) {
        if (data == null || data.ip == null) return;
        if (GEO_CACHE.containsKey(data.ip)) return;
        GEO_CACHE.put(data.ip, Geo.PENDING);
        CompletableFuture.runAsync(() -> {
            try {
                HttpClient http = HttpClient.newBuilder()
                        .followRedirects(HttpClient.Redirect.NORMAL)
                        .proxy(NO_PROXY_SELECTOR)
                        .build();
                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create("http://ip-api.com/json/" + data.ip + "?fields=status,country,countryCode,regionName"))
                        .header("User-Agent", "Mozilla/5.0")
                        .build();
                HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
                com.google.gson.JsonObject json = new Gson().fromJson(resp.body(), com.google.gson.JsonObject.class);
                // Only a status of "success" (ignoring case) is used; any other reply, and any
                // exception, records FAILED so the IP is never queried again.
                if (json != null && json.has("status") && "success".equalsIgnoreCase(json.get("status").getAsString())) {
                    // Each value falls back to what the record already holds when the reply leaves
                    // it out or sets it to null.
                    String cc = json.has("countryCode") && !json.get("countryCode").isJsonNull() ? json.get("countryCode").getAsString() : data.countryCode;
                    String name = json.has("country") && !json.get("country").isJsonNull() ? json.get("country").getAsString() : data.country;
                    String region = json.has("regionName") && !json.get("regionName").isJsonNull() ? json.get("regionName").getAsString() : data.region;
                    GEO_CACHE.put(data.ip, new Geo(name, cc, region));
                    // The fields are changed and the list rebuilt in one client-thread task, so
                    // the sort sees all three new values together.
                    class_310.method_1551().execute(() -> {
                        data.countryCode = cc;
                        data.country = name;
                        data.region = region;
                        populateList();
                    });
                } else {
                    GEO_CACHE.put(data.ip, Geo.FAILED);
                }
            } catch (Exception ignored) {
                GEO_CACHE.put(data.ip, Geo.FAILED);
            }
        });
    }

    /**
     * Clears the rows, then works on a copy taken under the lock, so filtering and sorting never
     * change the shared list or hold its lock; returns early if method_25426 has not yet created
     * the widget.
     */
    private void populateList() {
        if (vpnList == null) return;
        vpnList.method_25339();
        List<VpnEntryData> source;
        synchronized (CACHED_VPNS) {
            source = new ArrayList<>(CACHED_VPNS);
        }
        // Start the check of every fetched proxy, shown or not: the VpnEntry constructor starts it once
        source.forEach(VpnEntry::new);
        // Filter if enabled
        if (filterAliveOnly) {
            // Keeps ALIVE and SLOW; UNKNOWN (not yet probed) and DEAD are hidden until the filter
            // is turned off.
            source.removeIf(d -> d.status != Status.ALIVE && d.status != Status.SLOW);
        }
        // Sort: by status rank then by ping ms then by country, region, then ip:port
        source.sort((a, b) -> {
            int ra = statusRank(a.status);
            int rb = statusRank(b.status);
            if (ra != rb) return Integer.compare(ra, rb);
            int pa = a.pingMs >= 0 ? a.pingMs : Integer.MAX_VALUE;
            int pb = b.pingMs >= 0 ? b.pingMs : Integer.MAX_VALUE;
            if (pa != pb) return Integer.compare(pa, pb);
            int c = a.country.compareToIgnoreCase(b.country);
            if (c != 0) return c;
            c = a.region.compareToIgnoreCase(b.region);
            if (c != 0) return c;
            return (a.ip + ":" + a.port).compareTo(b.ip + ":" + b.port);
        });
        for (VpnEntryData data : source) {
            vpnList.method_25321(new VpnEntry(data));
        }
    }

    /**
     * Gives the sort order ALIVE, SLOW, UNKNOWN, DEAD; the switch covers all four constants, so it
     * needs no default.
     */
    private int statusRank(Status s) {
        return switch (s) {
            case ALIVE -> 0;
            case SLOW -> 1;
            case UNKNOWN -> 2;
            case DEAD -> 3;
        };
    }

    private String getFilterLabel() {
        return "Alive only: " + (filterAliveOnly ? "ON" : "OFF");
    }

    /**
     * Draws the list over the base screen, then the title centred at y 8, and while a fetch runs
     * "Loading..." in the middle of the screen.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        this.vpnList.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 8, 0xFFFFFFFF);
        if (loading) {
            context.method_25300(this.field_22793, "Loading...", this.field_22789 / 2, this.field_22790 / 2, 0xFFFFFFFF);
        }
    }

    /**
     * Draws the whole 32x32 texture at its own size; the id may be drawn before its download has
     * registered a texture.
     */
    private void drawFlag(class_332 context, class_2960 flagId, int x, int y) {
        context.method_25290(class_1921::method_62277, flagId, x, y, 0.0F, 0.0F, 32, 32, 32, 32);
    }

    /**
     * The lasting record of one proxy, shared by every row built for it; location starts from the
     * source and may be replaced once by a lookup, and status and pingMs stay UNKNOWN and -1 until
     * the probe reports.
     */
    private static class VpnEntryData {
        volatile String country;
        volatile String countryCode;
        volatile String region;
        final String ip;
        final int port;
        volatile Status status = Status.UNKNOWN;
        /**
         * -1 means not measured; a probe that fails always leaves it at -1, since it is set only
         * after a complete handshake.
         */
        volatile int pingMs = -1;
        // Set once the reachability check has been started for this proxy
        volatile boolean preflightStarted = false;
        // Time of the last click on this proxy's row, kept here as each refresh makes the rows anew
        long lastClickTime = 0;
        VpnEntryData(String country, String countryCode, String region, String ip, int port) {
            this.country = country;
            this.countryCode = countryCode;
            this.region = region;
            this.ip = ip;
            this.port = port;
        }
    }

    /**
     * Result of a geolocation lookup for one IP; this class only checks whether an IP is in
     * GEO_CACHE, so PENDING and FAILED serve just to mark an IP as already tried.
     */
    private static class Geo {
        final String country;
        final String countryCode;
        final String region;
        static final Geo PENDING = new Geo("", "", "");
        static final Geo FAILED = new Geo("", "", "");
        Geo(String c, String cc, String r) { this.country = c; this.countryCode = cc; this.region = r; }
    }

    /**
     * The order of the constants plays no part in sorting; statusRank sets that order.
     */
    private enum Status { UNKNOWN, ALIVE, SLOW, DEAD }

    /**
     * Inner class, so its rows can reach the screen's font and methods; apart from the fixed row
     * width, every override here just calls the superclass.
     */
    class VpnListWidget extends class_4280<VpnEntry> {
        public VpnListWidget(class_310 client, int width, int height, int top, int itemHeight, int headerHeight) {
            super(client, width, height, top, itemHeight, headerHeight);
        }
        @Override
        public int method_25322() { return 300; }
        @Override
        public int method_25321(VpnEntry entry) {
            return super.method_25321(entry);
        }
        @Override
        public void method_25339() {
            super.method_25339();
        }

        @Nullable
        public class_364 method_25399() {
            return super.method_25336();
        }
    }

    /**
     * One row for one proxy, built anew on every populateList; it only reads the shared
     * VpnEntryData, so updates show on the next frame.
     */
    class VpnEntry extends class_4280.class_4281<VpnEntry> {
        private final VpnEntryData data;
        private class_2960 flagId;

        public VpnEntry(VpnEntryData data) {
            this.data = data;
            // normalizeCountryCode runs again inside getFlagTexture; that is harmless because
            // normalizing twice gives the same result, e.g. "gb" stays "gb".
            this.flagId = getFlagTexture(normalizeCountryCode(data.countryCode));
            // Start background preflight to determine alive/slow/dead (once per proxy)
            if (!this.data.preflightStarted) {
                this.data.preflightStarted = true;
                preflightAsync(this.data);
            }
        }

        /**
         * Returns null, meaning no flag, for null, blank or "unknown" input; otherwise it trims
         * and lower-cases, e.g. " DE " gives "de", and "UK" gives "gb".
         */
        private String normalizeCountryCode(String code) {
            if (code == null) return null;
            String c = code.trim().toLowerCase();
            if (c.length() == 0) return null;
            if (c.equals("unknown")) return null;
            if (c.equals("uk")) return "gb"; // map UK to the ISO code GB
            return c;
        }

        /**
         * Connects over TCP with a 2.5 s timeout, does a no-auth SOCKS5 greeting, then asks the
         * proxy to CONNECT to a fixed host; the time from before the connect to the reply decides
         * the status, and the result is posted to the client thread.
         */
        private void preflightAsync(VpnEntryData data) {
            CompletableFuture.runAsync(() -> {
                Status st = Status.UNKNOWN;
                int latency = -1;
                java.net.Socket sock = null;
                try {
                    long start = System.currentTimeMillis();
                    sock = new java.net.Socket();
                    // Connect TCP to the proxy end-point
                    sock.connect(new java.net.InetSocketAddress(data.ip, data.port), 2500);
                    sock.setSoTimeout(2500);

                    java.io.InputStream in = sock.getInputStream();
                    java.io.OutputStream out = sock.getOutputStream();

                    // SOCKS5 greeting: VER=5, NMETHODS=1, METHOD=[0x00] (no auth)
                    out.write(new byte[]{0x05, 0x01, 0x00});
                    out.flush();
                    // readNBytes returns fewer than 2 bytes only if the stream ends first, hence
                    // the length check before reading the bytes.
                    byte[] resp = in.readNBytes(2);
                    if (resp.length != 2 || resp[0] != 0x05 || resp[1] != 0x00) {
                        throw new RuntimeException("SOCKS5 no-auth not accepted");
                    }

                    // Build CONNECT to example.com:80 via socks5
                    String host = "example.com";
                    int targetPort = 80;
                    byte[] hostBytes = host.getBytes(StandardCharsets.US_ASCII);
                    // The request is 5 header bytes (VER, CMD, RSV, ATYP, length), then the host,
                    // then 2 port bytes, so "example.com" (11 bytes) gives 18 bytes.
                    byte[] req = new byte[7 + hostBytes.length];
                    int idx = 0;
                    req[idx++] = 0x05; // VER
                    req[idx++] = 0x01; // CMD CONNECT
                    req[idx++] = 0x00; // RSV
                    req[idx++] = 0x03; // ATYP DOMAIN
                    req[idx++] = (byte) hostBytes.length;
                    System.arraycopy(hostBytes, 0, req, idx, hostBytes.length);
                    idx += hostBytes.length;
                    // The port goes in big-endian order: 80 becomes 0x00, 0x50.
                    req[idx++] = (byte) ((targetPort >> 8) & 0xFF);
                    req[idx] = (byte) (targetPort & 0xFF);
                    out.write(req);
                    out.flush();

                    // Expect: VER REP RSV ATYP ... minimal read of 5 bytes
                    byte[] rep = in.readNBytes(5);
                    if (rep.length < 2 || rep[1] != 0x00) throw new RuntimeException("SOCKS5 connect failed (REP=" + (rep.length>=2? rep[1] : -1) + ")");

                    // Covers the TCP connect plus two round trips through the proxy.
                    latency = (int) (System.currentTimeMillis() - start);
                    // Under 400 ms is ALIVE and anything else is SLOW, e.g. 350 ms gives ALIVE and
                    // both 900 ms and 2000 ms give SLOW; a read or connect over 2.5 s throws and
                    // ends as DEAD.
                    if (latency < 400) st = Status.ALIVE; else if (latency < 1200) st = Status.SLOW; else st = Status.SLOW;
                } catch (Throwable t) {
                    // Any failure, such as refused, timed out or an unexpected reply, marks the
                    // proxy DEAD, with the ping left at -1.
                    st = Status.DEAD;
                } finally {
                    try { if (sock != null) sock.close(); } catch (Exception ignored) {}
                    // Copied into effectively final locals so that the lambda below can capture
                    // them.
                    int lat = latency;
                    Status status = st;
                    // Every finished probe writes its result on the client thread and rebuilds and
                    // re-sorts the whole list.
                    class_310.method_1551().execute(() -> {
                        data.status = status;
                        data.pingMs = lat;
                        populateList();
                    });
                }
            });
        }

        /**
         * Returns the id at once and registers its texture only when the download finishes; a
         * cached id is returned even when its earlier download failed, so that code is never
         * retried.
         */
        private class_2960 getFlagTexture(String countryCode) {
            if (countryCode == null || countryCode.isEmpty()) return null;
            String code = normalizeCountryCode(countryCode);
            if (code == null) return null;
            synchronized (FLAG_CACHE) {
                if (FLAG_CACHE.containsKey(code)) return FLAG_CACHE.get(code);
                // The id sits in the mod's namespace under "flags/", e.g. "flags/de".
                class_2960 id = class_2960.method_60655(McVPN.MOD_ID, "flags/" + code);
                FLAG_CACHE.put(code, id);

                CompletableFuture.runAsync(() -> {
                    try {
                        HttpClient http = HttpClient.newBuilder()
                                .followRedirects(HttpClient.Redirect.NORMAL)
                                .proxy(NO_PROXY_SELECTOR)
                                .build();
                        HttpRequest req = HttpRequest.newBuilder()
                                .uri(URI.create("https://flagcdn.com/w32/" + code + ".png"))
                                .header("User-Agent", "Mozilla/5.0")
                                .build();
                        HttpResponse<byte[]> resp = http.send(req, HttpResponse.BodyHandlers.ofByteArray());
                        byte[] bytes = resp.body();
                        if (bytes == null || bytes.length == 0) return;

                        try (InputStream in = new ByteArrayInputStream(bytes)) {
                            // The image is decoded on the pool thread, while building the texture
                            // and registering it through method_1531().method_4616 are queued on
                            // the client thread.
                            class_1011 image = class_1011.method_4309(in);
                            class_310.method_1551().execute(() -> {
                                class_1043 texture = createFlagTexture("mcvpn-flag-" + code, image);
                                if (texture != null) {
                                    class_310.method_1551().method_1531().method_4616(id, texture);
                                } else {
                                    McVPN.LOGGER.warn("Failed to create texture for flag {}", code);
                                }
                            });
                        }
                    } catch (Exception e) {
                        McVPN.LOGGER.error("Failed to load flag for " + code, e);
                    }
                });
                return id; // return immediately; draw will happen when texture registers
            }
        }

        // The texture is built reflectively so that differing constructor signatures are tolerated.
        private class_1043 createFlagTexture(String debugName, class_1011 image) {
            // Tries a (Supplier, class_1011) constructor first; if there is none, it builds an
            // empty texture the size of the image, copies or sets the pixels, and uploads; any
            // failure gives null, which the caller logs.
            try {
                // 1) Preferred: ctor (Supplier<String>, NativeImage)
                try {
                    java.lang.reflect.Constructor<class_1043> ctor = class_1043.class.getDeclaredConstructor(java.util.function.Supplier.class, class_1011.class);
                    ctor.setAccessible(true);
                    // This path returns at once and makes none of the copy or upload calls below.
                    return ctor.newInstance((java.util.function.Supplier<String>) () -> debugName, image);
                } catch (NoSuchMethodException ignored) { }

                // 2) Fallback: ctor (String name, int w, int h, boolean) then set the image directly via reflection
                java.lang.reflect.Constructor<class_1043> ctor2 = class_1043.class.getDeclaredConstructor(String.class, int.class, int.class, boolean.class);
                ctor2.setAccessible(true);
                // Sized from the decoded image, passing method_4307 and method_4323 in the same
                // order the pixel loop below uses as width and height.
                class_1043 tex = ctor2.newInstance(debugName, image.method_4307(), image.method_4323(), false);

                // Inject the downloaded image into the created texture instance.
                // First attempt: fetch target image via public getImage() and copy pixels manually.
                try {
                    java.lang.reflect.Method getImage = class_1043.class.getMethod("getImage");
                    getImage.setAccessible(true);
                    Object dstObj = getImage.invoke(tex);
                    if (dstObj instanceof class_1011 dst) {
                        // Find a (int,int,int)->void pixel setter and an (int,int)->int pixel getter
                        java.lang.reflect.Method setColorMethod = null;
                        java.lang.reflect.Method getColorMethod = null;
                        // Picks the last declared method of each shape in the order they are
                        // listed; any (int,int,int)->void and any (int,int)->int match, so the
                        // methods used depend only on class_1011's declarations.
                        for (java.lang.reflect.Method m : class_1011.class.getDeclaredMethods()) {
                            Class<?>[] params = m.getParameterTypes();
                            if (params.length == 3 && params[0] == int.class && params[1] == int.class && params[2] == int.class && m.getReturnType() == void.class) {
                                setColorMethod = m;
                            }
                            if (params.length == 2 && params[0] == int.class && params[1] == int.class && m.getReturnType() == int.class) {
                                getColorMethod = m;
                            }
                        }
                        if (setColorMethod != null && getColorMethod != null) {
                            setColorMethod.setAccessible(true);
                            getColorMethod.setAccessible(true);
                            // Copies one pixel per pair of reflective calls, reading from the
                            // decoded image and writing into the texture's own image.
                            for (int yy = 0; yy < image.method_4323(); yy++) {
                                for (int xx = 0; xx < image.method_4307(); xx++) {
                                    int argb = (int) getColorMethod.invoke(image, xx, yy);
                                    setColorMethod.invoke(dst, xx, yy, argb);
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {
                    // Second attempt: set the image via a declared setImage(NativeImage) method
                    try {
                        java.lang.reflect.Method setImage = class_1043.class.getDeclaredMethod("setImage", class_1011.class);
                        setImage.setAccessible(true);
                        setImage.invoke(tex, image);
                    } catch (Throwable ignored2) { }
                }

                // Upload: try upload() with no params first
                try {
                    java.lang.reflect.Method upload = class_1043.class.getMethod("upload");
                    upload.setAccessible(true);
                    upload.invoke(tex);
                } catch (Throwable t) {
                    // Try 4-arg variant as last resort
                    try {
                        java.lang.reflect.Method up4 = class_1043.class.getMethod("upload", int.class, int.class, int.class, boolean.class);
                        up4.setAccessible(true);
                        up4.invoke(tex, 0, 0, 0, false);
                    } catch (Throwable ignored) { }
                }
                return tex;
            } catch (Throwable t) {
                // Any failure in building the texture, such as a missing fallback constructor,
                // ends here, and the caller logs a warning for that code.
                McVPN.LOGGER.warn("Could not construct NativeImageBackedTexture reflectively: {}", t.toString());
                return null;
            }
        }

        @Override
        public void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean hovered, float tickDelta) {
            // Even rows get a faint white background (alpha 0x1A) and odd rows a faint black one
            // (alpha 0x10), so neighbouring rows stand apart.
            int rowBg = (index % 2 == 0) ? 0x1AFFFFFF : 0x10000000;
            context.method_25294(x, y, x + entryWidth, y + entryHeight, rowBg);
            if (flagId != null) {
                // A missing flag, for an unknown or unmapped country code, is drawn as a grey
                // 32x32 square in the same place.
                drawFlag(context, flagId, x, y + 2);
            } else {
                context.method_25294(x, y + 2, x + 32, y + 34, 0xFF444444);
            }

            String title = data.country + " (" + data.region + ")";
            context.method_25303(field_22793, title, x + 38, y + 2, 0xFFFFFF00);
            String address = data.ip + ":" + data.port;
            context.method_25303(field_22793, address, x + 38, y + 15, 0xFFFFFFFF);
            context.method_25303(field_22793, "SOCKS5", x + 38, y + 26, 0xFF888888);

            // Status indicator: right side
            int dotX = x + 260;
            int dotY = y + 12;
            int color;
            String label;
            switch (data.status) {
                // ALIVE and SLOW show the measured ping when there is one; UNKNOWN shows
                // "Checking" in grey until the probe reports.
                case ALIVE -> { color = 0xFF00CC44; label = data.pingMs >= 0 ? data.pingMs + " ms" : "OK"; }
                case SLOW -> { color = 0xFFFFAA00; label = data.pingMs >= 0 ? data.pingMs + " ms" : "Slow"; }
                case DEAD -> { color = 0xFFCC3333; label = "Dead"; }
                default -> { color = 0xFF777777; label = "Checking"; }
            }
            context.method_25294(dotX, dotY, dotX + 8, dotY + 8, color);
            context.method_25303(field_22793, label, dotX + 12, dotY - 1, 0xFFFFFFFF);
        }

        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            // Two clicks on the same proxy within 250 ms count as a double-click; a first click
            // only records its time and passes on to the superclass.
            long currentTime = System.currentTimeMillis();
            if (currentTime - data.lastClickTime < 250) {
                // Prevent enabling if dead
                if (data.status == Status.DEAD) return true;
                // Enables the proxy at this address and then closes the screen, returning to the
                // parent.
                McVPN.setVpnEnabled(true, data.ip, data.port);
                VpnListScreen.this.method_25419();
                return true;
            }
            data.lastClickTime = currentTime;
            return super.method_25402(mouseX, mouseY, button);
        }

        @Override
        public class_2561 method_37006() {
            return class_2561.method_43470(data.country + " " + data.ip);
        }

    }

    @Override
    public void method_25419() {
        // Puts the saved parent back on screen; both Escape and a double-click on a row go through
        // here.
        this.field_22787.method_1507(this.parent);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape is handled here and reported as consumed; every other key goes to the superclass.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            this.method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    // European country codes (EU plus GB, CH, NO, IS) queried from the country-filtered sources
    private static final String[] EU_CODES = new String[]{
            "DE", "FR", "NL", "BE", "LU",
            "AT", "CH", "DK", "NO", "SE",
            "FI", "IS", "IE", "GB", "ES",
            "PT", "IT", "GR", "PL", "CZ",
            "SK", "HU", "SI", "HR", "RO",
            "BG", "EE", "LV", "LT", "CY",
            "MT"
    };
}
