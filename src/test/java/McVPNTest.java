/*
 * Loads the mod once through ExampleSession, then each test opens screens, clicks at pixel points
 * worked out from the buttons' and rows' bounds, and reads back the frame that render returns as
 * text lines. waitForFrame polls those frames while queued tasks run, rows pulls the list's
 * addresses out of a frame, and openList and doubleClickRow build on both. After each test the VPN
 * is switched off, but the chosen proxy stays remembered across tests.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.example.mcvpn.McVPN;
import com.example.mcvpn.gui.VpnListScreen;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_437;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.glfw.GLFW;

// Through the example's host part, against the stand-in world of stubs/proxies.tsv (run under stubs/internet).
// McVPN's state is static, so the order matters: nothing chooses a proxy before the toggle test.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class McVPNTest {
    /**
     * The addresses expected while the list shows live proxies only; DEAD appears only once that
     * filter is off.
     */
    static final List<String> LIVE = List.of("127.0.0.2:1080", "127.0.0.3:1081", "127.0.0.4:1082", "127.0.0.5:1083");
    static final String DEAD = "127.0.0.6:1084";
    static final Proxy SOCKS = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.2", 1080));

    @BeforeAll
    static void load() throws Exception {
        // Once for the class, so entrypoints run and handlers are looked up a single time.
        ExampleSession.load();
    }

    @AfterEach
    void turnOff() {
        McVPN.setVpnEnabled(false);
    }

    static List<String> waitForFrame(Predicate<List<String>> ready) throws Exception {
        // Between tries, waitFor(100) runs queued tasks for 100 ms, for at most 30 seconds in all.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ExampleSession.waitFor(100)) {
            List<String> frame = ExampleSession.render();
            if (ready.test(frame)) return frame;
        }
        // fail throws, so this return only gives the method its type.
        return fail("timed out, last frame: " + ExampleSession.render());
    }

    /** The list's rows, by address, in the screen's order (the screen draws its list twice a frame). */
    static List<String> rows(List<String> frame) {
        // Keeps white text lines whose text is an address 127.0.0.N:PORT and takes the part after
        // the last space.
        List<String> all = frame.stream().filter(l -> l.matches("text \\d+,\\d+ #FFFFFFFF 127\\.0\\.0\\.\\d+:\\d+"))
                .map(l -> l.substring(l.lastIndexOf(' ') + 1)).toList();
        // Because the list is drawn twice, 8 matches for example give rows 0 to 3, which must
        // equal matches 4 to 7.
        List<String> rows = all.subList(0, all.size() / 2);
        assertEquals(rows, all.subList(all.size() / 2, all.size()));
        return rows;
    }

    static class_437 openList() throws Exception {
        class_437 multiplayer = ExampleSession.multiplayerScreen();
        ExampleSession.CLIENT.method_1507(multiplayer);
        // 20,15 falls inside the VPN List button.
        ExampleSession.click(20, 15);
        assertInstanceOf(VpnListScreen.class, ExampleSession.CLIENT.field_1755);
        waitForFrame(frame -> rows(frame).containsAll(LIVE));
        return multiplayer;
    }

    static void doubleClickRow(String address) {
        // Rows are 40 pixels tall from y 32 and 20 down is a row's middle: index 0 gives 52, index
        // 2 gives 132.
        int y = 32 + 40 * rows(ExampleSession.render()).indexOf(address) + 20;
        ExampleSession.click(300, y);
        ExampleSession.click(300, y);
    }

    @Test
    @Order(2)
    void loadInstallsTheProxySelector() {
        // Once a proxy is chosen, the default ProxySelector returns it for https.
        McVPN.setVpnEnabled(true, "127.0.0.2", 1080);
        assertEquals(List.of(SOCKS), ProxySelector.getDefault().select(URI.create("https://example.com/")));
    }

    @Test
    @Order(1)
    void toggleButtonTurnsTheChosenProxyOffAndOn() {
        ExampleSession.CLIENT.method_1507(ExampleSession.multiplayerScreen());
        // 162,15 is inside the toggle button, x 112 to 212, whose centre is 162.
        ExampleSession.click(162, 15);
        // With no proxy chosen yet, the toggle cannot turn the VPN on.
        assertFalse(McVPN.isVpnEnabled());
        assertTrue(ExampleSession.render().contains("text centred 162,14 #FFFFFFFF VPN: OFF"));

        McVPN.setVpnEnabled(true, "127.0.0.2", 1080);
        ExampleSession.CLIENT.method_1507(ExampleSession.multiplayerScreen());
        // With a proxy chosen, the toggle turns it off and the next click turns the same proxy
        // back on.
        ExampleSession.click(162, 15);
        assertFalse(McVPN.isVpnEnabled());
        assertTrue(ExampleSession.render().contains("text centred 162,14 #FFFFFFFF VPN: OFF"));
        ExampleSession.click(162, 15);
        assertTrue(McVPN.isVpnEnabled());
        assertEquals("127.0.0.2", System.getProperty("socksProxyHost"));
        assertTrue(ExampleSession.render().contains("text centred 162,14 #FFFFFFFF VPN: ON"));
    }

    @Test
    @Order(3)
    void listShowsTheLiveProxiesSortedNamedAndFlagged() throws Exception {
        ExampleSession.CLIENT.method_1507(ExampleSession.multiplayerScreen());
        ExampleSession.click(20, 15);
        // Right after opening, Loading... sits at the window's centre: 640 / 2 = 320 and 900 / 2 =
        // 450.
        assertTrue(ExampleSession.render().contains("text centred 320,450 #FFFFFFFF Loading..."));
        // The list drawn twice means two flag textures per live proxy: 2 × 4 = 8.
        List<String> frame = waitForFrame(f -> rows(f).containsAll(LIVE)
                && f.stream().filter(l -> l.startsWith("texture") && l.contains("registered")).count() == 2 * LIVE.size());
        assertEquals(LIVE.size(), rows(frame).size());
        assertTrue(frame.stream().anyMatch(l -> l.endsWith(" United States (California)")), "named by ip-api");
        for (String flag : List.of("us", "de", "fr", "nl")) {
            assertTrue(frame.stream().anyMatch(l -> l.contains("mcvpn:flags/" + flag + " registered 32x32")), flag);
        }
        // Ping values sit at x 442; across the first four they must not go down.
        Matcher ms = Pattern.compile("text 442,\\d+ #FFFFFFFF (\\d+) ms").matcher(String.join("\n", frame));
        int last = -1;
        for (int i = 0; i < LIVE.size() && ms.find(); i++) {
            assertTrue(Integer.parseInt(ms.group(1)) >= last, "sorted by ping");
            last = Integer.parseInt(ms.group(1));
        }
        // 565,15 toggles the alive-only filter.
        ExampleSession.click(565, 15);
        frame = ExampleSession.render();
        assertTrue(frame.contains("text centred 565,14 #FFFFFFFF Alive only: OFF"));
        // With the filter off, the dead proxy follows the four live ones in row 4, which starts at
        // 32 + 40 × 4 = 192, so its Dead label is at y 203.
        assertEquals(DEAD, rows(frame).get(LIVE.size()));
        assertTrue(frame.contains("text 442,203 #FFFFFFFF Dead"));
    }

    @Test
    @Order(4)
    void doubleClickChoosesALiveProxyAndEscapeGoesBack() throws Exception {
        class_437 multiplayer = openList();
        ExampleSession.click(565, 15);
        // Double clicking a dead row chooses nothing and stays on the list.
        doubleClickRow(DEAD);
        assertFalse(McVPN.isVpnEnabled());
        assertInstanceOf(VpnListScreen.class, ExampleSession.CLIENT.field_1755);

        String live = rows(ExampleSession.render()).get(0);
        // Double clicking a live row chooses it and returns to the parent screen.
        doubleClickRow(live);
        assertTrue(McVPN.isVpnEnabled());
        assertEquals(live, McVPN.getLastHost() + ":" + McVPN.getLastPort());
        assertSame(multiplayer, ExampleSession.CLIENT.field_1755);

        multiplayer = openList();
        // Escape also returns to the screen the list was opened from.
        ExampleSession.CLIENT.field_1755.method_25404(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        assertSame(multiplayer, ExampleSession.CLIENT.field_1755);

        // Each refresh (a finished check, the filter) makes the rows anew; a double click across one still chooses
        McVPN.setVpnEnabled(false);
        ExampleSession.click(20, 15);
        live = rows(ExampleSession.render()).get(0);
        // First press on row 0, at y 52; the filter then goes off and on again before the second
        // press.
        ExampleSession.click(300, 52);
        ExampleSession.click(565, 15);
        ExampleSession.click(565, 15);
        ExampleSession.click(300, 52);
        assertEquals(live, McVPN.getLastHost() + ":" + McVPN.getLastPort());
        assertTrue(McVPN.isVpnEnabled());
    }

    @Test
    @Order(5)
    void gameConnectionGoesThroughTheChosenProxy() throws Exception {
        McVPN.setVpnEnabled(true, "127.0.0.3", 1081);
        assertEquals("hello", ExampleSession.connect("127.0.0.1", 25565, "hello"));
        McVPN.setVpnEnabled(true, "127.0.0.6", 1084);
        // Through the dead proxy the connection fails.
        assertThrows(Exception.class, () -> ExampleSession.connect("127.0.0.1", 25565, "hello"));
        McVPN.setVpnEnabled(false);
        // With the VPN off the connection goes direct again.
        assertEquals("hello", ExampleSession.connect("127.0.0.1", 25565, "hello"), "no handler for the down proxy");
    }

    @Test
    @Order(6)
    void proxySelectorRoutesByScheme() {
        McVPN.setVpnEnabled(true, "127.0.0.2", 1080);
        ProxySelector selector = ProxySelector.getDefault();
        // Each of these schemes goes through the chosen proxy.
        for (String uri : List.of("http://a.org/", "https://a.org/", "socket://a.org:25565", "socks://a.org", "tcp://a.org:1")) {
            assertEquals(List.of(SOCKS), selector.select(URI.create(uri)), uri);
        }
        // These sign-in and session hosts bypass the proxy even while it is on.
        for (String host : List.of("sessionserver.mojang.com", "www.minecraft.net", "api.minecraftservices.com",
                "login.microsoft.com", "login.live.com", "x.msftauth.net", "user.auth.xboxlive.com")) {
            assertEquals(List.of(Proxy.NO_PROXY), selector.select(URI.create("https://" + host + "/")), host);
        }
        // The previous selector (the JDK's) takes the rest: no proxy for ws, an error for no URI or no scheme
        assertEquals(List.of(Proxy.NO_PROXY), selector.select(URI.create("ws://a.org/")));
        assertThrows(IllegalArgumentException.class, () -> selector.select(null));
        assertThrows(IllegalArgumentException.class, () -> selector.select(URI.create("//a.org/")));
        McVPN.setVpnEnabled(false);
        assertEquals(List.of(Proxy.NO_PROXY), selector.select(URI.create("http://a.org/")));
    }

    @Test
    @Order(7)
    void setVpnEnabledSetsAndClearsTheSocksProperties() {
        // Choosing a proxy sets both JDK SOCKS properties; turning off removes both.
        McVPN.setVpnEnabled(true, "127.0.0.4", 1082);
        assertEquals("127.0.0.4", System.getProperty("socksProxyHost"));
        assertEquals("1082", System.getProperty("socksProxyPort"));
        McVPN.setVpnEnabled(false);
        assertNull(System.getProperty("socksProxyHost"));
        assertNull(System.getProperty("socksProxyPort"));
    }
}
