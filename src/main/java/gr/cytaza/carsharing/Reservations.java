/*
 * Holds one reservation's fields as strings, set once by the constructor and read back through
 * getters. ReservationsAdapter uses the station and vehicle labels to choose a row's text and
 * icon, skipping any label that equals "-".
 */
package gr.cytaza.carsharing;

public class Reservations {

    String id;
    String driver_id;
    String vehicle_id;
    String vehicle_label;
    String station_id;
    String station_label;
    String start_date;
    String expiry_date;

    /**
     * Arguments map to fields in the order given; every value, dates included, is stored as a
     * string without parsing or checks.
     */
    public Reservations(String _id, String _driver_id, String _vehicle_id, String _vehicle_label,
                        String _station_id, String _station_label, String _start_date, String _expiry_date) {
        this.id = _id;
        this.driver_id = _driver_id;
        this.vehicle_id = _vehicle_id;
        this.vehicle_label = _vehicle_label;
        this.station_id = _station_id;
        this.station_label = _station_label;
        this.start_date = _start_date;
        this.expiry_date = _expiry_date;
    }

    public String getID() {
        return id;
    }

    public String getDriverID() {
        return driver_id;
    }

    public String getVehicleID() {
        return vehicle_id;
    }

    public String getVehicleLabel() {
        return vehicle_label;
    }

    public String getStationID() {
        return station_id;
    }

    public String getStationLabel() {
        return station_label;
    }

    public String getStartDate() {
        return start_date;
    }

    public String getExpiryDate() {
        return expiry_date;
    }
}
