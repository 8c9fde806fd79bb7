// Stand-in for the IronSource mediation SDK (ad service): the placement a reward belongs to.
package com.ironsource.mediationsdk.model;

public class Placement {
    private final String name;

    public Placement(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
