/*
 * A mutable holder for the values of one imported row, filled through setters with no validation.
 * Every field starts null except exists, which starts false. The Integer and Double fields may be
 * null, so unboxing them without a check throws NullPointerException. Signals, signal names, info
 * text and speed maps each come in Down and Up pairs, while gradient has only a Down field.
 */
package com.cymelia.editorlinee;

import java.util.Map;

class RigaImportMicro {

    private String station;
    private String stationGroup;
    private Integer kmPoint;
    private Integer kmPointChange;
    private String edgeType;
    /**
     * A primitive boolean, so a row where it is never set reads as false.
     */
    private boolean exists; //se è true l'arco esiste già
    private String infrastructureManager;
    private Double latitude;
    private Double longitude;
    private Double gradientDown;
    private Double curveRadius;
    private Double tunnelResistance;
    /**
     * The map reference is stored and returned as is, so changes made by a caller through either
     * end show up in this row.
     */
    private Map<String, Integer> mapSpeedTypesDown; //mappa id tipo velocità-velocità
    private Map<String, Integer> mapSpeedTypesUp; //mappa id tipo velocità-velocità
    private String signalDown;
    private String signalUp;
    private String signalDownName;
    private String signalUpName;
    private String infoDown;
    private String infoUp;

    /**
     * The constructor does nothing, so all state comes from the setters.
     */
    public RigaImportMicro() {
    }

    public String getStation() {
	return station;
    }

    public void setStation(String station) {
	this.station = station;
    }

    public String getStationGroup() {
	return stationGroup;
    }

    public void setStationGroup(String stationGroup) {
	this.stationGroup = stationGroup;
    }

    /**
     * The getter may return null. Assigning the result to an int unboxes it and throws in that
     * case.
     */
    public Integer getKmPoint() {
	return kmPoint;
    }

    public void setKmPoint(Integer kmPoint) {
	this.kmPoint = kmPoint;
    }

    public Integer getKmPointChange() {
	return kmPointChange;
    }

    public void setKmPointChange(Integer kmPointChange) {
	this.kmPointChange = kmPointChange;
    }

    public String getEdgeType() {
	return edgeType;
    }

    public void setEdgeType(String edgeType) {
	this.edgeType = edgeType;
    }

    public boolean isExists() {
	return exists;
    }

    public void setExists(boolean exists) {
	this.exists = exists;
    }

    public String getInfrastructureManager() {
	return infrastructureManager;
    }

    public void setInfrastructureManager(String infrastructureManager) {
	this.infrastructureManager = infrastructureManager;
    }

    public Double getLatitude() {
	return latitude;
    }

    public void setLatitude(Double latitude) {
	this.latitude = latitude;
    }

    public Double getLongitude() {
	return longitude;
    }

    public void setLongitude(Double longitude) {
	this.longitude = longitude;
    }

    /**
     * The getter returns null when no value was set. Arithmetic on a null Double throws
     * NullPointerException.
     */
    public Double getGradientDown() {
	return gradientDown;
    }

    public void setGradientDown(Double gradientDown) {
	this.gradientDown = gradientDown;
    }

    public Double getCurveRadius() {
	return curveRadius;
    }

    public void setCurveRadius(Double curveRadius) {
	this.curveRadius = curveRadius;
    }

    public Double getTunnelResistance() {
	return tunnelResistance;
    }

    public void setTunnelResistance(Double tunnelResistance) {
	this.tunnelResistance = tunnelResistance;
    }

    /**
     * The getter returns the stored map itself, not a copy, and returns null if the map was never
     * set.
     */
    public Map<String, Integer> getMapSpeedTypesDown() {
	return mapSpeedTypesDown;
    }

    /**
     * The setter keeps the caller's map instance.
     */
    public void setMapSpeedTypesDown(Map<String, Integer> mapSpeedTypesDown) {
	this.mapSpeedTypesDown = mapSpeedTypesDown;
    }

    public Map<String, Integer> getMapSpeedTypesUp() {
	return mapSpeedTypesUp;
    }

    /**
     * The setter keeps the caller's map. Passing the same map here and to setMapSpeedTypesDown
     * makes both directions share one set of entries.
     */
    public void setMapSpeedTypesUp(Map<String, Integer> mapSpeedTypesUp) {
	this.mapSpeedTypesUp = mapSpeedTypesUp;
    }

    public String getSignalDown() {
	return signalDown;
    }

    public void setSignalDown(String signalDown) {
	this.signalDown = signalDown;
    }

    public String getSignalUp() {
	return signalUp;
    }

    public void setSignalUp(String signalUp) {
	this.signalUp = signalUp;
    }

    public String getSignalDownName() {
	return signalDownName;
    }

    public void setSignalDownName(String signalDownName) {
	this.signalDownName = signalDownName;
    }

    public String getSignalUpName() {
	return signalUpName;
    }

    public void setSignalUpName(String signalUpName) {
	this.signalUpName = signalUpName;
    }
    
    /**
     * Like the other String fields, this one is null until its setter runs.
     */
    public String getInfoDown() {
          return infoDown;
    }

    public void setInfoDown(String infoDown) {
	  this.infoDown = infoDown;
    }

    public String getInfoUp() {
	  return infoUp;
    }

    public void setInfoUp(String infoUp) {
	  this.infoUp = infoUp;
    }
}
