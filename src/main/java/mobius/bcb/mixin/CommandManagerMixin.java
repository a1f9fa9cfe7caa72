/*
 * Intercepts every command before the command tree runs it. When the command has the form "bot
 * <name> ..." and GroupRegistry resolves <name> to a group for the sender, the one command is
 * replaced by one "bot <member> ..." command per member. Group management subcommands, and names
 * that are not groups, fall through to normal execution.
 */
package mobius.bcb.mixin;

import com.mojang.brigadier.ParseResults;

import java.util.List;

import mobius.bcb.GroupRegistry;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Commands.class)
public class CommandManagerMixin {

    @Inject(method = "performCommand(Lcom/mojang/brigadier/ParseResults;Ljava/lang/String;)V",
            at = @At("HEAD"), cancellable = true)
    private void bcb$groupFanout(ParseResults<CommandSourceStack> parseResults, String command, CallbackInfo ci) {
        if (command == null) return;
        // The split limit of 3 keeps everything after the name in parts[2]; for example "bot team
        // attack once" gives ["bot", "team", "attack once"].
        String[] parts = command.split(" ", 3);
        if (parts.length < 2 || !parts[0].equals("bot")) return;

        CommandSourceStack source = parseResults.getContext().getSource();
        List<String> members = GroupRegistry.membersFor(source, parts[1]);
        // A null list means the name is not a group, so the command runs normally as a single bot
        // command.
        if (members == null) return;

        String sub = "";
        if (parts.length >= 3) {
            int space = parts[2].indexOf(' ');
            sub = space < 0 ? parts[2] : parts[2].substring(0, space);
        }
        // Group management subcommands are handled by the normal command tree
        if (sub.equals("add") || sub.equals("kick") || sub.equals("disband") || sub.equals("makegroup")) {
            return;
        }

        // From here on the original "bot <group> ..." never reaches the command tree; every
        // remaining path handles it here instead.
        ci.cancel();

        if (members.isEmpty()) {
            final String gname = parts[1];
            source.sendSuccess(() -> Component.literal("§7Group '" + gname + "' has no bots."), false);
            return;
        }

        String rest = parts.length >= 3 ? " " + parts[2] : "";

        Commands mgr = (Commands) (Object) this;
        for (String m : members) {
            // Each member command is dispatched separately and its exceptions are swallowed, so
            // one failing bot does not stop the rest. For members [a, b], "bot team jump" runs
            // "bot a jump" and then "bot b jump".
            try { mgr.performPrefixedCommand(source, "bot " + m + rest); }
            catch (Exception ignored) {}
        }
    }
}
