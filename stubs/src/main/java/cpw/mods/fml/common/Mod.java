// Stand-in for the mod annotation of Forge 1.7.10.
package cpw.mods.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the class that Forge 1.7.10 constructs as a mod.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String modid();

    /**
     * Forge's annotation defaults name to empty, but this one has no default.
     */
    String name();
}
