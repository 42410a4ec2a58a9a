/*
 * A mutable holder for the eight text fields of one user. There is no constructor with arguments,
 * so each field stays null until its setter runs. Values are stored exactly as given.
 */
package net.dalrilin.notification.pojo;

/**
 * One user row of the friends and affected-users lists, filled from the server's user fields.
 */
public class UserItem {
    /**
     * Stored as strings without parsing. Numeric values such as the coordinates or altitude must
     * be converted by the reader.
     */
    private String id, condition, name, latitude, longitude, altitude, blood, phone;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getCondition() {
        return condition;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public String getAltitude() {
        return altitude;
    }

    public void setBlood(String blood) {
        this.blood = blood;
    }

    public String getBlood() {
        return blood;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }
}
