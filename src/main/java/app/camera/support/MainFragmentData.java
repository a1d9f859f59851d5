package app.camera.support;

// Holds nothing yet; main_fragment only constructs it.
public class MainFragmentData {
}
