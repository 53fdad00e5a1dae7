/*
 * Watches how fast each player moves across the ground and generates the chunks in a band ahead of
 * anyone moving fast. Every tenth tick, tick() compares each player's position with the sample
 * from ten ticks earlier. If the speed lies between the configured threshold and the teleport
 * ceiling, plan() builds the list of chunks past the view distance along that heading and ask()
 * requests them at FULL status. WAITING holds the futures that are still in flight, ASKED holds
 * the keys of chunks already requested, and made counts finished chunks for the status line. The
 * JSON config is read lazily on first use, and it also stores the per-tick budget that Chunkwarm
 * uses.
 */
package com.renretra.chunkwarm;

import com.google.gson.GsonBuilder;
import com.renretra.chunkwarm.port.FabricLoader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Pregenerates the terrain ahead of anyone moving fast. Toggled at runtime with
 * <code>/pregen ahead</code>, and tuned in <code>chunkwarm.json</code> in the
 * config folder.
 */
public final class Ahead {

    /** The config file. */
    public static class Config {
        /** Chunkwarm's per-tick budget, in ms; the same number as /pregen speed. */
        public long budgetMs = 20;
        /** Whether movement is watched at all. The command flips this too. */
        public boolean flyAhead = true;
        /** Over how many blocks per second the land ahead is made early. */
        public double fasterThan = 11;
        /** How many chunks past the view distance are made early. */
        public int chunksAhead = 8;
    }

    /**
     * load() replaces this object outright on its first call, so a reference to it kept before
     * then goes stale.
     */
    public static Config config = new Config();
    /** Whether the file has been read yet. */
    private static boolean read;

    /** Ticks between two position samples of a player. */
    private static final int WINDOW = 10;
    /** Faster than this, in blocks a second, is taken as a teleport and ignored. */
    private static final double CEILING_PER_SECOND = 200;

    /** How many chunk futures may be in flight at once. */
    private static final int QUEUE_LIMIT = 24;
    /** How many asked-for chunks are remembered before the oldest is forgotten. */
    private static final int BACKLOG_LIMIT = 8192;

    /**
     * Maps each player's UUID to their last sample as {x, z, dimension hash}. Entries for players
     * who are no longer online are pruned on each sampling tick.
     */
    private static final Map<UUID, double[]> LAST = new HashMap<>();
    /**
     * Holds futures in request order. tick() pops only the finished ones at the front, so one slow
     * chunk at the head holds back the count for those behind it. The size of this queue is also
     * what limits new requests to QUEUE_LIMIT.
     */
    private static final ArrayDeque<CompletableFuture<?>> WAITING = new ArrayDeque<>();
    /**
     * Every chunk already asked for, keyed by dimension and position, so the same
     * chunks are not asked for again every ten ticks.
     */
    private static final Set<String> ASKED = new LinkedHashSet<>();
    /** What the status line quotes: how many fly-ahead chunks have finished so far. */
    private static long made;
    /**
     * Holds the System.nanoTime of the previous tick. It is zero until the first tick, so that
     * tick can never count as slow.
     */
    private static long lastNanos;
    /** The tick count before which fly-ahead stays quiet after a slow tick. */
    private static long calmAt;

    private Ahead() {
    }

