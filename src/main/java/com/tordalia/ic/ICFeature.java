/*
 * Holds one chip's capability record as plain public fields set by the constructor. Bandwidth and
 * antenna are integer codes, and the record is built both from a fixed table and from saved
 * preferences.
 */
package com.tordalia.ic;

public class ICFeature {
    public String ic_name;
    public int spatial_stream;
    public boolean isSupport5G;
    public boolean isSupportAC;
    public int bandwidth;
    public int antenna;
    public boolean isSupportBT;

    public ICFeature(String ic_name, int spatial_stream,
                     boolean isSupport5G, boolean isSupportAC,
                     int bandwidth, int antenna, boolean isSupportBT) {
        this.ic_name = ic_name;
        this.spatial_stream = spatial_stream;
        this.isSupport5G = isSupport5G;
        this.isSupportAC = isSupportAC;
        this.bandwidth = bandwidth;
        this.antenna = antenna;
        this.isSupportBT = isSupportBT;
    }
}
