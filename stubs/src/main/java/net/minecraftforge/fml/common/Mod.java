// Stand-in for Forge's mod annotation.
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the class that Forge constructs as a mod.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();

    /**
     * All three elements lack defaults here, so every use must set each; Forge's own annotation
     * does not require all three.
     */
    String modid();

    String name();
}
