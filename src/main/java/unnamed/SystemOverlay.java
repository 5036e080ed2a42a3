/*
 * Lists two system UI overlay positions, each with a fixed text label.
 */
package unnamed;

public enum SystemOverlay {
    TOP_OVERLAYS("SystemUiOverlay.top"),
    BOTTOM_OVERLAYS("SystemUiOverlay.bottom");
    public final String label;
    SystemOverlay(String label) { this.label = label; }

}
