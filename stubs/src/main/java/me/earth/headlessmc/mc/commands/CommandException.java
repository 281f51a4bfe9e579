// Stand-in for HMC-Specifics' command error, whose message is shown to the user.
package me.earth.headlessmc.mc.commands;

/**
 * Thrown by a command that failed; the console shows its message.
 */
public class CommandException extends RuntimeException {
    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
