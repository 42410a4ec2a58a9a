/*
 * A mutable holder for the eight text fields of one quake. MainActivity's parser sets the fields
 * and QuakeAdapter reads them. Every field stays null until its setter runs.
 */
package net.dalrilin.notification.pojo;

/**
 * One earthquake row of the home list, filled from a quake's yer, buyukluk, derinlik, tarih, saat, tip,
 * enlem and boylam.
 */
public class QuakeItem {
    /**
     * All values are stored as raw strings with no parsing or checks. Code that computes distances
     * or compares magnitudes has to convert them itself.
     */
    private String place, intensity, depth, date, time, type, latitude, longitude;

    public void setPlace(String place) {
        this.place = place;
    }

    public String getPlace() {
        return place;
    }

    public void setIntensity(String intensity) {
        this.intensity = intensity;
    }

    public String getIntensity() {
        return intensity;
    }

    public void setDepth(String depth) {
        this.depth = depth;
    }

    public String getDepth() {
        return depth;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    /**
     * Returns the raw text, which must be parsed before any distance is computed from it.
     */
    public String getLatitude() {
        return latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
