/*
 * A mutable holder for one train group's four performance values, with package defaults and a
 * partial update that skips null arguments. Equality and hashing compare all four values, so
 * changing any setter also changes the hash. The table model keeps instances as map values and
 * edits them in place through the setters and applyPerformance.
 */
package com.cymelia.micro.distribuzioni;

public class DeterministicTrainGroupPerformance {

    private double acceleration;
    private double braking;
    private double cruising;
    private double maxTrainSpeed;

    public DeterministicTrainGroupPerformance(double acceleration, double braking, double cruising, double maxTrainSpeed) {
        this.acceleration = acceleration;
        this.braking = braking;
        this.cruising = cruising;
        this.maxTrainSpeed = maxTrainSpeed;
    }

    /**
     * Defaults given to each new row in the table model: acceleration 100, braking 70, cruising
     * 100 and max speed 100.
     */
    DeterministicTrainGroupPerformance() {
        acceleration = 100;
        braking = 70;
        cruising = 100;
        maxTrainSpeed = 100;
    }

    public double getAcceleration() {
        return acceleration;
    }

    public void setAcceleration(double acceleration) {
        this.acceleration = acceleration;
    }

    public double getBraking() {
        return braking;
    }

    public void setBraking(double braking) {
        this.braking = braking;
    }

    public double getCruising() {
        return cruising;
    }

    public void setCruising(double cruising) {
        this.cruising = cruising;
    }

    public double getMaxTrainSpeed() {
        return maxTrainSpeed;
    }

    public void setMaxTrainSpeed(double maxTrainSpeed) {
        this.maxTrainSpeed = maxTrainSpeed;
    }

    /**
     * A partial update: applyPerformance(80.0, null, null, null) sets only acceleration to 80 and
     * keeps the other three values.
     */
    void applyPerformance(Double a, Double b, Double c, Double m) {
        if (a != null) {
            acceleration = a;
        }

        if (b != null) {
            braking = b;
        }

        if (c != null) {
            cruising = c;
        }

        if (m != null) {
            maxTrainSpeed = m;
        }
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Each double is folded by XORing the high and low 32 bits of its IEEE bit pattern, then
        // mixed in with multiplier 83, starting from 7.
        hash = 83 * hash + (int) (Double.doubleToLongBits(this.acceleration) ^ (Double.doubleToLongBits(this.acceleration) >>> 32));
        hash = 83 * hash + (int) (Double.doubleToLongBits(this.braking) ^ (Double.doubleToLongBits(this.braking) >>> 32));
        hash = 83 * hash + (int) (Double.doubleToLongBits(this.cruising) ^ (Double.doubleToLongBits(this.cruising) >>> 32));
        hash = 83 * hash + (int) (Double.doubleToLongBits(this.maxTrainSpeed) ^ (Double.doubleToLongBits(this.maxTrainSpeed) >>> 32));
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing classes exactly means a subclass instance never equals a base-class instance.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DeterministicTrainGroupPerformance other = (DeterministicTrainGroupPerformance) obj;
        // Comparing bit patterns makes NaN equal NaN and 0.0 differ from -0.0, which keeps equals
        // consistent with hashCode.
        if (Double.doubleToLongBits(this.acceleration) != Double.doubleToLongBits(other.acceleration)) {
            return false;
        }
        if (Double.doubleToLongBits(this.braking) != Double.doubleToLongBits(other.braking)) {
            return false;
        }
        if (Double.doubleToLongBits(this.cruising) != Double.doubleToLongBits(other.cruising)) {
            return false;
        }
        if (Double.doubleToLongBits(this.maxTrainSpeed) != Double.doubleToLongBits(other.maxTrainSpeed)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints all four values as name=value pairs separated by commas.
        return "acceleration=" + acceleration + ", braking=" + braking + ", cruising=" + cruising + ", maxTrainSpeed=" + maxTrainSpeed;
    }
}
