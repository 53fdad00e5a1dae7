/*
 * Sets up the /pregen command tree and an end-of-tick hook that pregenerates a square of chunks
 * around a centre. The job lives in a Run saved in the world folder and is loaded lazily once per
 * server instance. On each tick, Ahead gets its turn, the operators' boss bar is refreshed every
 * tenth tick, and pump() then walks the spiral. pump() keeps a bounded queue of chunk futures and
 * advances run.done only as the futures at the front finish, so done always covers a finished
 * prefix of the spiral. share() shrinks the time budget after slow ticks and lets it recover.
 * forget() has to run whenever the run is replaced, so that the queue and the asked index match
 * the new run.
 */
package com.renretra.chunkwarm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.renretra.chunkwarm.port.CommandRegistrationCallback;
import com.renretra.chunkwarm.port.ModInitializer;
import com.renretra.chunkwarm.port.ServerTickEvents;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Pregenerates the world around a chosen centre by walking outward along the
 * chunk spiral and asking the server to generate each chunk, spending at most
 * a chosen number of milliseconds of each tick on it.
 */
public final class Chunkwarm implements ModInitializer {
    /** CPU allowed per tick, in milliseconds. Tuned in <code>chunkwarm.json</code>. */
    public static long budgetMs = 20;

    /** The saved job, kept in the world folder so it survives a restart. */
    public static class Run {
        /**
         * Holds the dimension id as text. tick() parses it back into a level key.
         */
        public String dim = "minecraft:overworld";
        /**
         * The centre chunk coordinates, not block coordinates.
         */
        public int cx, cz;
        public int radius; // in chunks
        /**
         * Counts spiral indices. Every index below done has finished, which is what lets a resume
         * or a restart carry on from here.
         */
        public int done;
        // Whether it is held back. Saved with the run so a pause survives a restart.
        public boolean paused;
    }
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * This is null when there is no job. A finished run stays here, with done equal to total,
     * until stop or a new start.
     */
    private static Run run;
    /**
     * Remembers which server instance the state was loaded for. A different instance triggers a
     * fresh load.
     */
    private static MinecraftServer loadedFor;

    /** For the rate and ETA in <code>/pregen status</code> and the report and save intervals. */
    private static long startedAt, lastReport, startDone, lastSave;

