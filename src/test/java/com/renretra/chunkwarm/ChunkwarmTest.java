/*
 * Runs the Chunkwarm mod through the same path the host uses: the mod is initialized once, its
 * commands go into one dispatcher shared by every test, and each test gets a fresh server,
 * overworld and an operator at permission level 2 on a JUnit temporary world folder. Commands run
 * as a player, and the result read back is the last chat line that player received. The tick
 * helper advances the server and then fires each end-of-tick listener, in the host loop's order.
 * Checks look at each level's set of generated chunks, the job file chunkwarm.json in the world
 * folder, and the config file under config.
 */
package com.renretra.chunkwarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.renretra.chunkwarm.port.CommandRegistrationCallback;
import com.renretra.chunkwarm.port.ServerTickEvents;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the mod as the host joins it: commands through the dispatcher, ticks through the tick event. */
class ChunkwarmTest {
    /**
     * Relative to the working directory, not the temporary world, so the config outlives each
     * test; tests that change it set it back before they end.
     */
    private static final Path CONFIG = Path.of("config", "chunkwarm.json");
    /**
     * Static because initialize runs once for the class, so all tests share the command tree
     * registered into it.
     */
    private static final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * JUnit gives each test a new empty folder, so no job file carries over between tests, but
     * calling newServer inside a test keeps the same folder and its saved job.
     */
    @TempDir
    Path world;
    private MinecraftServer server;
    private ServerLevel overworld;
    private ServerPlayer op;

    @BeforeAll
    static void initialize() {
        // The end-of-tick listeners land in a static event and are handed the server on each
        // firing, so listeners registered once serve every test's server.
        new Chunkwarm().onInitialize();
        for (CommandRegistrationCallback listener : CommandRegistrationCallback.EVENT.all()) {
            listener.register(dispatcher, new CommandBuildContext(), Commands.CommandSelection.DEDICATED);
        }
    }

    @BeforeEach
    void newServer() {
        server = new MinecraftServer(world);
        overworld = server.getLevel(Level.OVERWORLD);
        op = new ServerPlayer(server, overworld, "Operator", 2);
    }

