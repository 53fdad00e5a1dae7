/*
 * Does the game's part for Chunkwarm on the stand-in server of stubs/, as the mod loader and the game
 * would: a world in the folder "world", one operator at 0, 64, 0 in the overworld, the mod started and
 * handed the command dispatcher. Each line of standard input runs as the operator's command, and the
 * server ticks 20 times a second until the input ends.
 */
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.renretra.chunkwarm.Chunkwarm;
import com.renretra.chunkwarm.port.CommandRegistrationCallback;
import com.renretra.chunkwarm.port.ServerTickEvents;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class ChunkwarmServer {
    public static void main(String[] args) throws InterruptedException {
        MinecraftServer server = new MinecraftServer(Path.of("world"));
        ServerPlayer operator = new ServerPlayer(server, server.getLevel(Level.OVERWORLD), "Operator", 2);
        operator.setPos(0, 64, 0);
        new Chunkwarm().onInitialize();
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        for (CommandRegistrationCallback listener : CommandRegistrationCallback.EVENT.all()) {
            listener.register(dispatcher, new CommandBuildContext(), Commands.CommandSelection.DEDICATED);
        }
        // The reader hands each line to the server thread; an empty array marks the end of the input.
        BlockingQueue<String[]> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(new String[] { line });
            } catch (IOException e) {
                System.err.println("Could not read the input: " + e);
            }
            lines.add(new String[0]);
        });
        reader.setDaemon(true);
        reader.start();
        for (long next = System.currentTimeMillis(); ; next += 50) {
            for (String[] line; (line = lines.poll()) != null; ) {
                if (line.length == 0) return;
                if (line[0].isBlank()) continue;
                try {
                    dispatcher.execute(line[0].strip().replaceFirst("^/", ""), operator.createCommandSourceStack());
                } catch (CommandSyntaxException e) {
                    System.out.println(e.getMessage());
                }
            }
            server.nextTick();
            for (ServerTickEvents.EndTick listener : ServerTickEvents.END_SERVER_TICK.all()) listener.onEndTick(server);
            Thread.sleep(Math.max(0, next + 50 - System.currentTimeMillis()));
        }
    }
}
