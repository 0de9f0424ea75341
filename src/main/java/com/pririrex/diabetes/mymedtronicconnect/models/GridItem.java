/*
 * Mutable holder for one cell of the GRID_SIDE×GRID_SIDE grid that
 * InfusionSite.getSiteLocationsByAreaId fills: how many recent entries fell on the cell, the
 * recency rank of the newest of them, and that entry's datetime.
 */
package com.pririrex.diabetes.mymedtronicconnect.models;

public class GridItem {
    private int count = 0;
    private int number = 0;
    private int datetime = 0;

    public GridItem(int count, int number, int datetime) {
        this.count = count;
        this.number = number;
        this.datetime = datetime;
    }

    public int getCount() {
        return count;
    }

    public int getNumber() {
        return number;
    }

    public int getDatetime() {
        return datetime;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setDatetime(int datetime) {
        this.datetime = datetime;
    }
}
