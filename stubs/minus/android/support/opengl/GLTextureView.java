// Stand-in for the GL view library's GL TextureView: no EGL here; a render thread (started by
// e(), ended on detach) calls the renderer as a GL thread would, once the view has a size:
// a() once, a(w, h) on each size change, b() for each render request f(). Renderer failures
// are logged, never thrown.
package minus.android.support.opengl;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

public class GLTextureView extends TextureView {
    private final Object lock = new Object();
    private int glesVersion;
    private m renderer;
    private Thread thread;
    private boolean requested;

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stored; unlike the library's view, no EGL context of that version is ever made.
     */
    public void d() {
        glesVersion = 2;
    }

    public void a(m renderer) {
        this.renderer = renderer;
    }

    public void e() {
        synchronized (lock) {
            if (thread != null) return;
            thread = new Thread(this::render, "GLThread");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void f() {
        synchronized (lock) {
            requested = true;
            lock.notifyAll();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        synchronized (lock) {
            thread = null;
            lock.notifyAll();
        }
        super.onDetachedFromWindow();
    }

    private void render() {
        boolean created = false;
        int w = 0, h = 0;
        while (true) {
            int vw, vh;
            boolean draw;
            synchronized (lock) {
                while (true) {
                    if (thread != Thread.currentThread()) return;
                    vw = getWidth();
                    vh = getHeight();
                    if (renderer != null && vw > 0 && vh > 0 && (!created || vw != w || vh != h || requested)) break;
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                draw = requested;
                requested = false;
            }
            boolean create = !created, resize = vw != w || vh != h;
            created = true;
            w = vw;
            h = vh;
            try {
                if (create) renderer.a();
                if (resize) renderer.a(w, h);
                if (draw) renderer.b();
            } catch (Throwable t) {
                Log.e("GLTextureView", "renderer failed", t);
            }
        }
    }
}
