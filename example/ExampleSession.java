// The host's part, here where neither Minecraft nor Fabric Loader can run: it loads the entrypoints that
// fabric.mod.json names, as Fabric Loader does, applies the mixins that mcvpn.mixins.json lists by hand at the
// points their @Inject names (Mixin can't weave here), shows the multiplayer screen and plays the game loop,
// one command a line from standard input:
//   render | click X Y | dclick X Y | key CODE | wait MS | connect HOST PORT TEXT | quit
import com.example.mcvpn.mixin.ClientConnectionInitializerMixin;
import com.example.mcvpn.mixin.MultiplayerScreenMixin;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * main calls load first, which runs the entrypoints and fills HANDLERS, then gives the client the
 * woven multiplayer screen and reads commands until end of input or quit. multiplayerScreen and
 * connect reach their mixins through inject, which runs a handler only if load has already
 * recorded it, so load must come before either. Every screen command goes through the one static
 * CLIENT and whatever screen it holds, and CLIENT.runTasks runs before each command and throughout
 * waits so tasks queued with execute run on this thread. connect stands apart from the screen:
 * each call builds its own event loop, sends one line and waits for one line back.
 */
public class ExampleSession {
    /**
     * The single client shared by main, the tests and every screen opened here, so the current
     * screen carries over between commands and between tests.
     */
    static final class_310 CLIENT = class_310.method_1551();
    private static final Map<Class<?>, Method> HANDLERS = new HashMap<>();

