/*
 * Declares an empty public class with no fields and no methods.
 */
package app.camera.support;

public class MainFragmentData {
}
