/*
 * Contract for the location store: records are persisted from a TSLocation or from JSON, read
 * whole or in limited batches, unlocked, pruned by age in days, and destroyed one at a time, in
 * bulk or all at once.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.location.TSLocation;

import java.util.List;

import org.json.JSONObject;

/**
 * Storage of recorded locations.
 */
public interface LocationDAO {
    List<LocationModel> all();
    List<LocationModel> allWithLocking(Integer limit);
    LocationModel first();
    boolean unlock(LocationModel model);
    boolean unlock(List<LocationModel> models);
    boolean unlock();
    boolean persist(TSLocation location);
    String persist(JSONObject json);
    void prune(int maxDays);
    boolean destroy(LocationModel record);
    void destroyAll(List<LocationModel> records);
    boolean clear();
    int count();
    void close();
}
