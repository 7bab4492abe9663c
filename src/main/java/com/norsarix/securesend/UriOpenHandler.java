package com.norsarix.securesend;

import com.apple.eawt.AppEvent;

final class UriOpenHandler implements com.apple.eawt.OpenURIHandler {
    public final void openURI(AppEvent.OpenURIEvent ouie) {
        String uri = ouie.getURI().getAuthority();
        SecureSend.getWindow().openText(uri);
    }
}
