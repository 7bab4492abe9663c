// Stand-in for the macOS file manager hooks (not the host's own class): the application bundle is
// the stand-in bundle folder stubs/SecureSend.app, which holds no App Store receipt.
package com.apple.eio;

import java.io.File;

public class FileManager {
    public static String getPathToApplicationBundle() {
        return new File("stubs/SecureSend.app").getAbsolutePath();
    }
}
