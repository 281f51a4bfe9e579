// Stand-in for HMC-Specifics' console interface: where a command writes its output.
package io.github.braroren.headlessmc.console;

/**
 * A console that commands write their output to.
 */
public interface Console {
    void write(String message);
}
