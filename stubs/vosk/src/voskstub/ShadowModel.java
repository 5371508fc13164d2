package voskstub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.vosk.Model;

// Stands in for org.vosk.Model, the offline speech model: no model ships to tests, so any path
// opens one. ShadowRecognizer needs nothing from it.
@Implements(Model.class)
public class ShadowModel {
    @Implementation
    protected void __constructor__(String path) {
    }
}
