package voskstub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.vosk.LibVosk;

// Stands in for org.vosk.LibVosk, the offline speech engine's native binding. Its static
// initializer would load the native library, which no test host has, so it does not run; the
// engine's native calls then return nothing and ShadowModel/ShadowRecognizer do the work.
@Implements(LibVosk.class)
public class ShadowLibVosk {
    @Implementation
    protected static void __staticInitializer__() {
    }
}