    /** Runs the command as the player and gives the last line the player received. */
    private static String run(ServerPlayer player, String command) throws CommandSyntaxException {
        // Any CommandSyntaxException from a refused or malformed command propagates to the test.
        dispatcher.execute(command, player.createCommandSourceStack());
        // A command that sends nothing yields an earlier line instead, or fails when the player
        // has received none.
        return player.received.get(player.received.size() - 1);
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // The server ticks first and the listeners run after, the same order as the host loop.
            server.nextTick();
            for (ServerTickEvents.EndTick listener : ServerTickEvents.END_SERVER_TICK.all()) listener.onEndTick(server);
        }
    }

    private static Set<ChunkPos> square(int cx, int cz, int r) {
        Set<ChunkPos> square = new HashSet<>();
        // Covers 2r + 1 chunks on each axis, so r = 7 gives 15 × 15 = 225.
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) square.add(new ChunkPos(x, z));
        }
        return square;
    }

    private String job() throws Exception {
        return Files.readString(world.resolve("chunkwarm.json"));
    }

    // ---- one test a job ----

    @Test
    void startGeneratesTheSquareAroundTheCaller() throws Exception {
        // Block x 40 is chunk 2 (40 / 16 = 2.5, floored) and z -20 is chunk -2 (-1.25 floored);
        // 100 blocks turns into 7 chunks each way, 15 chunks or 240 blocks across.
        op.setPos(40, 64, -20);
        assertEquals("Pregenerating 225 chunks (radius 100 blocks, 240 across) in minecraft:overworld around chunk 2, -2.",
                run(op, "pregen start 100"));
        // 300 ticks is the margin these tests give a 225-chunk run to finish.
        tick(300);
        assertEquals(square(2, -2, 7), overworld.generated);
        assertTrue(job().contains("\"done\": 225"));
        assertTrue(op.received.stream().anyMatch(line -> line.startsWith("Done: 225 / 225 chunks")));
        // The completion sound reaches the player as a line in the received list.
        assertTrue(op.received.contains("(sound minecraft:ui.toast.challenge_complete)"));
    }

    @Test
    void borderCoversTheSquareOfTheBorder() throws Exception {
        overworld.getWorldBorder().setSize(100);
        // The border spans blocks 150 to 250 on each axis; the expected square is centred on chunk
        // 12, 12 (200 / 16 = 12.5, floored) with 4 chunks each way, 81 chunks.
        overworld.getWorldBorder().setCenter(200, 200);
        run(op, "pregen border");
        tick(300);
        assertEquals(square(12, 12, 4), overworld.generated);
    }

    @Test
    void statusWithoutAndDuringARun() throws Exception {
        assertTrue(run(op, "pregen status").startsWith("No pregeneration running."));
        run(op, "pregen start 100");
        // No tick has run since start, so nothing is done yet.
        assertTrue(run(op, "pregen status").startsWith(
                "0 / 225 chunks (0%) in minecraft:overworld (240 blocks across), 225 to go"));
    }

    @Test
    void speedIsSavedInTheConfig() throws Exception {
        assertEquals("Chunkwarm now spends up to 7 ms of every tick (slow and gentle).", run(op, "pregen speed 7"));
        assertTrue(Files.readString(CONFIG).contains("\"budgetMs\": 7"));
        // Puts the speed back to 20, the budget the lag test expects to read back.
        run(op, "pregen speed 20");
    }

    @Test
    void pauseHoldsTheRunAndResumeFinishesIt() throws Exception {
        run(op, "pregen start 100");
        // Two ticks let some chunks be made but not all, so the count held through 50 paused ticks
        // shows the pause works mid-run.
        tick(2);
        assertTrue(run(op, "pregen pause").startsWith("Paused at "));
        assertTrue(job().contains("\"paused\": true"));
        int made = overworld.generated.size();
        tick(50);
        assertEquals(made, overworld.generated.size());
        assertEquals("Resumed.", run(op, "pregen resume"));
        tick(300);
        assertEquals(225, overworld.generated.size());
    }

    @Test
    void stopDeletesTheJobAndMakesNoMore() throws Exception {
        run(op, "pregen start 100");
        tick(2);
        assertTrue(run(op, "pregen stop").startsWith("Stopped at "));
        assertFalse(Files.exists(world.resolve("chunkwarm.json")));
        int made = overworld.generated.size();
        tick(50);
        assertEquals(made, overworld.generated.size());
    }

    @Test
    void aheadTellsAndSwitches() throws Exception {
        assertTrue(run(op, "pregen ahead off").startsWith("Fly-ahead is off."));
        assertTrue(Files.readString(CONFIG).contains("\"flyAhead\": false"));
        assertTrue(run(op, "pregen ahead").startsWith("Fly-ahead is off."));
        // Ends with fly-ahead on, so the config file is left as the fly-ahead tests need it.
        assertTrue(run(op, "pregen ahead on").startsWith("Fly-ahead is on: the 8 chunks"));
        assertTrue(Files.readString(CONFIG).contains("\"flyAhead\": true"));
    }

    @Test
    void flyAheadMakesTheChunksPastTheViewAhead() {
        // The early ticks let the mod take its first position samples before the player moves;
        // moving 8 blocks per 10 ticks is 16 blocks a second at the host's 20 ticks a second,
        // above the 11 shown as the default threshold.
        tick(50);
        for (int x = 8; x <= 16; x += 8) {
            op.setPos(x, 100, 0);
            tick(10);
        }
        // From chunk 1 heading +x, the plan starts 10 chunks ahead, at chunk 11; every generated
        // chunk lies at x of at least 10 and within 3 of the row.
        assertTrue(overworld.generated.contains(new ChunkPos(11, 0)));
        assertTrue(overworld.generated.stream().allMatch(c -> c.x() >= 10 && Math.abs(c.z()) <= 3));
    }

    @Test
    void aNewServerCarriesOnTheSavedRun() throws Exception {
        run(op, "pregen start 100");
        tick(3);
        run(op, "pregen pause");
        // Read before newServer replaces the server, because the new server starts with an empty
        // generated set.
        int done = Chunkwarm.current(server).done;
        // Same world folder, so the saved paused job is picked up by the new server.
        newServer();
        assertEquals("Resumed.", run(op, "pregen resume"));
        tick(300);
        assertEquals(225 - done, overworld.generated.size());
        // Chunk 0, 0 came first in the spiral before the pause, so it is not made a second time.
        assertFalse(overworld.generated.contains(new ChunkPos(0, 0)));
    }

    @Test
    void operatorsSeeTheBarUntilTheRunIsDone() throws Exception {
        ServerPlayer guest = new ServerPlayer(server, overworld, "Guest", 0);
        // If the radius rounds up as 100 gives 7 and 200 gives 13, 300 blocks makes 19 chunks each
        // way, 39 × 39 = 1521 chunks, well within 2000 ticks.
        run(op, "pregen start 300");
        tick(10);
        assertEquals(1, op.bossBars.size());
        assertTrue(guest.bossBars.isEmpty());
        run(op, "pregen pause");
        tick(10);
        assertEquals(BossEvent.BossBarColor.YELLOW, op.bossBars.iterator().next().getColor());
        run(op, "pregen resume");
        tick(2000);
        assertTrue(op.bossBars.isEmpty());
    }

    @Test
    void generateWalksTheSpiralAtOnce() throws Exception {
        run(op, "pregen start 100");
        // The op stands at chunk 0, 0; with room for 1000 chunks the call makes the whole
        // 225-chunk spiral and returns that count.
        assertEquals(225, Chunkwarm.generate(server, overworld, 1000));
        assertEquals(square(0, 0, 7), overworld.generated);
    }

    // ---- the rules the jobs rest on ----

    @Test
    void commandRules() throws Exception {
        ServerPlayer guest = new ServerPlayer(server, overworld, "Guest", 0);
        // A guest at level 0 fails the permission requirement of the command tree.
        assertThrows(CommandSyntaxException.class, () -> run(guest, "pregen status"));
        // 5 is refused by the radius argument, and the message names the bound 16.
        assertTrue(assertThrows(CommandSyntaxException.class, () -> run(op, "pregen start 5")).getMessage().contains("16"));
        assertEquals("No pregeneration to pause.", run(op, "pregen pause"));
        assertEquals("No pregeneration running.", run(op, "pregen stop"));
        run(op, "pregen start 100");
        assertTrue(run(op, "pregen start 200").startsWith("A pregeneration is already running"));
        tick(300);
        // A finished run is reported as done rather than paused.
        assertEquals("The pregeneration is already done (225 chunks).", run(op, "pregen pause"));
        // A finished run does not block a new start; 200 blocks gives 13 chunks each way, 27 × 27
        // = 729.
        assertTrue(run(op, "pregen start 200").startsWith("Pregenerating 729 chunks"));
    }

    @Test
    void spiralVisitsEveryChunkOfTheSquareOnce() {
        Chunkwarm.Run run = new Chunkwarm.Run();
        run.radius = 3;
        Set<ChunkPos> seen = new HashSet<>();
        // A set of 49 from 49 indices shows the spiral repeats no chunk and stays inside the
        // square.
        for (int i = 0; i < Chunkwarm.total(run); i++) seen.add(new ChunkPos(Chunkwarm.spiral(i)[0], Chunkwarm.spiral(i)[1]));
        assertEquals(square(0, 0, 3), seen);
        assertEquals(49, Chunkwarm.total(run));
    }

    @Test
    void planRowsAndSides() {
        List<int[]> east = Ahead.plan(0, 0, 1, 0, 10, 8);
        assertEquals(63, east.size());
        assertEquals(List.of(10, 0), List.of(east.get(0)[0], east.get(0)[1]));
        assertTrue(east.stream().anyMatch(c -> c[0] == 18 && c[1] == -3));
        Set<ChunkPos> diagonal = new HashSet<>();
        for (int[] c : Ahead.plan(0, 0, 1, 1, 10, 0)) assertTrue(diagonal.add(new ChunkPos(c[0], c[1])));
        assertTrue(diagonal.contains(new ChunkPos(8, 6)));
    }

    @Test
    void shareHalvesAfterASlowTickAndClimbsBack() throws Exception {
        run(op, "pregen start 100");
        long t = System.nanoTime();
        // 50 ms gaps are normal ticks and keep the full 20 ms share.
        for (int i = 0; i < 50; i++) Chunkwarm.share(t += 50_000_000);
        // One 100 ms gap halves the share to 10, and status reports the holdback while a run is
        // active.
        assertEquals(10, Chunkwarm.share(t += 100_000_000));
        assertTrue(run(op, "pregen status").endsWith("holding back for lag (10 of 20 ms a tick)"));
        // Each normal tick afterward adds 1 ms, so 20 more reach the 20 ms ceiling and stay there.
        assertEquals(11, Chunkwarm.share(t += 50_000_000));
        for (int i = 0; i < 20; i++) Chunkwarm.share(t += 50_000_000);
        assertEquals(20, Chunkwarm.share(t + 50_000_000));
    }

    @Test
    void clockReadsHoursMinutesAndSeconds() {
        assertEquals("59s", Chunkwarm.clock(59));
        assertEquals("59m 59s", Chunkwarm.clock(3599));
        // From an hour up the seconds are dropped: 3725 s is 1 h 2 m 5 s, shown as 1h 2m.
        assertEquals("1h 2m", Chunkwarm.clock(3725));
    }

    @Test
    void flyAheadSkipsFirstSamplesSpectatorsTeleportsAndDimensionChanges() {
        ServerPlayer spectator = new ServerPlayer(server, overworld, "Spectator", 0);
        ServerPlayer teleporter = new ServerPlayer(server, overworld, "Teleporter", 0);
        ServerPlayer traveller = new ServerPlayer(server, overworld, "Traveller", 0);
        spectator.setSpectator(true);
        // Far from the op's chunks at z 5000, so anything generated can only come from these
        // players.
        List.of(spectator, teleporter, traveller).forEach(p -> p.setPos(0, 100, 5000));
        tick(50);
        ServerPlayer newcomer = new ServerPlayer(server, overworld, "Newcomer", 0);
        // Joins late, so its next move is its first sample and must not count as speed.
        newcomer.setPos(0, 100, 6000);
        List.of(spectator, traveller, newcomer).forEach(p -> p.setPos(8, 100, p.getZ()));
        // A 200-block jump in 10 ticks reads as a teleport and is skipped.
        teleporter.setPos(200, 100, 5000);
        traveller.setLevel(server.getLevel(Level.NETHER));
        tick(10);
        assertTrue(overworld.generated.isEmpty());
        assertTrue(server.getLevel(Level.NETHER).generated.isEmpty());
        // The newcomer's second sample is a real 8-block move, so generation now starts.
        newcomer.setPos(16, 100, 6000);
        tick(10);
        assertFalse(overworld.generated.isEmpty());
    }

    @Test
    void askSkipsChunksOutsideTheBorderAndAlreadyAsked() {
        tick(1); // counts the futures that earlier tests left in flight
        overworld.getWorldBorder().setSize(32);
        overworld.getWorldBorder().setCenter(32000, 32000);
        // Chunk 2000 covers blocks 32000 to 32015, inside a border spanning 31984 to 32016; chunk
        // 2001 starts at 32016, where the border ends, and is skipped; the duplicate 2000, 2000
        // counts once.
        assertEquals(1, Ahead.ask(overworld, List.of(new int[] { 2000, 2000 }, new int[] { 2000, 2000 }, new int[] { 2001, 2000 })));
        // Already asked above, so nothing new is requested.
        assertEquals(0, Ahead.ask(overworld, List.of(new int[] { 2000, 2000 })));
        assertEquals(Set.of(new ChunkPos(2000, 2000)), overworld.generated);
    }

    @Test
    void configIsWrittenWithDefaultsAndFallsBackWhenUnreadable() throws Exception {
        // The private static flag is cleared by reflection so the next command reads the config
        // file again.
        var read = Ahead.class.getDeclaredField("read");
        read.setAccessible(true);
        Files.deleteIfExists(CONFIG);
        Ahead.config = new Ahead.Config();
        read.setBoolean(null, false);
        run(op, "pregen ahead");
        // With no file, the defaults are written out, fasterThan 11.0 among them.
        assertTrue(Files.readString(CONFIG).contains("\"fasterThan\": 11.0"));
        Files.writeString(CONFIG, "{ \"fasterThan\": 30, \"flyAhead\": ");
        read.setBoolean(null, false);
        // The truncated JSON cannot be read, so the defaults hold (11, on) instead of the 30 in
        // the file.
        assertTrue(run(op, "pregen ahead").startsWith("Fly-ahead is on: the 8 chunks past the view of anyone faster than 11 "));
        // Writes a readable config back for the tests that follow.
        Ahead.save();
    }
}
