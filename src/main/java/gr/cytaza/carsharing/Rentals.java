/*
 * Plain holder for one rental record: eight string values for the driver, start and end dates,
 * start and end stations, duration, cost and rental id. The constructor sets them once, and the
 * getters read them.
 */
package gr.cytaza.carsharing;

public class Rentals {

    String driver_id;
    String start_date;
    String end_date;
    String start_station;
    String end_station;
    String duration;
    String cost;
    String rentalID;

    /**
     * Arguments are stored as given, with rentalID last. Nothing is parsed or checked, so dates,
     * duration and cost stay as text.
     */
    public Rentals(String _driver_id, String _start_date, String _end_date, String _start_station, String _end_station, String _duration, String _cost, String _rentalID) {

        this.driver_id = _driver_id;
        this.start_date = _start_date;
        this.end_date = _end_date;
        this.start_station = _start_station;
        this.end_station = _end_station;
        this.duration = _duration;
        this.cost = _cost;
        this.rentalID = _rentalID;

    }

    public String getDriverID() {
        return driver_id;
    }
    public String getStartDate() {
        return start_date;
    }
    public String getEndDate() {
        return end_date;
    }
    public String getStartStation() { return start_station; }
    public String getEndStation() {
        return end_station;
    }
    public String getDuration() {return duration;}
    public String getCost() {
        return cost;
    }
    public String getRentalID() {
        return rentalID;
    }


}
