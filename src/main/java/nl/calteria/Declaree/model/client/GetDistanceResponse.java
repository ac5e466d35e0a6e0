/*
 * Plain holder for a route: polyline text, distance and bounding corners.
 */
package nl.calteria.Declaree.model.client;

import com.google.android.gms.maps.model.LatLng;

public class GetDistanceResponse {
    public String polyline;
    public double distance;
    public LatLng northeast;
    public LatLng southwest;
}
