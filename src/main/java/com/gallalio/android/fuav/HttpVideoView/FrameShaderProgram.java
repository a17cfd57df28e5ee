/*
 * Holds a GL ES 2 program and three luminance textures for the Y, U and V planes, created by
 * initialize() on the GL thread, which must run before updateTextures() or draw(). For each frame
 * a caller uploads the planes with updateTextures() and then calls draw(), which binds plane i to
 * texture unit i and paints a four-vertex triangle strip. zoom, offsetX, offsetY and the vertex
 * buffer are volatile so another thread can change them, and draw() reads their current values
 * every frame.
 */
package com.gallalio.android.fuav.HttpVideoView;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GL ES 2 program that draws an I420 frame from three luminance textures onto a quad, scaled by
 * zoom and moved by offsetX/offsetY (fractions of the quad, GL y up).
 */
final class FrameShaderProgram {
    /**
     * Full-viewport quad in clip space, in the order bottom-left, bottom-right, top-left,
     * top-right that a triangle strip needs.
     */
    static final float[] defaultVertices = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
    /**
     * The offset is added before the zoom, so it is scaled too: with zoom 2 and offset 0.5 the
     * right edge at x 1 moves to (1 + 0.5) * 2 = 3.
     */
    private static final String VERTEX_SHADER = "attribute vec2 aPos; attribute vec2 aTex; varying vec2 vTex;"
            + " uniform float uZoom; uniform vec2 uOffset;"
            + " void main() { gl_Position = vec4((aPos + uOffset) * uZoom, 0.0, 1.0); vTex = aTex; }";
    /**
     * BT.601 limited-range YUV to RGB: 0.0625 is 16/256, so a Y of 235 gives about 1.164 * (0.922
     * - 0.0625) = 1.0, and chroma is centred on 0.5.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float; varying vec2 vTex;"
            + " uniform sampler2D sY; uniform sampler2D sU; uniform sampler2D sV;"
            + " void main() { float y = 1.164 * (texture2D(sY, vTex).r - 0.0625);"
            + " float u = texture2D(sU, vTex).r - 0.5; float v = texture2D(sV, vTex).r - 0.5;"
            + " gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0); }";
    /**
     * v is 1 at the bottom vertices and 0 at the top, so the first uploaded row of each plane
     * appears at the top of the quad.
     */
    private static final FloatBuffer texCoords = floatBuffer(new float[] {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f});

    /**
     * volatile so a value set from another thread is seen by the next draw().
     */
    volatile float zoom = 1.0f;
    volatile float offsetX = 0.0f;
    volatile float offsetY = 0.0f;
    /**
     * Replaced whole by setVertices, never refilled, so draw() uses either the old buffer or the
     * new complete one.
     */
    private volatile FloatBuffer vertices = floatBuffer(defaultVertices);
    /**
     * 0 means not yet linked; isInitialized() tests this.
     */
    private int program = 0;
    private final int[] textures = new int[3];

    private static FloatBuffer floatBuffer(float[] values) {
        // Direct and native-order because GL reads the client array itself; position goes back to
        // 0 because glVertexAttribPointer starts at the buffer's position.
        FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(values).position(0);
        return b;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    boolean isInitialized() {
        return program != 0;
    }

    void initialize() {
        int p = GLES20.glCreateProgram();
        GLES20.glAttachShader(p, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(p, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(p);
        // Clamping keeps linear filtering at the quad's border from blending in the opposite edge
        // of the plane.
        GLES20.glGenTextures(3, textures, 0);
        for (int t : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // Assigned last, so isInitialized() turns true only once the textures exist.
        program = p;
    }

    void setViewportSize(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    /** Called from the stream thread; the draw takes the new quad on its next frame. */
    void setVertices(float[] v) {
        vertices = floatBuffer(v);
    }

    void updateTextures(ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height) {
        // Rows are tightly packed; with the default alignment of 4, a width of 322 would give
        // 161-byte chroma rows and skewed planes.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        ByteBuffer[] planes = {y, u, v};
        for (int i = 0; i < 3; i++) {
            // Chroma planes are half size each way: 160x120 for a 320x240 frame; odd sizes round
            // down.
            int w = i == 0 ? width : width / 2, h = i == 0 ? height : height / 2;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            // Each frame re-specifies the texture, so a change of size needs no other call; each
            // buffer must hold w*h bytes from its position.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planes[i]);
        }
    }

    void draw() {
        GLES20.glUseProgram(program);
        int pos = GLES20.glGetAttribLocation(program, "aPos"), tex = GLES20.glGetAttribLocation(program, "aTex");
        // Stride 8 bytes: two floats per vertex.
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        GLES20.glEnableVertexAttribArray(tex);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uZoom"), zoom);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uOffset"), offsetX, offsetY);
        String[] samplers = {"sY", "sU", "sV"};
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            // Sampler i reads texture unit i, matching the glActiveTexture call above.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, samplers[i]), i);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(pos);
        GLES20.glDisableVertexAttribArray(tex);
    }
}