    public static void main(String[] args) throws Exception {
        load();
        CLIENT.method_1507(multiplayerScreen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Only a line that trims to exactly quit stops the loop; end of input stops it too.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            // Runs what background work queued since the last command, so this command sees its
            // results on the screen.
            CLIENT.runTasks();
            String[] words = line.trim().split(" ", 4);
            switch (words[0]) {
                case "render" -> render().forEach(System.out::println);
                case "click" -> click(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                // Two presses at the same point with no task run between them; the screen decides
                // whether they make a double click.
                case "dclick" -> {
                    click(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                    click(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                }
                // Passes CODE to the current screen with the other two arguments zero.
                case "key" -> CLIENT.field_1755.method_25404(Integer.parseInt(words[1]), 0, 0);
                case "wait" -> waitFor(Long.parseLong(words[1]));
                case "connect" -> {
                    try {
                        System.out.println("reply: " + connect(words[1], Integer.parseInt(words[2]), words[3]));
                    } catch (Exception e) {
                        // A connect failure is thrown by sync as is, while a pipeline error
                        // arrives from get wrapped in ExecutionException, so the cause is printed
                        // as well.
                        System.out.println("connection failed: " + e + (e.getCause() != null ? ", cause: " + e.getCause() : ""));
                    }
                }
                default -> System.out.println("unknown command: " + line);
            }
        }
    }

    /** Fabric Loader's part: the main entrypoints, then the client ones; then the listed mixins' handlers. */
    static void load() throws Exception {
        JsonObject mod = resource("fabric.mod.json");
        // Every main entrypoint runs before any client one.
        for (String kind : List.of("main", "client")) {
            for (JsonElement name : mod.getAsJsonObject("entrypoints").getAsJsonArray(kind)) {
                // Each named class needs a public no-argument constructor; a missing main or
                // client array is null here and the loop throws.
                Object entrypoint = Class.forName(name.getAsString()).getConstructor().newInstance();
                if (kind.equals("main")) ((ModInitializer) entrypoint).onInitialize();
                else ((ClientModInitializer) entrypoint).onInitializeClient();
            }
        }
        for (JsonElement file : mod.getAsJsonArray("mixins")) {
            JsonObject config = resource(file.getAsString());
            // Only the config's client list is read.
            for (JsonElement name : config.getAsJsonArray("client")) {
                // For example a package com.example.mcvpn.mixin and an entry
                // MultiplayerScreenMixin give com.example.mcvpn.mixin.MultiplayerScreenMixin.
                Class<?> mixin = Class.forName(config.get("package").getAsString() + "." + name.getAsString());
                for (Method method : mixin.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(Inject.class)) {
                        // Handlers such as mcvpn$addVpnButtons are private, so invoke needs access
                        // turned on.
                        method.setAccessible(true);
                        HANDLERS.put(mixin, method);
                    }
                }
            }
        }
    }

    private static JsonObject resource(String name) throws Exception {
        // A resource not on the classpath comes back null and readAllBytes then throws; the stream
        // is closed either way.
        try (var in = ExampleSession.class.getClassLoader().getResourceAsStream(name)) {
            return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        }
    }

    /** Mixin's part: calls a listed mixin's @Inject handler on the target. */
    private static void inject(Class<?> mixin, Object target, Object... args) {
        try {
            // A mixin that load did not record is skipped silently, leaving the target unwoven;
            // args must match the handler's parameters in count and type.
            if (HANDLERS.containsKey(mixin)) HANDLERS.get(mixin).invoke(target, args);
        } catch (ReflectiveOperationException e) {
            // Covers an inaccessible handler and a handler that throws, which arrives as
            // InvocationTargetException.
            throw new IllegalStateException(e);
        }
    }

    /** The multiplayer screen as woven: its init runs MultiplayerScreenMixin's handler at TAIL. */
    static class_437 multiplayerScreen() {
        // An anonymous subclass of the mixin class serves as the woven screen, so the handler runs
        // on the same object as the screen's own init.
        return new MultiplayerScreenMixin(class_2561.method_43470("Multiplayer")) {
            @Override
            protected void method_25426() {
                // The screen's own init first, then the handler, as @At("TAIL") places it after
                // the body.
                super.method_25426();
                inject(MultiplayerScreenMixin.class, this, new CallbackInfo("method_25426", false));
            }
        };
    }

    static List<String> render() {
        // A fresh context per call, so its lines hold only this frame's draw calls.
        class_332 context = new class_332();
        CLIENT.field_1755.method_25394(context, 0, 0, 0);
        return context.lines;
    }

    static void click(double x, double y) {
        CLIENT.field_1755.method_25402(x, y, 0);
    }

    static void waitFor(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            CLIENT.runTasks();
        }
        // One more pass after the deadline, so waitFor(0) or a negative time still runs the queue
        // once.
        CLIENT.runTasks();
    }

    /** A game connection as Minecraft's ClientConnection makes it, with ClientConnectionInitializerMixin at HEAD of initChannel. */
    static String connect(String host, int port, String text) throws Exception {
        Object initializer = new ClientConnectionInitializerMixin() { };
        CompletableFuture<String> reply = new CompletableFuture<>();
        // One thread per call, shut down in finally whether or not a reply came.
        EventLoopGroup group = new NioEventLoopGroup(1);
        try {
            // Netty calls initChannel when the channel registers, before the connection is made,
            // so whatever is added there takes part in the connect.
            Channel channel = new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<>() {
                @Override
                protected void initChannel(Channel ch) {
                    // At HEAD the handler runs before the line handlers are added, so anything it
                    // puts in the pipeline sits ahead of them.
                    inject(ClientConnectionInitializerMixin.class, initializer, ch, new CallbackInfo("initChannel", false));
                    // A line over 1024 bytes fails the decoder; that error reaches exceptionCaught
                    // and fails the reply.
                    ch.pipeline().addLast(new LineBasedFrameDecoder(1024), new StringDecoder(StandardCharsets.UTF_8),
                            new StringEncoder(StandardCharsets.UTF_8), new SimpleChannelInboundHandler<String>() {
                                @Override
                                protected void channelRead0(ChannelHandlerContext ctx, String line) { reply.complete(line); }

                                @Override
                                public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) { reply.completeExceptionally(cause); }
                            });
                }
            }).connect(host, port).sync().channel();
            // The newline ends the line for the line-based reader at the other end.
            channel.writeAndFlush(text + "\n");
            // No reply within 10 seconds gives TimeoutException.
            return reply.get(10, TimeUnit.SECONDS);
        } finally {
            // Quiet period zero and at most one second to stop; shutting the group also closes the
            // channel.
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
        }
    }
}
