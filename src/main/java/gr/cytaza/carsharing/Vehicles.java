/*
 * Holds a vehicle's id, label and tag as text, set once in the constructor and read through its
 * getters.
 */
package gr.cytaza.carsharing;

public class Vehicles {
    String vehicle_id;
    String vehicle_label;
    String vehicle_TAG;

    public Vehicles(String _vehicle_id,String _vehicle_label,String _vehicle_TAG){
        vehicle_id=_vehicle_id;
        vehicle_label=_vehicle_label;
        vehicle_TAG=_vehicle_TAG;

    }

    public String getVehicleID() {
        return vehicle_id;
    }

    public String getVehicleTAG() {
        return vehicle_TAG;
    }

    public String getVehicleLabel() {
        return vehicle_label;
    }

}
