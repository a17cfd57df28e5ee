/*
 * Keeps the latest YUV frame in three byte buffers and draws it with a FrameShaderProgram. The UI
 * side calls setFrameSize and then updateFrame: the first reallocates the planes when the size
 * changes, and the second copies bytes into them. b rewinds the planes, uploads them as textures
 * and draws. The planes and texture size are shared between these sides under this object's lock.
 * Zoom, offset and the quad vertices are passed straight to the program.
 */
package com.gallalio.android.fuav.HttpVideoView;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

import minus.android.support.opengl.GLTextureView;
import minus.android.support.opengl.m;

public final class GLVideoRenderer implements m {
    private GLTextureView view;
    private ByteBuffer yPlane;
    private ByteBuffer uPlane;
    private ByteBuffer vPlane;
    private int texWidth;
    private int texHeight;
    private int viewWidth;
    private int viewHeight;
	private int lastFrameWidth;
	private int lastFrameHeight;

    private FrameShaderProgram program = new FrameShaderProgram();

    public GLVideoRenderer(GLTextureView view) {
        super();
        this.view = view;
    }

    /**
     * Initializes the shader program at most once, however many times this is called.
     */
    @Override
    public final void a() {
        if(!program.isInitialized()) {
            program.initialize();
        }
    }

	public final void setZoom(float zoom) {
		program.zoom = zoom;
	}

	public final void setOffset(float offsetX, float offsetY) {
		program.offsetX = offsetX;
		program.offsetY = offsetY;
	}

    /**
     * The viewport size stored here is what setFrameSize uses to fit the quad. Until it is known,
     * the quad is left unchanged.
     */
    @Override
    public final void a(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        viewWidth = width;
        viewHeight = height;
		program.setViewportSize(width, height);
    }

    /**
     * The array is split as planar 4:2:0: the first two thirds are luma, followed by two
     * quarter-size chroma planes. For 640x480 the array is 460800 bytes: Y is 307200 bytes, U
     * starts at 307200 and V at 384000, each 76800 bytes long. The planes from setFrameSize must
     * already be large enough to hold these.
     */
    public final void updateFrame(byte[] frameData) {
        synchronized (this) {
            int ySize = frameData.length * 2 / 3;
            yPlane.clear();
            uPlane.clear();
            vPlane.clear();
			yPlane.put(frameData, 0, ySize);
			uPlane.put(frameData, ySize, ySize / 4);
			vPlane.put(frameData, ySize * 5 / 4, ySize / 4);
        }
        view.f();
    }

    /**
     * The quad is refitted only when the viewport differs from the last one handled. For example,
     * a 1080x1920 viewport gives viewAspect 1.777 and a 640x480 frame gives texAspect 0.75, so the
     * else branch runs with scale 0.75/1.777 = 0.421875 and the quad spans y from -0.42 to 0.42.
     */
    public final void setFrameSize(int width, int height) {
        if (width > 0 && height > 0) {
	        if (viewWidth > 0 && viewHeight > 0) {
		        if(viewWidth != lastFrameWidth || viewHeight != lastFrameHeight) {
		        	lastFrameWidth = viewWidth;
		            lastFrameHeight = viewHeight;
					// Shrink the quad so the frame keeps its aspect ratio
					float viewAspect = viewHeight * 1.0f / viewWidth;
			        float texAspect = height * 1.0f / width;
					if(viewAspect == texAspect) {
						program.setVertices(FrameShaderProgram.defaultVertices);
					} else if(viewAspect < texAspect) {
						float scale = viewAspect / texAspect;
						program.setVertices(new float[] { -scale, -1.0f, scale, -1.0f, -scale, 1.0f, scale, 1.0f });
					} else {
						float scale = texAspect / viewAspect;
						program.setVertices(new float[] { -1.0f, -scale, 1.0f, -scale, -1.0f, scale, 1.0f, scale });
					}
		        }
	        }

            // Size and planes change together under the lock only when the frame size changes, so
            // draws never read a half-swapped set.
            if(width != texWidth || height != texHeight) {
	            int ySize = width * height;
	            int chromaSize = ySize / 4;
	            synchronized (this) {
		            texWidth = width;
		            texHeight = height;
		            yPlane = ByteBuffer.allocate(ySize);
		            uPlane = ByteBuffer.allocate(chromaSize);
		            vPlane = ByteBuffer.allocate(chromaSize);
	            }
            }
        }
    }

    /**
     * updateFrame leaves each plane's position at its end, so the planes are rewound before
     * upload. Nothing is drawn until setFrameSize has allocated the planes. The method always
     * returns true.
     */
    @Override
    public final boolean b() {
        synchronized (this) {
            if (this.yPlane != null) {
                this.yPlane.position(0);
                this.uPlane.position(0);
                this.vPlane.position(0);
                program.updateTextures(yPlane, uPlane, vPlane, texWidth, texHeight);

                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                program.draw();
            }

            return true;
        }
    }
}
