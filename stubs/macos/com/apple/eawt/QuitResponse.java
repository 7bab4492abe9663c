// Stand-in for the macOS quit response (not the host's own class); the program does not use it.
package com.apple.eawt;

public class QuitResponse {
}
