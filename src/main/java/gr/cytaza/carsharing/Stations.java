/*
 * Holds one station's id, label, available vehicle count and coordinates as text, as read from the
 * station reply and shown by StationsAdapter.
 */
package gr.cytaza.carsharing;

public class Stations {
    String station_id;
    String station_label;
    String available_vehicles;
    String lat;
    String lng;

    /**
     * Values are stored as given; StationsActivity passes an empty string for any key missing from
     * the reply.
     */
    public Stations(String _station_id,String _station_label,String _available_vehicles,String _lat,String _lng){
        station_id=_station_id;
        station_label=_station_label;
        available_vehicles=_available_vehicles;
        lat=_lat;
        lng=_lng;
    }

    public String getStationID() {
        return station_id;
    }

    public String getStationLabel() {
        return station_label;
    }

    public String getStationAvailableVehicles() {
        return available_vehicles;
    }

    public String getStationLat() {
        return lat;
    }
    public String getStationLng() {
        return lng;
    }
}
