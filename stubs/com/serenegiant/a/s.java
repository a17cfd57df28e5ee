// Stand-in for the helper library's GL renderer that mirrors the camera picture to several
// surfaces: a plain renderer without GL that keeps the output surfaces in a map and offers its
// input surface (over its own SurfaceTexture) from construction on.
package com.serenegiant.a;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.HashMap;
import java.util.Map;

public class s {
    private final SurfaceTexture texture = new SurfaceTexture(0);
    private final Surface input = new Surface(texture);
    private final Map<Integer, Surface> surfaces = new HashMap<>();

    public synchronized void addSurface(int id, Surface surface) {
        surfaces.put(id, surface);
    }

    public synchronized void removeSurface(int id) {
        surfaces.remove(id);
    }

    public synchronized void a() {
        surfaces.clear();
        input.release();
        texture.release();
    }

    public synchronized void a(int width, int height) {
        texture.setDefaultBufferSize(width, height);
    }

    public Surface b() {
        return input;
    }
}
