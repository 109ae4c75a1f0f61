/*
 * Stand-in for the JSR-179 (Location API) class javax.microedition.location.Criteria; no served
 * artifact has the JSR-179 API. It only names the parameter type of LocationProvider.getInstance:
 * GpsLocator passes null, the least restrictive criteria.
 */
package javax.microedition.location;

/**
 * Empty here; JSR-179's Criteria has accuracy, cost and power setters and getters.
 */
public class Criteria {
}
