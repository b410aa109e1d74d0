// Stand-in for the Paper server (not Paper): a plain in-memory server behind the API the plugin calls.
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.command.ConsoleCommandSender;

/** The console: an operator with every permission; what it receives is printed as "[console] chat: ...". */
public final class StandInConsoleSender implements ConsoleCommandSender {
    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(Component message) {
        StandInLog.print("console", "chat", PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public void sendActionBar(Component message) {
        StandInLog.print("console", "actionbar", PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public void showTitle(Title title) {
        StandInLog.print("console", "title", PlainTextComponentSerializer.plainText().serialize(title.title()));
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
        // The console stays an operator.
    }
}
