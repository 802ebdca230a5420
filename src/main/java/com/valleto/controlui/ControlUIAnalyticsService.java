package com.valleto.controlui;

import com.valleto.common.services.CommonAbstractService;

import java.util.ArrayList;
import java.util.List;

/**
 * Use of the control UI: each command it received, with the time.
 */
public class ControlUIAnalyticsService extends CommonAbstractService {

    private final List<Object[]> entries = new ArrayList<>();

    public synchronized void record(String command) {
        entries.add(new Object[] { System.currentTimeMillis(), command });
    }

    public synchronized int getCount() {
        return entries.size();
    }

    /** Drops the entries older than the cutoff (epoch ms). */
    public synchronized void clearData(long cutoff) {
        entries.removeIf(e -> (Long) e[0] < cutoff);
    }
}
