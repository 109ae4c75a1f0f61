package lib.com.sp.common.location;

/**
 * Plain holder with no checks; either field may be null until it is set.
 */
public final class LocationConfig  {
    private LocationCriteria criteria;
    private LocationProvider2 provider;

    public final LocationCriteria getCriteria() {
	return criteria;
    }

    public final void setCriteria(LocationCriteria crit) {
	criteria = crit;
    }

    public final LocationProvider2 getProvider() {
	return provider;
    }

    public final void setProvider(LocationProvider2 prov) {
	provider = prov;
    }
}