    /**
     * Points to the game's config folder, not the world folder, so the settings apply to every
     * world.
     */
    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("chunkwarm.json");
    }

    /**
     * read is set before anything is tried, so a file that fails to parse is not retried every
     * tick. The defaults are used instead.
     */
    private static void load() {
        if (read) {
            return;
        }
        read = true;
        try {
            if (Files.exists(file())) {
                // If Gson yields no object, the null check just below falls back to the defaults.
                config = new GsonBuilder().create().fromJson(Files.readString(file()), Config.class);
            }
            if (config == null) {
                config = new Config();
            }
            // The file also holds the budget that /pregen speed sets.
            Chunkwarm.budgetMs = Math.max(1, Math.min(45, config.budgetMs));
            // On a first run this writes out the defaults, so there is a file to edit.
            if (!Files.exists(file())) {
                save();
            }
        } catch (Exception e) {
            System.err.println("[Chunkwarm] Using the default config, could not read " + file() + ": " + e);
            // If the failure came before the clamp, Chunkwarm.budgetMs keeps whatever value it
            // already had.
            config = new Config();
        }
    }

    /**
     * Copies the live budget into the config first, so writing fly-ahead settings never overwrites
     * a budget changed through /pregen speed.
     */
    static void save() {
        config.budgetMs = Chunkwarm.budgetMs;
        try {
            Files.writeString(file(), new GsonBuilder().setPrettyPrinting().create().toJson(config));
        } catch (Exception e) {
            System.err.println("[Chunkwarm] Could not write " + file() + ": " + e);
        }
    }

    /**
     * Loads before changing anything, so a toggle made before the first tick is not replaced by a
     * later lazy load.
     */
    static String set(boolean on) {
        load();
        config.flyAhead = on;
        save();
        return status();
    }

    static String status() {
        load();
        return !config.flyAhead
                ? "Fly-ahead is off. /pregen ahead on makes the land in front of fast players early."
                : "Fly-ahead is on: the " + config.chunksAhead + " chunks past the view of anyone faster than "
                + (int) config.fasterThan + " blocks a second are made early. " + made
                + (made == 1 ? " chunk" : " chunks") + " so far.";
    }

    /**
     * Runs every server tick, called from Chunkwarm.tick. The slow-tick check and the counting of
     * finished futures happen on every tick. Sampling happens only on every WINDOW-th tick.
     */
    static void tick(MinecraftServer server) {
        load();
        long now = System.nanoTime();
        // After a tick slower than 60 ms, hold off for the next 40 ticks.
        if (lastNanos != 0 && now - lastNanos > 60_000_000L) {
            calmAt = server.getTickCount() + 40;
        }
        lastNanos = now;
        // Only finished futures at the front are counted. A finished one behind an unfinished head
        // waits until the head is done.
        while (!WAITING.isEmpty() && WAITING.peek().isDone()) {
            WAITING.poll();
            made++;
        }
        // Samples every WINDOW ticks, which the speed formula below depends on.
        if (!config.flyAhead || server.getTickCount() % WINDOW != 0) {
            return;
        }
        LAST.keySet().removeIf(u -> server.getPlayerList().getPlayer(u) == null);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // The new sample is stored before any of the skip checks. A skipped player therefore
            // still gets a fresh baseline for the next window.
            double[] was = LAST.put(p.getUUID(),
                    new double[] { p.getX(), p.getZ(), p.level().dimension().hashCode() });
            // Skips the first sample, a change of dimension, spectators, and the quiet period
            // after a slow tick.
            if (was == null || was[2] != p.level().dimension().hashCode()
                    || p.isSpectator() || server.getTickCount() < calmAt) {
                continue;
            }
            double dx = p.getX() - was[0], dz = p.getZ() - was[1];
            // Scales the distance over 10 ticks to blocks per second. For example, moving 6 blocks
            // in a window gives 6 × 2 = 12, which is above the default of 11.
            double speed = Math.sqrt(dx * dx + dz * dz) * (20.0 / WINDOW);
            if (speed < config.fasterThan || speed > CEILING_PER_SECOND) {
                continue;
            }
            // The block coordinates >> 4 give the player's chunk, and the raw movement (dx, dz)
            // serves as the heading.
            ask(p.level(), plan(p.getBlockX() >> 4, p.getBlockZ() >> 4, dx, dz,
                    server.getPlayerList().getViewDistance(), config.chunksAhead));
        }
    }

    /**
     * Asks for the given chunks at FULL status, skipping those outside the world
     * border or already asked for, while fewer than {@code QUEUE_LIMIT} are in
     * flight. Returns how many were asked for.
     */
    public static int ask(ServerLevel level, List<int[]> chunks) {
        int n = 0;
        for (int[] c : chunks) {
            // Breaks off instead of skipping, so chunks not yet requested are left out of ASKED
            // and can be requested on a later sample.
            if (WAITING.size() >= QUEUE_LIMIT) {
                break;
            }
            if (!level.getWorldBorder().isWithinBounds(new ChunkPos(c[0], c[1]))) {
                continue;
            }
            // The key is the dimension plus the chunk position. add() returns false for a key
            // already present, so duplicates are not requested again.
            if (ASKED.add(level.dimension().identifier() + " " + c[0] + " " + c[1])) {
                if (ASKED.size() > BACKLOG_LIMIT) {
                    // The LinkedHashSet iterates in insertion order, so this removes the oldest
                    // request and keeps the set at BACKLOG_LIMIT entries.
                    ASKED.remove(ASKED.iterator().next());
                }
                WAITING.add(level.getChunkSource().getChunkFuture(c[0], c[1], ChunkStatus.FULL, true));
                n++;
            }
        }
        return n;
    }

    /** Queued and waiting to finish. */
    public static int waiting() {
        return WAITING.size();
    }

    /**
     * The chunks ahead of a player at chunk (x, z) moving by (dx, dz): rows from
     * {@code view} to {@code view + ahead} chunks ahead, each from the centre line
     * out to three chunks on either side, without duplicates.
     */
    public static List<int[]> plan(int x, int z, double dx, double dz, int view, int ahead) {
        // This divides by the length of the movement. tick() only calls plan() once the speed has
        // passed the threshold.
        double len = Math.sqrt(dx * dx + dz * dz);
        double ux = dx / len, uz = dz / len; // a unit step ahead
        List<int[]> out = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (int far = view; far <= view + ahead; far++) {
            for (int side = 0; side <= 3; side++) {
                // For side 0 only s = 1 runs, so the centre line is visited once. Wider offsets
                // take both s = -1 and s = +1.
                for (int s = side == 0 ? 1 : -1; s <= 1; s += 2) {
                    // (-uz, ux) is the heading turned a quarter turn. For example, moving east (ux
                    // = 1, uz = 0) from chunk (0,0) with a view of 10, row 10 at side 1 gives
                    // (10,-1) and (10,1).
                    int cx = (int) Math.round(x + ux * far - uz * side * s);
                    int cz = (int) Math.round(z + uz * far + ux * side * s);
                    // Packs cx into the high 32 bits and cz into the low 32 bits. The mask stops a
                    // negative cz from filling the high bits.
                    if (seen.add(((long) cx << 32) | (cz & 0xffffffffL))) {
                        out.add(new int[] { cx, cz });
                    }
                }
            }
        }
        return out;
    }
}
