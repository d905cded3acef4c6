// Stand-in for the host platform: random identifiers; hands on to java.util.UUID.
package kd.bos.kscript.exception;

import java.util.UUID;

public class Uuid {

    /** A random UUID as 32 hex characters (no dashes). */
    public static String create() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
