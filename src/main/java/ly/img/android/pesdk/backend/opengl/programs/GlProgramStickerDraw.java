/*
 * Builds and uses a GLES 2 program that draws a sticker quad. The vertex shader passes the
 * position and the two coordinate sets through. The fragment shader samples the sticker, applies
 * an Android ColorMatrix, and overlays stripes where the background coordinate leaves 0..1. use
 * compiles and links the program lazily on its first call, so it must run on the GL thread before
 * any attribute or uniform lookup, since those read the program handle. The uniform setters write
 * to the current program, so call them after use.
 */
package ly.img.android.pesdk.backend.opengl.programs;

import android.graphics.ColorMatrix;
import android.opengl.GLES20;

import ly.img.android.opengl.textures.GlCanvasTexture;

/**
 * Draws the sticker texture through a colour matrix, and shades the fragments outside the range
 * rect with diagonal stripes of the outside colour.
 */
public class GlProgramStickerDraw {
  public static final String ATTRIBUTE_POSITION = "a_position";
  public static final String ATTRIBUTE_TEXTURE_COORDINATE = "a_texCoord";
  public static final String ATTRIBUTE_BACKGROUND_COORDINATE = "a_backgroundCoord";

  /**
   * a_position arrives as two floats per vertex, so GL fills its z and w with the defaults 0 and
   * 1, and the values are already in clip space.
   */
  private static final String VERTEX_SHADER = ""
      + "attribute vec4 a_position;\n"
      + "attribute vec2 a_texCoord;\n"
      + "attribute vec2 a_backgroundCoord;\n"
      + "varying vec2 v_texCoord;\n"
      + "varying vec2 v_backgroundCoord;\n"
      + "void main() {\n"
      + "  gl_Position = a_position;\n"
      + "  v_texCoord = a_texCoord;\n"
      + "  v_backgroundCoord = a_backgroundCoord;\n"
      + "}\n";

  // v_backgroundCoord is relative to the range rect (0..1 inside it); the stripes run in stage
  // coordinates, the aspect keeping them at 45 degrees.
  private static final String FRAGMENT_SHADER = ""
      + "precision mediump float;\n"
      + "uniform sampler2D u_image;\n"
      + "uniform mat4 u_colorMatrix;\n"
      + "uniform vec4 u_colorOffset;\n"
      + "uniform vec4 u_outsideLineColor;\n"
      + "uniform float u_outsideLineAspect;\n"
      + "uniform vec4 u_outsideRangeRect;\n"
      + "varying vec2 v_texCoord;\n"
      + "varying vec2 v_backgroundCoord;\n"
      + "void main() {\n"
      + "  vec4 color = texture2D(u_image, v_texCoord);\n"
      + "  color.rgb /= max(color.a, 0.0001);\n"
      + "  color = clamp(u_colorMatrix * color + u_colorOffset, 0.0, 1.0);\n"
      + "  vec2 stagePos = u_outsideRangeRect.xy + (v_backgroundCoord - 0.5) * u_outsideRangeRect.zw;\n"
      + "  bool outside = any(lessThan(v_backgroundCoord, vec2(0.0))) || any(greaterThan(v_backgroundCoord, vec2(1.0)));\n"
      + "  if (outside && fract((stagePos.x * u_outsideLineAspect + stagePos.y) * 40.0) < 0.5) {\n"
      + "    color.rgb = u_outsideLineColor.rgb;\n"
      + "    color.a *= u_outsideLineColor.a;\n"
      + "  }\n"
      + "  gl_FragColor = vec4(color.rgb * color.a, color.a);\n"
      + "}\n";

  /**
   * 0 until the first use builds the program.
   */
  private int program = 0;
  /**
   * Passed to bindTexture as its uploadChanges argument.
   */
  private boolean useDynamicInput = false;

  /** With dynamic input the image texture's changed content is uploaded at every bind. */
  public void setUseDynamicInput(boolean useDynamicInput) {
    this.useDynamicInput = useDynamicInput;
  }

  public void use() {
    if (program == 0) {
      program = GLES20.glCreateProgram();
      GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
      GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
      GLES20.glLinkProgram(program);
      int[] status = new int[1];
      GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
      // A status of 0 is GL_FALSE, and the info log explains the link failure.
      if (status[0] == 0) {
        throw new IllegalStateException(GLES20.glGetProgramInfoLog(program));
      }
    }
    GLES20.glUseProgram(program);
  }

  private static int compile(int type, String source) {
    int shader = GLES20.glCreateShader(type);
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);
    int[] status = new int[1];
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
    if (status[0] == 0) {
      throw new IllegalStateException(GLES20.glGetShaderInfoLog(shader));
    }
    return shader;
  }

  public int getAttribute(String name) {
    // Gives -1 for a name that isn't an active attribute of the program.
    return GLES20.glGetAttribLocation(program, name);
  }

  private int getUniform(String name) {
    return GLES20.glGetUniformLocation(program, name);
  }

  public void setUniformImage(GlCanvasTexture texture) {
    // Binds the texture to unit 0 and points the sampler uniform at that unit.
    texture.bindTexture(0, useDynamicInput);
    GLES20.glUniform1i(getUniform("u_image"), 0);
  }

  /** The 4x5 matrix as a mat4 (column-major) and an offset vec4, the offsets divided by 255. */
  public void setAndroidColorMatrix(ColorMatrix colorMatrix) {
    // getArray gives 20 floats row by row, 5 per row (R, G, B, A, offset). The shader divides
    // alpha out first, so it works on 0..1 colours, and the offsets, given in 0..255, are divided
    // by 255: an offset of 51 becomes 0.2.
    float[] values = colorMatrix.getArray();
    float[] matrix = new float[16];
    float[] offset = new float[4];
    for (int row = 0; row < 4; row++) {
      for (int column = 0; column < 4; column++) {
        // mat4 uploads are column-major with transpose false, so row r, column c goes to index
        // c*4+r; values[1] (row 0, column 1) lands in matrix[4].
        matrix[column * 4 + row] = values[row * 5 + column];
      }
      offset[row] = values[row * 5 + 4] / 255f;
    }
    GLES20.glUniformMatrix4fv(getUniform("u_colorMatrix"), 1, false, matrix, 0);
    GLES20.glUniform4fv(getUniform("u_colorOffset"), 1, offset, 0);
  }

  public void setUniformOutsideLineColor(float[] rgba) {
    GLES20.glUniform4fv(getUniform("u_outsideLineColor"), 1, rgba, 0);
  }

  public void setUniformOutsideLineAspect(float aspect) {
    GLES20.glUniform1f(getUniform("u_outsideLineAspect"), aspect);
  }

  /** The range rect's centre and size, relative to the stage, y down. */
  public void setUniformOutsideRangeRect(float centerX, float centerY, float width, float height) {
    // The shader rebuilds the stage position as centre + (coordinate - 0.5) * size, so coordinate
    // 0 is the rect's left or top edge. Where fract((x * aspect + y) * 40) is below 0.5, it
    // replaces rgb with the line colour and scales alpha by the line colour's alpha, then writes
    // the colour premultiplied.
    GLES20.glUniform4f(getUniform("u_outsideRangeRect"), centerX, centerY, width, height);
  }
}
