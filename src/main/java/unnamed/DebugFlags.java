/*
 * Holds one static flag shared by all code in the process; it starts false.
 */
package unnamed;

public abstract class DebugFlags {
    public static boolean receiverRegistered;
}