    @Override
    public void onInitialize() {
        CommandRegistrationCallback.EVENT.register((dispatcher, ctx, env) -> dispatcher.register(
                Commands.literal("pregen")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("start")
                                .then(Commands.argument("radius", IntegerArgumentType.integer(16, 30000))
                                        .executes(c -> {
                                            CommandSourceStack s = c.getSource();
                                            // Uses the command source's position, and >> 4 turns
                                            // its block coordinates into the centre chunk.
                                            BlockPos pos = BlockPos.containing(s.getPosition());
                                            // The radius argument is in blocks, limited to
                                            // 16..30000 by the argument type.
                                            return say(s, start(s.getServer(), s.getLevel(),
                                                    pos.getX() >> 4, pos.getZ() >> 4,
                                                    IntegerArgumentType.getInteger(c, "radius")));
                                        })))
                        .then(Commands.literal("border")
                                .executes(c -> say(c.getSource(),
                                        startBorder(c.getSource().getServer(), c.getSource().getLevel()))))
                        .then(Commands.literal("status")
                                .executes(c -> say(c.getSource(), status(c.getSource().getServer()))))
                        .then(Commands.literal("speed")
                                .then(Commands.argument("ms", IntegerArgumentType.integer(1, 45))
                                        .executes(c -> say(c.getSource(),
                                                speed(IntegerArgumentType.getInteger(c, "ms"))))))
                        .then(Commands.literal("pause")
                                .executes(c -> say(c.getSource(), pause(c.getSource().getServer(), true))))
                        .then(Commands.literal("resume")
                                .executes(c -> say(c.getSource(), pause(c.getSource().getServer(), false))))
                        .then(Commands.literal("ahead")
                                .executes(c -> say(c.getSource(), Ahead.status()))
                                .then(Commands.literal("on")
                                        .executes(c -> say(c.getSource(), Ahead.set(true))))
                                .then(Commands.literal("off")
                                        .executes(c -> say(c.getSource(), Ahead.set(false)))))
                        .then(Commands.literal("stop")
                                .executes(c -> say(c.getSource(),
                                        stop(c.getSource().getServer()))))));
        // Registers the tick hook, which drives both the spiral run and fly-ahead.
        ServerTickEvents.END_SERVER_TICK.register(Chunkwarm::tick);
    }

    /** Answers a command with one aqua line, also broadcast to admins. */
    private static int say(CommandSourceStack s, String text) {
        // Passing true to sendSuccess also shows the line to other admins.
        s.sendSuccess(() -> Component.literal(text).withStyle(ChatFormatting.AQUA), true);
        return 1;
    }

    private static Path file(MinecraftServer server) {
        // Sits in the world folder, unlike the fly-ahead settings, so every world keeps its own
        // job.
        return server.getWorldPath(LevelResource.ROOT).resolve("chunkwarm.json");
    }

    // ---- persistence ----

    private static void load(MinecraftServer server) {
        if (loadedFor == server) return;
        loadedFor = server;
        // Clears the old state before reading, so nothing from a previous server survives.
        // forget() sees a null run and resets asked to 0, and pump() later raises it to run.done.
        run = null;
        forget();
        try {
            if (Files.exists(file(server))) {
                run = GSON.fromJson(Files.readString(file(server)), Run.class);
            }
        } catch (Exception e) {
            // If reading fails, run stays null and the world behaves as if it had no job.
            System.err.println("[Chunkwarm] Could not read " + file(server) + ": " + e);
        }
        // Restarts the rate measurement so that status() averages only the work done since the
        // load.
        startedAt = System.currentTimeMillis();
        startDone = run == null ? 0 : run.done;
    }

    /**
     * A null run deletes the file. Otherwise the JSON is written to a temp file and moved over the
     * real one, so an interrupted write leaves the old file whole.
     */
    private static void save(MinecraftServer server) {
        try {
            if (run == null) {
                Files.deleteIfExists(file(server));
                return;
            }
            Path tmp = file(server).resolveSibling("chunkwarm.json.tmp");
            Files.writeString(tmp, GSON.toJson(run));
            Files.move(tmp, file(server), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("[Chunkwarm] Could not write " + file(server) + ": " + e);
        }
    }

    /** The current run, or null if there is none. */
    public static Run current(MinecraftServer server) {
        load(server);
        return run;
    }

    // ---- the spiral ----

    /** The i-th chunk of the outward spiral as {x,z} offsets from the centre. */
    public static int[] spiral(int i) {
        if (i == 0) return new int[]{0, 0};
        // Finds which ring index i falls in. Ring r holds indices (2r-1)² to (2r+1)²-1, which is
        // 8r chunks. For i = 8: (√9 - 1)/2 = 1, so ring 1, k = 7, and the north side gives (1,-1).
        // For i = 9: ring 2, k = 0, giving (2,-1).
        int ring = (int) Math.ceil((Math.sqrt(i + 1) - 1) / 2.0);
        int side = 2 * ring;
        int first = (2 * ring - 1) * (2 * ring - 1);
        int k = i - first;
        if (k < side) return new int[]{ring, -ring + 1 + k};              // east side, going south
        if (k < 2 * side) return new int[]{ring - 1 - (k - side), ring};   // south side, going west
        if (k < 3 * side) return new int[]{-ring, ring - 1 - (k - 2 * side)}; // west side, going north
        return new int[]{-ring + 1 + (k - 3 * side), -ring};               // north side, going east
    }

    public static int total(Run r) { // the square that spiral opens into
        // Radius 2 gives 5 × 5 = 25, which is exactly spiral indices 0..24 with ring 2 completed.
        int side = 2 * r.radius + 1; // chunks on a side
        return side * side;
    }

    // ---- commands ----

    public static String start(MinecraftServer server, ServerLevel level, int cx, int cz, int blocks) {
        load(server);
        // An unfinished run blocks a new one. A finished one is simply replaced.
        if (run != null && run.done < total(run))
            return "A pregeneration is already running (" + status(server) + "). /pregen stop first.";
        run = new Run();
        forget();
        run.dim = level.dimension().identifier().toString();
        run.cx = cx;
        run.cz = cz;
        // Rounds blocks up to whole chunks: 100 blocks gives (100 + 15)/16 = 7 chunks.
        run.radius = (blocks + 15) / 16;
        startedAt = System.currentTimeMillis();
        startDone = 0;
        lastReport = startedAt;
        save(server);
        return "Pregenerating " + total(run) + " chunks (radius " + blocks + " blocks, "
                + across(run) + " across) in " + run.dim + " around chunk " + cx + ", " + cz + ".";
    }

    public static String startBorder(MinecraftServer server, ServerLevel level) {
        WorldBorder border = level.getWorldBorder();
        // The border size is its full width, so half of it is the radius in blocks, clamped to the
        // range the start command accepts.
        int radius = (int) Math.min(30000, Math.max(16, border.getSize() / 2));
        return start(server, level, Mth.floor(border.getCenterX()) >> 4,
                Mth.floor(border.getCenterZ()) >> 4, radius);
    }

    /**
     * The tick share actually used: halved after a tick slower than 60 ms, then
     * back up by one ms a tick, never past <code>budgetMs</code>.
     */
    public static long effective = budgetMs;
    private static long lastTick;
    /** The operators' progress bar, shown while a run is unfinished. */
    private static ServerBossEvent bar;

    /** Updates and returns the tick share from the time since the previous tick. */
    public static long share(long nanos) {
        // The first call assumes a normal 50 ms gap, so the share starts without a cut.
        long gap = lastTick == 0 ? 50_000_000 : nanos - lastTick;
        lastTick = nanos;
        // For example, an effective share of 20 drops to 10 after one slow tick, then climbs 11,
        // 12, … and is back at 20 after ten normal ticks.
        if (gap > 60_000_000) {
            effective = Math.max(1, effective / 2);
        } else {
            effective = Math.min(budgetMs, effective + 1);
        }
        return effective;
    }

    public static int across(Run r) {
        // The full width of the square in blocks: radius 7 gives 15 chunks, or 240 blocks.
        return (2 * r.radius + 1) * 16;
    }

    public static String speed(int ms) {
        // The budget is saved through Ahead into the config folder, so it applies to every world.
        budgetMs = Math.max(1, Math.min(45, ms));
        Ahead.save();
        return "Chunkwarm now spends up to " + budgetMs + " ms of every tick"
                + (budgetMs > 30 ? " (players will notice lag)"
                : budgetMs < 10 ? " (slow and gentle)" : "") + ".";
    }

    /** Pauses or resumes the run and saves it at once. */
    public static String pause(MinecraftServer server, boolean paused) {
        load(server);
        if (run == null)
            return "No pregeneration to " + (paused ? "pause" : "resume") + ".";
        if (run.done >= total(run))
            return "The pregeneration is already done (" + run.done
                    + (run.done == 1 ? " chunk)." : " chunks).");
        run.paused = paused;
        // Drops the futures still in flight, so after a resume the spiral is requested again from
        // the finished count.
        forget();
        startedAt = System.currentTimeMillis(); // so the rate is not averaged over waiting time
        startDone = run.done;
        save(server);
        return paused ? "Paused at " + run.done + " / " + total(run) + "."
                : "Resumed.";
    }

    public static String stop(MinecraftServer server) {
        load(server);
        // Setting run to null makes save() delete the file, so the stopped job does not come back
        // after a restart.
        if (run == null) return "No pregeneration running.";
        String text = "Stopped at " + run.done + " / " + total(run) + " chunks.";
        run = null;
        forget();
        save(server);
        return text;
    }

    public static String status(MinecraftServer server) {
        load(server);
        if (run == null) return "No pregeneration running. /pregen start <radius in blocks> begins one around you.";
        int total = total(run);
        long ms = System.currentTimeMillis() - startedAt;
        // The rate stays zero during the first second and while there is no progress since
        // startDone, which also hides the ETA.
        double rate = ms < 1000 || run.done <= startDone ? 0
                : (run.done - startDone) * 1000.0 / ms;
        String eta = rate <= 0 || run.paused ? ""
                : ", about " + clock((long) ((total - run.done) / rate)) + " left";
        return (run.done >= total ? "Done: " : run.paused ? "Paused: " : "")
                + run.done + " / " + total + " chunks (" + (100L * run.done / total) + "%) in "
                + run.dim + " (" + across(run) + " blocks across)"
                + (run.done < total ? ", " + (total - run.done) + " to go" : "")
                + (run.paused && run.done < total ? " (/pregen resume carries on)" : "")
                + (rate > 0 ? ", " + String.format("%.1f", rate) + " chunks/s" : "") + eta
                + (effective < budgetMs && !run.paused && run.done < total
                   ? ", holding back for lag (" + effective + " of " + budgetMs + " ms a tick)" : "");
    }

    /** A quarter of an hour should read as fifteen minutes, not 900 seconds. */
    public static String clock(long seconds) {
        // For example, 3725 seconds reads "1h 2m", and 75 reads "1m 15s".
        return seconds >= 3600 ? seconds / 3600 + "h " + seconds % 3600 / 60 + "m"
                : seconds >= 60 ? seconds / 60 + "m " + seconds % 60 + "s"
                : seconds + "s";
    }

    /**
     * Keeps a progress boss bar for operators while a run is unfinished, and
     * removes it otherwise.
     */
    static void bar(MinecraftServer server) {
        // Clears the bar when there is no run or the run is done. This also happens for operators
        // who joined later.
        if (run == null || run.done >= total(run)) {
            if (bar != null) bar.removeAllPlayers();
            bar = null;
            return;
        }
        if (bar == null)
            bar = new ServerBossEvent(UUID.randomUUID(), Component.empty(),
                    BossEvent.BossBarColor.GREEN, BossEvent.BossBarOverlay.NOTCHED_10);
        int total = total(run);
        // Shows done over total as a fraction between 0 and 1.
        bar.setProgress((float) run.done / total);
        bar.setColor(run.paused ? BossEvent.BossBarColor.YELLOW : BossEvent.BossBarColor.GREEN);
        bar.setName(Component.literal((run.paused ? "Pregen paused: " : "Pregen: ")
                + run.done + " / " + total + " (" + (100L * run.done / total) + "%)"));
        // Only operators see the bar.
        for (ServerPlayer p : List.copyOf(bar.getPlayers())) {
            if (p.hasDisconnected() || !op(p)) bar.removePlayer(p);
        }
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (op(p)) bar.addPlayer(p);
        }
    }

    private static boolean op(ServerPlayer p) {
        // Uses the gamemaster permission, the same level the /pregen command requires.
        return p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** Plays a sound to this player only. */
    static void ping(ServerPlayer p, SoundEvent sound, float pitch) {
        // Sends the sound packet only to this player's connection, and skips players who have no
        // connection.
        if (p.connection != null) {
            p.connection.send(new ClientboundSoundPacket(
                    Holder.direct(sound), SoundSource.MASTER,
                    p.getX(), p.getY(), p.getZ(),
                    0.6f, pitch, 0L));
        }
    }

    // ---- the work ----

    public static void tick(MinecraftServer server) {
        // Order matters here: the state is loaded, then fly-ahead and the bar run, and only then
        // the spiral.
        load(server);
        Ahead.tick(server);
        if (server.getTickCount() % 10 == 0) bar(server);
        // When paused or done, tick() returns before share(). The first tick after a resume
        // therefore sees a long gap and halves the share.
        if (run == null || run.paused || run.done >= total(run)) return;
        ServerLevel level = server.getLevel(
                ResourceKey.create(Registries.DIMENSION, Identifier.parse(run.dim)));
        // If the run's dimension is not loaded, the tick is skipped without changing the run.
        if (level == null) return;
        pump(server, level, share(System.nanoTime()));
        long now = System.currentTimeMillis();
        // This is read after pump(), so finished is true on the tick the last chunk is counted.
        boolean finished = run.done >= total(run);
        // lastSave starts at 0, so the first working tick saves at once, and saves follow at most
        // every 10 seconds after that.
        if (finished || now - lastSave > 10_000) {
            lastSave = now;
            save(server);
        }
        if (finished || now - lastReport > 30_000) {
            lastReport = now;
            String text = status(server);
            System.out.println("[Chunkwarm] " + text);
            // Only operators receive the progress line and, at the end, the completion sound.
            server.getPlayerList().getPlayers().stream().filter(Chunkwarm::op).forEach(p -> {
                p.sendSystemMessage(Component.literal(text)
                        .withStyle(finished ? ChatFormatting.GREEN : ChatFormatting.AQUA));
                if (finished) {
                    ping(p, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0F);
                }
            });
            // Refreshes the bar at once on finishing, which removes it without waiting for the
            // next tenth tick.
            if (finished) bar(server);
        }
    }

    // ---- the queue, carried from tick to tick ----

    /**
     * The chunk futures asked for, in spiral order. Only finished ones at the
     * front of the queue are counted as done.
     */
    private static final ArrayDeque<CompletableFuture<?>> pending = new ArrayDeque<>();
    /** The spiral index of the next chunk to ask for. */
    private static int asked;

    /** Drops the queue and asks again from the run's finished count. */
    static void forget() {
        pending.clear();
        // With a run, requests restart at done. Any chunk that was in flight but not yet counted
        // is requested again.
        asked = run == null ? 0 : run.done;
    }

    public static int pending() {
        return pending.size();
    }

    /**
     * Counts the finished chunks at the front of the queue, then asks for more
     * while the queue holds fewer than twice <code>ms</code> (between 2 and 90)
     * and <code>ms</code> milliseconds have not passed. Returns how many finished.
     */
    public static int pump(MinecraftServer server, ServerLevel level, long ms) {
        // Covers a load that reset asked to 0 while the run has already progressed.
        if (asked < run.done) asked = run.done;
        int n = 0;
        int total = total(run);
        // The queue cap is twice the share, between 2 and 90: 20 ms allows 40 futures, 1 ms allows
        // 2, and 50 ms or more allows 90.
        int cap = (int) Math.max(2, Math.min(90, ms * 2));
        while (!pending.isEmpty() && pending.peek().isDone()) {
            pending.poll();
            // This is the only place pump() advances done.
            run.done++;
            n++;
        }
        // The deadline uses at least 1 ms, even for a share of 0.
        long end = System.nanoTime() + Math.max(1, ms) * 1_000_000L;
        // An empty queue always gets at least one chunk, even past the time.
        while (asked < total && pending.size() < cap
                && (pending.isEmpty() || System.nanoTime() < end)) {
            // The post-increment records the index as requested before its future is added.
            int[] d = spiral(asked++);
            pending.add(level.getChunkSource().getChunkFuture(
                    run.cx + d[0], run.cz + d[1], ChunkStatus.FULL, true));
        }
        return n;
    }

    /** Generates chunks along the spiral synchronously for about <code>ms</code> milliseconds. */
    public static int generate(MinecraftServer server, ServerLevel level, long ms) {
        // Unlike pump(), this blocks in getChunk for each chunk and advances done directly, with
        // no queue. The do-while always generates at least one chunk per call, even once the
        // deadline has passed.
        long end = System.nanoTime() + ms * 1_000_000L;
        int n = 0;
        int total = total(run);
        do {
            int[] d = spiral(run.done);
            level.getChunkSource().getChunk(run.cx + d[0], run.cz + d[1],
                    ChunkStatus.FULL, true);
            run.done++;
            n++;
        } while (run.done < total && System.nanoTime() < end);
        return n;
    }

}
