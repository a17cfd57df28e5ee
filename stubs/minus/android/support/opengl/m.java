// Stand-in for the GL view library's renderer interface.
package minus.android.support.opengl;

public interface m {
    // surface created
    void a();

    // surface changed
    void a(int width, int height);

    // draw frame
    boolean b();
}
