// Stand-in for the OpenUDID library's OpenUDID_manager (not available here). getOpenUDID gives a
// random 32-digit hex id, made the first time it is asked for and kept for the rest of the run.
package org.OpenUDID;

import java.util.UUID;

public final class OpenUDID_manager {
    private static String openUDID;

    private OpenUDID_manager() {
    }

    public static synchronized String getOpenUDID() {
        if (openUDID == null) {
            // Made anew every run; the library keeps its id across launches.
            openUDID = UUID.randomUUID().toString().replace("-", "");
        }
        return openUDID;
    }
}
