/*
 * Holds a location criteria and a position provider as a plain pair; the setters do not check
 * their arguments, and both getters return null until set.
 */
package lib.com.sp.common.location;

public final class LocationConfig  {
    private LocationCriteria criteria;
    private PositionProvider provider;

    public final LocationCriteria getCriteria() {
	return criteria;
    }

    public final void setCriteria(LocationCriteria crit) {
	criteria = crit;
    }

    public final PositionProvider getProvider() {
	return provider;
    }

    public final void setProvider(PositionProvider prov) {
	provider = prov;
    }
}
