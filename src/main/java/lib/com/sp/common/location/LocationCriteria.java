/*
 * Carries the options for choosing a position source. PositionProvider.createProvider uses the
 * device location API only when enabled, true by default, is set and the API exists; address and
 * model stay null until set.
 */
package lib.com.sp.common.location;

public final class LocationCriteria {
    private boolean enabled = true; // USE GPS?
    private String address = null;
    private String model = null;

    public final boolean isEnabled() { return enabled; }
    public final String getModel() { return model; }
    public final void setModel(String model) { this.model = model; }
    public final String getAddress() { return address; }
    public final void setEnabled(boolean enabled) { this.enabled = enabled; }
    public final void setAddress(String address) { this.address = address; }
}
