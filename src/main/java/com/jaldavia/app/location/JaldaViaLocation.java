/*
 * Holds one place: id, name, coordinates, country code and warning id, filled from JSON through
 * the Gson field names, from a Geo, or field by field. It can be copied into another instance,
 * turned into map or platform location objects, and sent between components as a Parcelable.
 * writeToParcel and the Parcel constructor handle the same eight values in the same order.
 * zoomLevel and isCountryOrContinent are not written, so a copy read back from a parcel has them
 * at their defaults.
 */
package com.jaldavia.app.location;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.jaldavia.app.model.Geo;

import org.jetbrains.annotations.NotNull;

public class JaldaViaLocation implements Parcelable {

  public static final Creator<JaldaViaLocation> CREATOR = new Creator<JaldaViaLocation>() {
    public JaldaViaLocation createFromParcel(Parcel source) {
      return new JaldaViaLocation(source);
    }

    public JaldaViaLocation[] newArray(int size) {
      return new JaldaViaLocation[size];
    }
  };

  /**
   * One shared instance marks the device's own position; only its id is set, to "current", and
   * every other field keeps its default.
   */
  public static final JaldaViaLocation CURRENT_LOCATION = new JaldaViaLocation();

  static {
    CURRENT_LOCATION.id = "current";
  }

  @SerializedName("GeoId")
  public String id;
  @SerializedName("Naam")
  public String name;
  @SerializedName("Lat")
  public double latitude;
  @SerializedName("Lon")
  public double longitude;
  @SerializedName("CountryCode")
  public String countryCode;
  public float distance;
  public float zoomLevel;
  public Location location;
  public boolean isCountryOrContinent = false;
  @SerializedName("WarningId")
  public String warningId;

  public JaldaViaLocation(String id, String name, double latitude, double longitude,
      String countryCode, String warningId) {
    this.id = id;
    this.name = name;
    this.latitude = latitude;
    this.longitude = longitude;
    this.countryCode = countryCode;
    this.warningId = warningId;
  }

  /**
   * warningId is not taken from the Geo and stays null.
   */
  public JaldaViaLocation(Geo geo) {
    this.id = geo.geoId;
    this.name = geo.name;
    this.latitude = geo.latitude;
    this.longitude = geo.longitude;
    this.countryCode = geo.countryCode;
  }

  public JaldaViaLocation() {
  }

  public static String getShortenedLocationName(String name) {
    if (name == null) {
      return null;
    }
    // matches requires the whole name to be digits, any text, then a bracketed part at the end;
    // then the bracketed text replaces everything, so "1012 AB (Centre)" becomes "Centre", and any
    // other name comes back unchanged.
    return name.matches("[0-9]+.*?\\((.*?)\\)") ? name.replaceAll("[0-9]+.*?\\((.*?)\\)", "$1")
        : name;
  }

  /**
   * Copies field by field except zoomLevel and isCountryOrContinent; the platform Location is
   * duplicated through its copy constructor, and when the source has none this object's own
   * location is left as it was.
   */
  public void set(JaldaViaLocation jaldaViaLocation) {
    this.id = jaldaViaLocation.id;
    this.name = jaldaViaLocation.name;
    this.latitude = jaldaViaLocation.latitude;
    this.longitude = jaldaViaLocation.longitude;
    this.countryCode = jaldaViaLocation.countryCode;
    this.distance = jaldaViaLocation.distance;
    this.warningId = jaldaViaLocation.warningId;
    if (jaldaViaLocation.location != null) {
      this.location = new Location(jaldaViaLocation.location);
    }
  }

  public LatLng toLatLng() {
    return new LatLng(this.latitude, this.longitude);
  }

  @NotNull
  public Location toLocation() {
    // Only latitude and longitude are set on the result; time, accuracy and altitude keep their
    // defaults.
    Location location = new Location("");
    location.setLatitude(this.latitude);
    location.setLongitude(this.longitude);
    return location;
  }

  public String toString() {
    return "JaldaViaLocation{id='" + this.id + '\'' + ", name='" + this.name + '\''
        + ", latitude=" + this.latitude + ", longitude=" + this.longitude + ", countryCode='"
        + this.countryCode + '\'' + ", distance=" + this.distance + ", zoomLevel=" + this.zoomLevel
        + ", location=" + this.location + ", isCountryOrContinent=" + this.isCountryOrContinent
        + ", warningId='" + this.warningId + '\'' + '}';
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.id);
    dest.writeString(this.name);
    dest.writeDouble(this.latitude);
    dest.writeDouble(this.longitude);
    dest.writeString(this.countryCode);
    dest.writeFloat(this.distance);
    dest.writeParcelable(this.location, 0);
    dest.writeString(this.warningId);
  }

  public String getShortenedLocationName() {
    return getShortenedLocationName(this.name);
  }

  /**
   * Reads must follow the write order in writeToParcel exactly, since a Parcel carries no field
   * names.
   */
  protected JaldaViaLocation(Parcel in) {
    this.id = in.readString();
    this.name = in.readString();
    this.latitude = in.readDouble();
    this.longitude = in.readDouble();
    this.countryCode = in.readString();
    this.distance = in.readFloat();
    this.location = in.readParcelable(getClass().getClassLoader());
    this.warningId = in.readString();
  }
}
